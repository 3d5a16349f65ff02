package com.tapsdk.tapad.internal.runtime.view;

import android.util.SparseArray;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry for ViewManagers, keyed by view type integer and by name.
 *
 * <p>Singleton — use {@link #getInstance()}.
 */
public class ViewManagerRegistry {

    private static final String TAG = "ViewManagerRegistry";
    /**
     * Created lazily inside the synchronized getInstance.
     */
    private static ViewManagerRegistry sInstance;

    private final SparseArray<ViewManager<?, ?>> mManagersByType = new SparseArray<>();
    private final Map<String, ViewManager<?, ?>> mManagersByName = new HashMap<>();

    private ViewManagerRegistry() {
    }

    public static synchronized ViewManagerRegistry getInstance() {
        if (sInstance == null) {
            sInstance = new ViewManagerRegistry();
        }
        return sInstance;
    }

    /**
     * Register a ViewManager for its type.
     *
     * @param manager The ViewManager to register.
     *                Must not be null.
     */
    public void register(ViewManager<?, ?> manager) {
        // The manager must be non-null; a second manager with the same type or name silently
        // replaces the earlier one in that map.
        int type = manager.getViewType();
        String name = manager.getName();

        mManagersByType.put(type, manager);
        mManagersByName.put(name, manager);

    }

    /**
     * Clear all registered managers.
     */
    public void clear() {
        mManagersByType.clear();
        mManagersByName.clear();
    }

    /**
     * Look up a ViewManager by view type integer.
     *
     * @return The ViewManager, or null if not registered.
     */
    @SuppressWarnings("unchecked")
    public <T extends View, P extends ViewProps> ViewManager<T, P> getByType(int type) {
        return (ViewManager<T, P>) mManagersByType.get(type);
    }

    /**
     * Look up a ViewManager by name.
     *
     * @return The ViewManager, or null if not registered.
     */
    @SuppressWarnings("unchecked")
    public <T extends View, P extends ViewProps> ViewManager<T, P> getByName(String name) {
        return (ViewManager<T, P>) mManagersByName.get(name);
    }

    /**
     * Check whether a manager is registered for the given type.
     */
    public boolean hasManager(int type) {
        // Only the type map is checked.
        return mManagersByType.get(type) != null;
    }

    /**
     * Number of registered managers.
     */
    public int size() {
        // Counts types only: two managers with different types but one name give 2, though
        // getByName finds just the later one.
        return mManagersByType.size();
    }
}
