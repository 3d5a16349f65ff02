package com.tapsdk.tapad.internal.ionia;

import org.json.JSONObject;

/**
 * Immutable identity settings read from the ionia platform state, plus the device ids added by
 * {@link #withDeviceIds}. Every String is non-null, because the security request builder refuses
 * null arguments.
 *
 * <p>State keys: {@code enabled, enrich_enabled, resolve_enabled, provider_click_marker_enabled,
 * provider_sensor_window_enabled, provider_touch_enabled, module_name, asset_path, base_url,
 * enrich_path, resolve_path, media_id}. Missing flags read as false, missing strings as "", except
 * the module name and asset path, which have defaults.
 */
final class IoniaIdentityConfig {
    private static final String DEFAULT_MODULE_NAME = "ionia";
    private static final String DEFAULT_ASSET_PATH = "dirichlet/security/ionia_v1.wasm";

    final boolean enabled;
    final boolean enrichEnabled;
    final boolean resolveEnabled;
    final boolean providerClickMarkerEnabled;
    final boolean providerSensorWindowEnabled;
    final boolean providerTouchEnabled;
    final long signalMask;
    final String moduleName;
    final String assetPath;
    final String baseUrl;
    final String enrichPath;
    final String resolvePath;
    final String mediaId;
    final String oaid;
    final String oaidStatus;
    final String finstallId;
    final String adnDid;

    private IoniaIdentityConfig(
            boolean enabled,
            boolean enrichEnabled,
            boolean resolveEnabled,
            boolean providerClickMarkerEnabled,
            boolean providerSensorWindowEnabled,
            boolean providerTouchEnabled,
            long signalMask,
            String moduleName,
            String assetPath,
            String baseUrl,
            String enrichPath,
            String resolvePath,
            String mediaId,
            String oaid,
            String oaidStatus,
            String finstallId,
            String adnDid) {
        this.enabled = enabled;
        this.enrichEnabled = enrichEnabled;
        this.resolveEnabled = resolveEnabled;
        this.providerClickMarkerEnabled = providerClickMarkerEnabled;
        this.providerSensorWindowEnabled = providerSensorWindowEnabled;
        this.providerTouchEnabled = providerTouchEnabled;
        this.signalMask = signalMask;
        this.moduleName = moduleName;
        this.assetPath = assetPath;
        this.baseUrl = baseUrl;
        this.enrichPath = enrichPath;
        this.resolvePath = resolvePath;
        this.mediaId = mediaId;
        this.oaid = safe(oaid);
        this.oaidStatus = safe(oaidStatus);
        this.finstallId = safe(finstallId);
        this.adnDid = safe(adnDid);
    }

    /**
     * Never returns null: a null state gives a disabled config with the given mask.
     */
    static IoniaIdentityConfig fromPlatformState(long signalMask, JSONObject ioniaState) {
        JSONObject s = ioniaState == null ? new JSONObject() : ioniaState;
        return new IoniaIdentityConfig(
                s.optBoolean("enabled", false),
                s.optBoolean("enrich_enabled", false),
                s.optBoolean("resolve_enabled", false),
                s.optBoolean("provider_click_marker_enabled", false),
                s.optBoolean("provider_sensor_window_enabled", false),
                s.optBoolean("provider_touch_enabled", false),
                signalMask,
                nonEmpty(s.optString("module_name", ""), DEFAULT_MODULE_NAME),
                nonEmpty(s.optString("asset_path", ""), DEFAULT_ASSET_PATH),
                s.optString("base_url", ""),
                s.optString("enrich_path", ""),
                s.optString("resolve_path", ""),
                s.optString("media_id", ""),
                "", "", "", "");
    }

    /** A copy carrying the given device ids; null ids become "". */
    IoniaIdentityConfig withDeviceIds(String oaid, String oaidStatus, String finstallId, String adnDid) {
        return new IoniaIdentityConfig(enabled, enrichEnabled, resolveEnabled, providerClickMarkerEnabled,
                providerSensorWindowEnabled, providerTouchEnabled, signalMask, moduleName, assetPath,
                baseUrl, enrichPath, resolvePath, mediaId, oaid, oaidStatus, finstallId, adnDid);
    }

    IoniaIdentityConfig withSignalMask(long signalMask) {
        return new IoniaIdentityConfig(enabled, enrichEnabled, resolveEnabled, providerClickMarkerEnabled,
                providerSensorWindowEnabled, providerTouchEnabled, signalMask, moduleName, assetPath,
                baseUrl, enrichPath, resolvePath, mediaId, oaid, oaidStatus, finstallId, adnDid);
    }

    /**
     * Field order: u32 reason (1 cold start, 2 get-ads), u32 attempt, u64 monotonic ms, u64 wall
     * time ms, then the strings media id, correlation id, ad id, OAID, OAID status, finstall id,
     * ADN did, and last the extra data bytes (empty when null). The reader depends on the order.
     */
    byte[] toEnrichInput(
            int reason,
            int attempt,
            long monotonicMs,
            byte[] extraData,
            String correlationId,
            long wallTimeMs,
            String adId) {
        return new Codec.Writer()
                .writeU32(reason)
                .writeU32(attempt)
                .writeU64(monotonicMs)
                .writeU64(wallTimeMs)
                .writeStr(mediaId)
                .writeStr(correlationId)
                .writeStr(adId)
                .writeStr(oaid)
                .writeStr(oaidStatus)
                .writeStr(finstallId)
                .writeStr(adnDid)
                .writeBytes(extraData)
                .finish();
    }

    /** The resolve body; the caller encodes it as UTF-8. */
    String toResolveJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("media_id", mediaId);
            json.put("oaid", oaid);
            json.put("oaid_status", oaidStatus);
            json.put("finstall_id", finstallId);
            json.put("adn_did", adnDid);
        } catch (Throwable ignored) {
        }
        return json.toString();
    }

    /**
     * The session-init payload: the media id, the u64 signal mask, then the device id strings in
     * the enrich order. The mask is sent here because a later refresh skips an unchanged mask.
     */
    byte[] toInitBytes() {
        return new Codec.Writer()
                .writeStr(mediaId)
                .writeU64(signalMask)
                .writeStr(oaid)
                .writeStr(oaidStatus)
                .writeStr(finstallId)
                .writeStr(adnDid)
                .finish();
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static String nonEmpty(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }
}
