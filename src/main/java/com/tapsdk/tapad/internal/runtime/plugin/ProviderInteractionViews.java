/*
 * Holds three role-specific view lists, each unmodifiable, free of nulls and duplicate-free, and
 * copied from the caller's lists. allViews merges them in click, creative, direct-download order,
 * keeping only the first occurrence of a view that appears in more than one group. sameViews
 * compares all three groups by content and order.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable grouping of provider interaction views by role.
 */
public final class ProviderInteractionViews {

    /**
     * ProviderActionSlots.snapshot matches only the click and direct-download strings. Any other
     * tag value, this one included, lands in the creative group.
     */
    public static final String ROLE_CLICK = "click";
    public static final String ROLE_CREATIVE = "creative";
    public static final String ROLE_DIRECT_DOWNLOAD = "direct_download";

    private final List<View> clickViews;
    private final List<View> creativeViews;
    private final List<View> directDownloadViews;

    public ProviderInteractionViews(
            List<View> clickViews,
            List<View> creativeViews,
            List<View> directDownloadViews) {
        this.clickViews = immutable(clickViews);
        this.creativeViews = immutable(creativeViews);
        this.directDownloadViews = immutable(directDownloadViews);
    }

    public List<View> allViews() {
        List<View> merged = new ArrayList<>();
        addUnique(merged, clickViews);
        addUnique(merged, creativeViews);
        addUnique(merged, directDownloadViews);
        // Returns a new list on each call; an empty result is the shared empty list.
        return merged.isEmpty() ? Collections.<View>emptyList()
                : Collections.unmodifiableList(merged);
    }

    public List<View> getCreativeViews() {
        return creativeViews;
    }

    public List<View> getClickViews() {
        return clickViews;
    }

    public List<View> getDirectDownloadViews() {
        return directDownloadViews;
    }

    /** Returns true when two snapshots contain the same views in order. */
    public boolean sameViews(ProviderInteractionViews other) {
        // The comparison depends on order, so the same views in a different order count as
        // different.
        return other != null
                && clickViews.equals(other.clickViews)
                && creativeViews.equals(other.creativeViews)
                && directDownloadViews.equals(other.directDownloadViews);
    }

    /**
     * Drops nulls and repeats while keeping the first occurrence. For example, [a, null, a, b]
     * becomes [a, b], and a list of only nulls becomes empty.
     */
    private static List<View> immutable(List<View> views) {
        if (views == null || views.isEmpty()) {
            return Collections.emptyList();
        }
        List<View> unique = new ArrayList<>();
        addUnique(unique, views);
        return unique.isEmpty() ? Collections.<View>emptyList()
                : Collections.unmodifiableList(unique);
    }

    private static void addUnique(List<View> target, List<View> views) {
        if (views == null) {
            return;
        }
        for (View view : views) {
            if (view != null && !target.contains(view)) {
                target.add(view);
            }
        }
    }
}
