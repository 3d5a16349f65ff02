/*
 * Builds the bootstrap JSON for the ad core: it starts from the device facts collected by
 * AndroidDeviceFacts for the application context and adds media identity, publisher settings,
 * channels, a WeChat SDK flag, a version code and the current wall time. Missing config strings
 * are sent as empty strings instead of being omitted.
 */
package com.tapsdk.tapad.internal;

import android.content.Context;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.internal.runtime.AndroidDeviceFacts;
import com.tapsdk.tapad.internal.runtime.PublisherSettingsBridge;
import com.tapsdk.tapad.internal.utils.WXUtil;

import org.json.JSONException;
import org.json.JSONObject;

final class WasmAdnCoreEnvironment {
    private WasmAdnCoreEnvironment() {
    }

    public static JSONObject createBootstrapPayload(Context context, TapAdConfig config) throws JSONException {
        if (context == null || config == null) {
            throw new IllegalArgumentException("context and config are required");
        }
        // The application context is used, so a short-lived caller context such as an activity is
        // not handed to the facts collector.
        return AndroidDeviceFacts.collectAdnBootstrapFacts(context.getApplicationContext())
                .put("media_id", config.mMediaId)
                .put("media_key", safe(config.mMediaKey))
                .put("media_version", mediaVersion(config))
                .put("base_data", safe(config.data))
                .put("media_global_settings", PublisherSettingsBridge.snapshot())
                .put("tap_client_id", safe(config.mTapClientId))
                .put("game_channel", safe(config.gameChannel))
                .put("aggregation_channel", safe(config.aggregationChannel))
                .put("support_wx_sdk", WXUtil.isWXOpenSDKIntegrated() ? 1 : 2)
                .put("sdk_version_code", 50201009)
                .put("wall_time_ms", System.currentTimeMillis());
    }

    /**
     * A null, empty or whitespace-only version becomes "1"; any other value is returned untrimmed.
     */
    private static String mediaVersion(TapAdConfig config) {
        return config != null && config.mMediaVersion != null && !config.mMediaVersion.trim().isEmpty()
                ? config.mMediaVersion
                : "1";
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
