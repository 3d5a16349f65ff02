/*
 * Tracks the views a provider uses for interaction and reports the current set to listeners, both
 * when the set changes and when a visibility change touches a registered view. Registration is
 * duplicate-free and keeps insertion order. Each listener gets the same unmodifiable snapshot.
 * snapshot(View) builds a ProviderInteractionViews from the registered views that are shown under
 * a given root. It sorts them into click, creative and direct-download groups using a role tag on
 * each view. clear() drops views and listeners without notifying anyone.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.View;
import android.view.ViewParent;

import com.tapsdk.tapad.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps track of provider-owned interaction controls and notifies listeners
 * whenever the registered set changes.
 */
public final class ProviderActionSlots {

    private final List<View> slots = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();

    /**
     * Walks up the parent chain from child, including child itself. The walk stops when a parent
     * is not a View, such as a window root or null.
     */
    private static boolean isDescendantOrSame(View child, View parent) {
        View current = child;
        while (current != null) {
            if (current == parent) {
                return true;
            }
            ViewParent viewParent = current.getParent();
            if (viewParent instanceof View) {
                current = (View) viewParent;
            } else {
                current = null;
            }
        }
        return false;
    }

    /**
     * Returns true only if every view from child up to and including ancestor is VISIBLE. One
     * INVISIBLE or GONE view on the path excludes the slot, and so does a path that never reaches
     * ancestor.
     */
    private static boolean isEffectivelyVisibleDescendant(View child, View ancestor) {
        if (child == null || ancestor == null) {
            return false;
        }
        View current = child;
        while (current != null) {
            if (current.getVisibility() != View.VISIBLE) {
                return false;
            }
            if (current == ancestor) {
                return true;
            }
            ViewParent parent = current.getParent();
            if (parent instanceof View) {
                current = (View) parent;
            } else {
                current = null;
            }
        }
        return false;
    }

    /**
     * Takes one snapshot for all listeners and iterates over a copy of the listener list, so a
     * callback may add or remove listeners without breaking the loop.
     */
    private void notifyChanged() {
        List<View> activeSlots = snapshot();
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onSlotsChanged(activeSlots);
        }
    }

    public interface Listener {
        void onSlotsChanged(List<View> activeSlots);
    }

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners are notified only when the set actually grows; null or an already registered view
     * is ignored.
     */
    public void register(View slot) {
        if (slot != null && !slots.contains(slot)) {
            slots.add(slot);
            notifyChanged();
        }
    }

    public void unregister(View slot) {
        if (slots.remove(slot)) {
            notifyChanged();
        }
    }

    /**
     * Unlike unregister, this sends no notification, and it also removes every listener.
     */
    public void clear() {
        slots.clear();
        listeners.clear();
    }

    /**
     * Returns a copy, so later register or unregister calls do not change a list already handed
     * out.
     */
    public List<View> snapshot() {
        if (slots.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(new ArrayList<View>(slots));
    }

    /**
     * Returns active controls owned by the supplied provider root, grouped by role and
     * de-duplicated by view identity.
     */
    public ProviderInteractionViews snapshot(View root) {
        List<View> clicks = new ArrayList<>();
        List<View> creatives = new ArrayList<>();
        List<View> directDownloads = new ArrayList<>();
        for (View slot : slots) {
            if (!isEffectivelyVisibleDescendant(slot, root)) {
                continue;
            }
            // A role other than click or direct_download, including a missing tag, puts the view
            // in the creative group.
            Object role = slot.getTag(R.id.tapad_dirichlet_provider_action_role_tag);
            List<View> target = creatives;
            if (ProviderInteractionViews.ROLE_CLICK.equals(role)) {
                target = clicks;
            } else if (ProviderInteractionViews.ROLE_DIRECT_DOWNLOAD.equals(role)) {
                target = directDownloads;
            }
            if (!target.contains(slot)) {
                target.add(slot);
            }
        }
        return new ProviderInteractionViews(clicks, creatives, directDownloads);
    }

    /**
     * Notifies listeners once if any registered slot lies within the changed view's subtree.
     */
    public void onVisibilityChanged(View changedView) {
        if (changedView == null) {
            return;
        }
        // Returns after the first match, so listeners hear about the change at most once even if
        // several slots sit under changedView.
        for (View slot : slots) {
            if (isDescendantOrSame(slot, changedView)) {
                notifyChanged();
                return;
            }
        }
    }
}
