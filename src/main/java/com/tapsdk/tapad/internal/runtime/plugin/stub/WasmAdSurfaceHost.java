/*
 * Turns a JSON request from the WASM side into a runtime surface session, and later starts the
 * Activity that shows it. create parses the request once into a surface kind, an entry function
 * name and a window config, stores the kind's enum name in the config, and returns the id the
 * runtime assigns. attach looks up the live session by that id, maps the stored kind back to one
 * of four Activity classes, and starts it with the instance and surface ids as extras. A positive
 * host token sends attach to the inline host instead. Parsing is lenient: missing or bad JSON,
 * keys and values fall back to defaults instead of throwing.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.SurfaceSession;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Hosts WASM-owned Java surface sessions.
 */
public final class WasmAdSurfaceHost {

    private static final String TAG = "WasmAdSurfaceHost";

    private WasmAdSurfaceHost() {
    }

    /**
     * Creates a WASM Java-surface session and returns its runtime-side surface id.
     */
    public static int create(
            Context context,
            int payloadId,
            WasmModule module,
            Object payload,
            AdCallbackListener listener,
            String requestJson) {
        // Only these three inputs are checked. Payload, listener and an empty or malformed
        // requestJson are all accepted, and the last one yields the default config.
        if (context == null || module == null || payloadId < 0) {
            throw new IllegalArgumentException("invalid wasm ad surface request");
        }

        JSONObject request = parseJson(requestJson);
        SurfaceKind surfaceKind = parseSurface(request);
        String entry = parseWasmEntry(request);
        BaseAdActivity.AdActivityConfig config = parseConfig(request);
        // Stored as the enum name so that attach can recover it from the session config. The name
        // must round-trip through SurfaceKind.valueOf, or parseSurfaceKind falls back to PORTRAIT.
        config.surfaceKind = surfaceKind.name();
        return DirichletRuntime.getInstance().createSurfaceSession(
                payloadId,
                module,
                payload,
                entry,
                config,
                listener
        );
    }

    /**
     * Starts the Activity that already owns the live surface runtime for this surface id.
     */
    public static boolean attach(Context context, int surfaceId, int hostToken, String requestJson) {
        if (context == null || surfaceId < 0) {
            return false;
        }

        // A positive host token takes the inline path and skips the Activity checks below.
        if (hostToken > 0) {
            return InlineAdSurfaceHost.attach(surfaceId, hostToken);
        }

        // A non-Activity context is allowed. It gets FLAG_ACTIVITY_NEW_TASK below, which Android
        // requires when an Activity is started from outside an Activity context.
        if (context instanceof Activity && !isActivityUsable((Activity) context)) {
            return false;
        }

        SurfaceSession session = DirichletRuntime.getInstance()
                .surfaceSessions()
                .getLive(surfaceId);
        // A surface id with no live session returns false without starting anything.
        if (session == null) {
            return false;
        }

        SurfaceKind surfaceKind = parseSurfaceKind(session.config().surfaceKind);
        Intent intent = new Intent(context, selectActivityClass(surfaceKind));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("instance_id", session.instanceId());
        intent.putExtra("surface_id", surfaceId);
        context.startActivity(intent);
        return true;
    }

