package com.tapsdk.tapad.internal.runtime;

import org.json.JSONObject;

/**
 * The publisher's global settings (TapAdSdk.putMediaGlobalSettings), kept by the engine. They may
 * be set before init and while the engine is missing, so nothing here throws.
 */
public final class PublisherSettingsBridge {

    private PublisherSettingsBridge() {
    }

    public static void put(String key, String value) {
        try {
            DirichletRuntime.putPublisherSetting(key, value);
        } catch (Throwable ignored) {
            // The engine is unavailable; the setting is dropped.
        }
    }

    /**
     * The stored settings as one object, or an empty object when there are none or the engine is
     * unavailable.
     */
    public static JSONObject snapshot() {
        try {
            String snapshot = DirichletRuntime.publisherSettingsSnapshot();
            if (snapshot != null && !snapshot.isEmpty()) {
                return new JSONObject(snapshot);
            }
        } catch (Throwable ignored) {
        }
        return new JSONObject();
    }
}
