/*
 * Keeps an ordered, duplicate-free list of provider media views, with no listeners or
 * notifications. snapshot() returns an unmodifiable copy.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registry of provider media views.
 */
public final class ProviderMediaSlots {

    private final List<View> slots = new ArrayList<>();

    public void clear() {
        slots.clear();
    }

    public void register(View slot) {
        if (slot != null && !slots.contains(slot)) {
            slots.add(slot);
        }
    }

    public void unregister(View slot) {
        slots.remove(slot);
    }

    public List<View> snapshot() {
        if (slots.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(new ArrayList<View>(slots));
    }
}