    /**
     * 检查 Activity 是否可用（非空、未 finish、未 destroy）。
     */
    public static boolean isActivityUsable(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Opens an internal WebView through the provider-side actuator.
     */
    public static boolean openInternalWebView(Context context, String url, AdType adType) {
        return InternalWebViewCallbackActuator.open(context, url, adType, -1, -1);
    }

    /**
     * Each constant maps to one Activity class in selectActivityClass. The constant names are also
     * stored as strings in the session config.
     */
    public enum SurfaceKind {
        PORTRAIT,
        LANDSCAPE,
        PORTRAIT_TRANSLUCENT,
        LANDSCAPE_TRANSLUCENT
    }

    /**
     * Uses the first of the three keys that is present. When none exists, firstString passes an
     * empty string to AdType.fromWireName.
     */
    private static AdType parseAdType(JSONObject request) {
        return AdType.fromWireName(firstString(request, "ad_type", "adType", "type"));
    }

    private static BaseAdActivity.AdActivityConfig parseConfig(JSONObject request) {
        // Starts from the fullscreen defaults. Each field is overwritten only when one of its keys
        // is present and parseable. The snake_case key is checked first, so it wins when both
        // spellings appear.
        BaseAdActivity.AdActivityConfig config = BaseAdActivity.AdActivityConfig.fullscreenDefault();
        config.hideStatusBar = firstBoolean(
                request, config.hideStatusBar, "hide_status_bar", "hideStatusBar");
        config.hideNavigationBar = firstBoolean(
                request, config.hideNavigationBar, "hide_navigation_bar", "hideNavigationBar");
        config.enableNotchSupport = firstBoolean(
                request, config.enableNotchSupport, "enable_notch_support", "enableNotchSupport");
        config.keepScreenOn = firstBoolean(
                request, config.keepScreenOn, "keep_screen_on", "keepScreenOn");
        config.statusBarColor = firstColor(
                request, config.statusBarColor, "status_bar_color", "statusBarColor");
        config.navigationBarColor = firstColor(
                request, config.navigationBarColor, "navigation_bar_color", "navigationBarColor");
        config.containerBackgroundColor = firstColor(
                request,
                config.containerBackgroundColor,
                "container_background_color",
                "containerBackgroundColor");
        config.adType = parseAdType(request);
        return config;
    }

    /**
     * Malformed JSON is swallowed and treated as an empty request, so every parser below sees
     * defaults instead of an exception.
     */
    private static JSONObject parseJson(String requestJson) {
        if (TextUtils.isEmpty(requestJson)) {
            return new JSONObject();
        }
        try {
            return new JSONObject(requestJson);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static SurfaceKind parseSurface(JSONObject request) {
        SurfaceKind fallback = SurfaceKind.PORTRAIT;
        Object rawSurface = firstValue(request, "surface", "surface_kind", "surfaceKind");
        SurfaceKind parsedSurface = parseSurfaceValue(rawSurface, fallback);
        // rawSurface is null only when no surface key exists, and then parsedSurface equals the
        // fallback. So any present surface key decides the result, even when its value is
        // unrecognised and gives PORTRAIT. Example: with no surface key, orientation "1" plus
        // translucent true gives LANDSCAPE_TRANSLUCENT.
        if (parsedSurface != fallback || rawSurface != null) {
            return parsedSurface;
        }

        boolean translucent = firstBoolean(
                request, false, "translucent", "is_translucent", "isTranslucent");
        String orientation = firstString(
                request, "screen_orientation", "screenOrientation", "orientation");
        // Orientation is compared as a string. A JSON number 1 becomes "1" through String.valueOf
        // and selects landscape, but 1.0 becomes "1.0" and does not match.
        if ("landscape".equalsIgnoreCase(orientation) || "1".equals(orientation)) {
            return translucent ? SurfaceKind.LANDSCAPE_TRANSLUCENT : SurfaceKind.LANDSCAPE;
        }
        if ("portrait".equalsIgnoreCase(orientation) || "2".equals(orientation)) {
            return translucent ? SurfaceKind.PORTRAIT_TRANSLUCENT : fallback;
        }
        // Any other orientation, including a missing one, is treated as portrait.
        return translucent ? SurfaceKind.PORTRAIT_TRANSLUCENT : fallback;
    }

    /**
     * Inverse of the name stored in create. An empty or unknown name falls back to PORTRAIT
     * instead of throwing, so selectActivityClass never receives null.
     */
    private static SurfaceKind parseSurfaceKind(String value) {
        if (TextUtils.isEmpty(value)) {
            return SurfaceKind.PORTRAIT;
        }
        try {
            return SurfaceKind.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return SurfaceKind.PORTRAIT;
        }
    }

    private static SurfaceKind parseSurfaceValue(Object rawSurface, SurfaceKind fallback) {
        // Numeric codes 1 to 4 map in enum order. intValue truncates, so 2.7 gives LANDSCAPE,
        // while 0 or 5 falls through to the fallback.
        if (rawSurface instanceof Number) {
            int surfaceType = ((Number) rawSurface).intValue();
            if (surfaceType == 1) {
                return SurfaceKind.PORTRAIT;
            }
            if (surfaceType == 2) {
                return SurfaceKind.LANDSCAPE;
            }
            if (surfaceType == 3) {
                return SurfaceKind.PORTRAIT_TRANSLUCENT;
            }
            if (surfaceType == 4) {
                return SurfaceKind.LANDSCAPE_TRANSLUCENT;
            }
        } else if (rawSurface != null) {
            // Strings are trimmed and lower-cased with Locale.ROOT, so " Landscape_Opaque "
            // matches. A string "2" is not read as a numeric code and falls back, and
            // JSONObject.NULL turns into "null", which also falls back.
            String surface = String.valueOf(rawSurface).trim().toLowerCase(Locale.ROOT);
            if ("portrait".equals(surface) || "portrait_opaque".equals(surface)) {
                return SurfaceKind.PORTRAIT;
            }
            if ("landscape".equals(surface) || "landscape_opaque".equals(surface)) {
                return SurfaceKind.LANDSCAPE;
            }
            if ("portrait_translucent".equals(surface) || "portraittranslucent".equals(surface)) {
                return SurfaceKind.PORTRAIT_TRANSLUCENT;
            }
            if ("landscape_translucent".equals(surface) || "landscapetranslucent".equals(surface)) {
                return SurfaceKind.LANDSCAPE_TRANSLUCENT;
            }
        }
        return fallback;
    }

    private static String parseWasmEntry(JSONObject request) {
        String entry = firstString(request, "entry", "wasm_entry", "wasmEntry", "function");
        // A missing or empty entry key defaults to the ad_render function name.
        return TextUtils.isEmpty(entry) ? "ad_render" : entry;
    }

    private static Class<? extends Activity> selectActivityClass(SurfaceKind surfaceKind) {
        switch (surfaceKind) {
            case LANDSCAPE:
                return LandscapeActivity.class;
            case PORTRAIT_TRANSLUCENT:
                return PortraitTranslucentActivity.class;
            case LANDSCAPE_TRANSLUCENT:
                return LandscapeTranslucentActivity.class;
            case PORTRAIT:
            // PORTRAIT and any unmatched constant share this branch.
            default:
                return PortraitActivity.class;
        }
    }

    private static Object firstValue(JSONObject json, String... names) {
        if (json == null) {
            return null;
        }
        // Returns the value of the first key that exists, in argument order, even when that value
        // is JSON null or unusable. Later aliases are not consulted in that case.
        for (String name : names) {
            if (json.has(name)) {
                return json.opt(name);
            }
        }
        return null;
    }

    private static String firstString(JSONObject json, String... names) {
        Object value = firstValue(json, names);
        // A missing key becomes an empty string, never null, so callers can call equals or isEmpty
        // directly.
        return value == null ? "" : String.valueOf(value);
    }

    private static boolean firstBoolean(JSONObject json, boolean fallback, String... names) {
        Object value = firstValue(json, names);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Only the int part counts, so 0.5 is false and 2 is true.
            return ((Number) value).intValue() != 0;
        }
        // Strings accept only 1, 0, true and false, in any case. Anything else keeps the fallback.
        if (value != null) {
            String stringValue = String.valueOf(value).trim();
            if ("1".equals(stringValue) || "true".equalsIgnoreCase(stringValue)) {
                return true;
            }
            if ("0".equals(stringValue) || "false".equalsIgnoreCase(stringValue)) {
                return false;
            }
        }
        return fallback;
    }

    private static int firstColor(JSONObject json, int fallback, String... names) {
        Object value = firstValue(json, names);
        if (value instanceof Number) {
            // A number is used as a packed ARGB int as it is. JSON 4294901760 arrives as a long,
            // and intValue keeps its low 32 bits, giving -65536.
            return ((Number) value).intValue();
        }
        if (value == null) {
            return fallback;
        }

        String color = String.valueOf(value).trim();
        if (TextUtils.isEmpty(color)) {
            return fallback;
        }
        try {
            if (color.startsWith("0x") || color.startsWith("0X")) {
                // A 0x prefix is parsed as a long and cast, so 0xFF00FF00 keeps all 32 bits. Any
                // other text goes to Color.parseColor, which accepts forms such as #RRGGBB and
                // #AARRGGBB and throws on anything else. The throw is caught below and returns the
                // fallback.
                return (int) Long.parseLong(color.substring(2), 16);
            }
            return Color.parseColor(color);
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
