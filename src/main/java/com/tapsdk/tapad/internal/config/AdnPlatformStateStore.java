/*
 * Process-wide singleton holding three pieces of ADN platform state: a runtime delivery object, a
 * framework profile string and an ionia object. It keeps them in memory as strings and mirrors
 * them to private SharedPreferences. init loads the persisted values once, and apply replaces all
 * three from a JSON object, writing them through when prefs exist. The object getters parse a
 * fresh JSONObject from the stored string on each call.
 */
package com.tapsdk.tapad.internal.config;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class AdnPlatformStateStore {
    private static final AdnPlatformStateStore INSTANCE = new AdnPlatformStateStore();
    private static final String PREFS_NAME = "tapad_adn_platform_state";
    private static final String KEY_RUNTIME_DELIVERY = "runtime_delivery";
    private static final String KEY_FRAMEWORK_PROFILE = "framework_profile";
    private static final String KEY_IONIA = "ionia";

    /**
     * The fields are volatile so the unsynchronized getters see values written by the synchronized
     * init and apply.
     */
    private volatile boolean initialized;
    private SharedPreferences prefs;
    private volatile String runtimeDelivery = "{}";
    private volatile String frameworkProfile = "";
    private volatile String ionia = "{}";

    private AdnPlatformStateStore() {
    }

    public static AdnPlatformStateStore get() {
        return INSTANCE;
    }

    /**
     * Only the first call with a non-null context loads anything; later calls are ignored.
     * validObject replaces stored values that do not parse with "{}".
     */
    public synchronized void init(Context context) {
        if (initialized || context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        runtimeDelivery = validObject(prefs.getString(KEY_RUNTIME_DELIVERY, "{}"));
        frameworkProfile = safe(prefs.getString(KEY_FRAMEWORK_PROFILE, ""));
        ionia = validObject(prefs.getString(KEY_IONIA, "{}"));
        initialized = true;
    }

    /**
     * Any key missing from state resets to its default rather than keeping the previous value; for
     * example, {"framework_profile":"x"} sets both objects back to "{}". Before init, prefs is
     * null, so changes stay in memory only.
     */
    public synchronized void apply(JSONObject state) {
        if (state == null) {
            return;
        }
        // optJSONObject returns null for a non-object value, so a string under this key is also
        // stored as "{}".
        JSONObject deliveryState = state.optJSONObject(KEY_RUNTIME_DELIVERY);
        runtimeDelivery = deliveryState == null ? "{}" : deliveryState.toString();
        frameworkProfile = state.optString(KEY_FRAMEWORK_PROFILE, "");
        JSONObject ioniaState = state.optJSONObject(KEY_IONIA);
        ionia = ioniaState == null ? "{}" : ioniaState.toString();
        if (prefs != null) {
            prefs.edit()
                    .putString(KEY_RUNTIME_DELIVERY, runtimeDelivery)
                    .putString(KEY_FRAMEWORK_PROFILE, frameworkProfile)
                    .putString(KEY_IONIA, ionia)
                    .apply();
        }
    }

    /**
     * Each call parses the stored string again, and an empty object is the fallback if parsing
     * fails.
     */
    public JSONObject runtimeDelivery() {
        try {
            return new JSONObject(runtimeDelivery);
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    public String frameworkProfile() {
        return frameworkProfile;
    }

    public JSONObject ioniaState() {
        try {
            return new JSONObject(ionia);
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Normalizes a value by parsing and re-serializing it; null or unparsable input becomes "{}".
     */
    private static String validObject(String value) {
        try {
            return new JSONObject(safe(value)).toString();
        } catch (Throwable ignored) {
            return "{}";
        }
    }
}
