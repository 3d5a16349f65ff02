/*
 * Keeps a process-wide map from an integer handle to a per-handle table of callback ids keyed by
 * CallbackType, all guarded by a single lock. register creates a handle's table on first use,
 * unregister drops the table once its last entry is removed, and unregisterAll and clear remove
 * tables wholesale. Lookups, counts and the stats text read the same map under that lock. Only ids
 * are stored here; nothing in this class invokes a callback.
 */
package com.tapsdk.tapad.internal.runtime;

import android.util.SparseArray;

import java.util.EnumMap;

/**
 * CallbackRegistry - Unified Callback Management for Bundle Components
 *
 * <p>Provides centralized callback registration for all component types
 * (Video, Download, Dialog, View, Sensor, etc.).</p>
 *
 * <p>Thread-safe singleton pattern.</p>
 *
 * <p>This registry only stores the mapping: handle + type -> callbackId.</p>
 */
public class CallbackRegistry {

    private static final String TAG = "CallbackRegistry";

    // Singleton
    private static volatile CallbackRegistry sInstance;

    // Handle -> HandleCallbacks
    private final SparseArray<HandleCallbacks> mRegistry = new SparseArray<>();
    /**
     * Guards mRegistry and every HandleCallbacks inside it, since the per-handle tables have no
     * locking of their own.
     */
    private final Object mLock = new Object();

    // Callback types
    public enum CallbackType {
        VIDEO_PROGRESS,
        VIDEO_COMPLETE,
        VIDEO_ERROR,
        VIDEO_READY,
        VIDEO_FIRST_FRAME,
        VIDEO_SIZE_CHANGED,
        ANIMATION_COMPLETE,
        TIMER_FIRE,
        DOWNLOAD_PROGRESS,
        DOWNLOAD_COMPLETE,
        DOWNLOAD_ERROR,
        VIEW_CLICK,
        VIEW_TOUCH,
        DIALOG_DISMISS,
        DIALOG_CONFIRM,
        DIALOG_CANCEL,
        SENSOR_DATA,
        SHAKE_TRIGGER
    }

    // Per-handle callback storage
    public static class HandleCallbacks {
        /**
         * One id per type, so putting the same type again replaces the earlier id.
         */
        private final EnumMap<CallbackType, Integer> callbacks;

        /**
         * Private, so tables are created only through register.
         */
        private HandleCallbacks() {
            this.callbacks = new EnumMap<>(CallbackType.class);
        }

        /**
         * Null when no callback of that type is registered.
         */
        public Integer get(CallbackType type) {
            return callbacks.get(type);
        }

        public void put(CallbackType type, int callbackId) {
            callbacks.put(type, callbackId);
        }

        public void remove(CallbackType type) {
            callbacks.remove(type);
        }

        public boolean isEmpty() {
            return callbacks.isEmpty();
        }

        public int size() {
            return callbacks.size();
        }

        public void clear() {
            callbacks.clear();
        }
    }

    // Singleton getter
    public static CallbackRegistry getInstance() {
        // Double-checked locking; the volatile field makes the fully built instance visible to
        // other threads.
        if (sInstance == null) {
            synchronized (CallbackRegistry.class) {
                if (sInstance == null) {
                    sInstance = new CallbackRegistry();
                }
            }
        }
        return sInstance;
    }

    private CallbackRegistry() {
    }

    /**
     * Register a callback for a specific handle and type.
     */
    public void register(int handle, CallbackType type, int callbackId) {
        synchronized (mLock) {
            // The handle's table is created on first registration; registering a type already
            // present overwrites its id.
            HandleCallbacks callbacks = mRegistry.get(handle);
            if (callbacks == null) {
                callbacks = new HandleCallbacks();
                mRegistry.put(handle, callbacks);
            }
            callbacks.put(type, callbackId);
        }
    }

    /**
     * Unregister a callback for a specific handle and type.
     */
    public void unregister(int handle, CallbackType type) {
        synchronized (mLock) {
            HandleCallbacks callbacks = mRegistry.get(handle);
            if (callbacks != null) {
                callbacks.remove(type);
                // Dropping an emptied table keeps getHandleCount counting only handles that still
                // have a callback.
                if (callbacks.isEmpty()) {
                    mRegistry.remove(handle);
                }
            }
        }
    }

    /**
     * Unregister all callbacks for a handle.
     */
    public void unregisterAll(int handle) {
        synchronized (mLock) {
            HandleCallbacks callbacks = mRegistry.get(handle);
            if (callbacks != null) {
                mRegistry.remove(handle);
            }
        }
    }

    /**
     * Check if a callback is registered for a handle and type.
     */
    public boolean hasCallback(int handle, CallbackType type) {
        // Goes through get, so the lookup takes the lock exactly once.
        return get(handle, type) != null;
    }

    /**
     * Get the callbackId for a handle and type.
     */
    public Integer get(int handle, CallbackType type) {
        synchronized (mLock) {
            HandleCallbacks callbacks = mRegistry.get(handle);
            return callbacks != null ? callbacks.get(type) : null;
        }
    }

    /**
     * Get registry statistics.
     */
    public String getStats() {
        synchronized (mLock) {
            StringBuilder sb = new StringBuilder();
            sb.append("CallbackRegistry Stats:\n");
            sb.append("  Total handles: ").append(mRegistry.size()).append("\n");
            // Calls getTotalCallbackCount while holding mLock, which works because Java monitors
            // are reentrant.
            sb.append("  Total callbacks: ").append(getTotalCallbackCount()).append("\n");

            EnumMap<CallbackType, Integer> typeCount = new EnumMap<>(CallbackType.class);
            for (int i = 0; i < mRegistry.size(); i++) {
                HandleCallbacks callbacks = mRegistry.valueAt(i);
                // Counts how many handles hold each type; two handles with VIDEO_READY give
                // "VIDEO_READY: 2".
                for (CallbackType type : CallbackType.values()) {
                    if (callbacks.get(type) != null) {
                        typeCount.put(type, typeCount.containsKey(type) ?
                                typeCount.get(type) + 1 : 1);
                    }
                }
            }

            sb.append("  By type:\n");
            for (CallbackType type : CallbackType.values()) {
                Integer count = typeCount.get(type);
                // Types that no handle holds are left out of the listing.
                if (count != null && count > 0) {
                    sb.append("    ").append(type).append(": ").append(count).append("\n");
                }
            }

            return sb.toString();
        }
    }

    /**
     * Get total callback count.
     */
    public int getTotalCallbackCount() {
        synchronized (mLock) {
            int count = 0;
            for (int i = 0; i < mRegistry.size(); i++) {
                HandleCallbacks callbacks = mRegistry.valueAt(i);
                // Sums per-handle sizes, so one handle with three types adds 3.
                count += callbacks.size();
            }
            return count;
        }
    }

    /**
     * Get handle count.
     */
    public int getHandleCount() {
        synchronized (mLock) {
            return mRegistry.size();
        }
    }

    /**
     * Clear all callbacks.
     */
    public void clear() {
        synchronized (mLock) {
            mRegistry.clear();
        }
    }
}
