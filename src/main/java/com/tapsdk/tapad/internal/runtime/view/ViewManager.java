package com.tapsdk.tapad.internal.runtime.view;

import android.content.Context;
import android.view.View;

/**
 * Interface for view type ViewManagers.
 *
 * <p>Each view type implements this interface to handle creation,
 * property updates, and style updates.
 *
 * <p>Usage:
 * <pre>
 * // Register:
 * registry.register(new TextViewManager(context));
 *
 * // Lookup at render time:
 * ViewManager&lt;View, ViewProps&gt; vm = registry.getByType(viewType);
 * vm.updateProps(view, props);
 * </pre>
 *
 * @param <T> The concrete Android View subclass this manager handles.
 * @param <P> The concrete ViewProps subclass this manager accepts.
 */
public interface ViewManager<T extends View, P extends ViewProps> {

    /**
     * The view type integer this manager handles.
     */
    int getViewType();

    /**
     * Human-readable name for this view type (e.g. "text").
     */
    String getName();

    /**
     * Create a new Android View instance for the given instance ID.
     */
    T createView(Context context, String instanceId);

    /**
     * Return the typed ViewProps subclass this view type accepts.
     */
    Class<P> getPropsClass();

    /**
     * Apply typed props to the view.
     *
     * <p>Only non-null props fields are applied; null fields are skipped.
     *
     * @param view  The View being updated.
     * @param props Typed props. May be null.
     */
    void updateProps(T view, P props);

    /**
     * Apply a single style property by name.
     *
     * @param view  The View being updated.
     * @param property The CSS-like property name.
     * @param value    The string value of the property.
     */
    void setStyle(T view, String property, String value);

    /**
     * Hook for view-specific cleanup when a view is destroyed.
     */
    default void onViewDestroy(T view) {
        // Default no-op.
    }
}
