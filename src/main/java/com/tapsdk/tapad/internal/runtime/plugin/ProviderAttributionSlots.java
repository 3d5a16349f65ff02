/*
 * Keeps an ordered, duplicate-free list of attribution container views and pushes slots to
 * listeners. A new listener is immediately called for every slot already registered. register and
 * refresh notify again even for a slot that is already in the list. unregister and clear send
 * nothing. Listener and slot lists are copied before iteration, so callbacks may change
 * registrations.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProviderAttributionSlots {

    public interface Listener {
        void onSlotAvailable(ViewGroup slot);
    }

    private final List<ViewGroup> slots = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();

    public void addListener(Listener listener) {
        if (listener == null) {
            return;
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        // Runs even when the listener was already present, so adding it again replays every slot
        // to it.
        for (ViewGroup slot : new ArrayList<>(slots)) {
            listener.onSlotAvailable(slot);
        }
    }

    public void clear() {
        slots.clear();
        listeners.clear();
    }

    public boolean contains(ViewGroup slot) {
        return slot != null && slots.contains(slot);
    }

    public void register(ViewGroup slot) {
        if (slot == null) {
            return;
        }
        if (!slots.contains(slot)) {
            slots.add(slot);
        }
        // Notifies for an existing slot too, so a repeat register works like refresh.
        notifySlot(slot);
    }

    public void refresh(ViewGroup slot) {
        if (slot != null && slots.contains(slot)) {
            notifySlot(slot);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public List<ViewGroup> snapshot() {
        if (slots.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(new ArrayList<>(slots));
    }

    /**
     * Accepts any View, but only a ViewGroup can be in the list, so other views are ignored.
     */
    public void unregister(View slot) {
        if (slot instanceof ViewGroup) {
            slots.remove(slot);
        }
    }

    private void notifySlot(ViewGroup slot) {
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onSlotAvailable(slot);
        }
    }
}
