package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import com.tapsdk.tapad.internal.AppContextHolder;

import org.json.JSONObject;

/**
 * The runtime delivery last received on the mediation channel, kept in private SharedPreferences
 * (the ADN channel keeps its own in AdnPlatformStateStore).
 */
final class RuntimeDeliveryStore {

    private static final String PREFS_NAME = "tapad_runtime_delivery";
    private static final String KEY_DELIVERY = "delivery";

    private RuntimeDeliveryStore() {
    }

    /**
     * The stored delivery, or null when there is none, it is not a JSON object, or no context is
     * known. Never throws.
     */
    static JSONObject read(Context context) {
        try {
            Context target = context != null ? context : AppContextHolder.get();
            if (target == null) {
                return null;
            }
            String stored = target.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_DELIVERY, null);
            return stored == null ? null : new JSONObject(stored);
        } catch (Throwable ignored) {
            return null;
        }
    }

    static void write(Context context, JSONObject delivery) {
        try {
            Context target = context != null ? context : AppContextHolder.get();
            if (target == null || delivery == null) {
                return;
            }
            target.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_DELIVERY, delivery.toString())
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Integer.MIN_VALUE means "not mine" and the host's plain storage answers instead. Nothing on
     * the host side names a storage namespace as the assignment's, so this store claims none and
     * every request goes on to the plain storage.
     */
    static int handleAssignmentStorage(Context context, int op, String cmdJson, byte[] resultBuffer) {
        return Integer.MIN_VALUE;
    }
}
