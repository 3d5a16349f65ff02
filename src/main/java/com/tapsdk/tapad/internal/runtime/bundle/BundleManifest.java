package com.tapsdk.tapad.internal.runtime.bundle;

import com.tapsdk.tapad.MessageConcatenator;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parsed entry of the hosted manifest.
 * <p>
 * JSON schema: array of objects:
 * {@code id, url, bundle_version_code, size_bytes, sha256, min_sdk_version_code,
 * max_sdk_version_code, host_compatibility_id}.
 * <p>
 * Malformed entries are dropped rather than failing the whole parse.
 */
public final class BundleManifest {
    private static final String TAG = "BundleManifest";
    private static final Pattern HEX64 = Pattern.compile("[0-9a-f]{64}");

    /** Stable bundle id from the manifest entry. */
    public final String id;
    /** HTTPS download URL for the bundle. */
    public final String url;
    /** Version code of the bundle. */
    public final long bundleVersionCode;
    /** Lowercase 64-hex SHA-256 of the bundle package. */
    public final String sha256;
    /** Bundle package size in bytes. */
    public final long sizeBytes;
    /** Minimum SDK version code accepted by this bundle. */
    public final int minSdkVersionCode;
    /** Maximum SDK version code accepted by this bundle. */
    public final int maxSdkVersionCode;
    /** Lowercase 64-hex host compatibility id. */
    public final String hostCompatibilityId;

    public BundleManifest(String id, String url, long bundleVersionCode,
                          String sha256, long sizeBytes, int minSdkVersionCode,
                          int maxSdkVersionCode, String hostCompatibilityId) {
        this.id = id;
        this.url = url;
        this.bundleVersionCode = bundleVersionCode;
        this.sha256 = sha256;
        this.sizeBytes = sizeBytes;
        this.minSdkVersionCode = minSdkVersionCode;
        this.maxSdkVersionCode = maxSdkVersionCode;
        this.hostCompatibilityId = hostCompatibilityId;
    }

    /**
     * Parses a manifest JSON array, skipping invalid entries.
     *
     * @param json the manifest JSON array; may be {@code null} or empty
     * @return valid entries, never {@code null}
     */
    public static List<BundleManifest> parse(String json) {
        if (json == null || json.isEmpty()) {
            return Collections.emptyList();
        }
        List<BundleManifest> out = new ArrayList<>();
        Set<String> seenIds = new HashSet<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) continue;
                BundleManifest manifest = fromJson(object);
                // The first entry with a given id wins; later duplicates are dropped even when
                // they are valid.
                if (manifest != null && seenIds.add(manifest.id)) {
                    out.add(manifest);
                } else if (manifest != null) {
                    warn("skip duplicate bundle id: " + manifest.id);
                }
            }
        } catch (Throwable throwable) {
            warn("parse failed: " + throwable);
            return Collections.emptyList();
        }
        return out;
    }

    private static BundleManifest fromJson(JSONObject object) {
        // A missing id becomes an empty string, which fails validation.
        String id = object.optString("id", "");
        if (!BundleId.isValid(id)) {
            warn(MessageConcatenator.concat("skip entry with invalid id: ", id));
            return null;
        }
        long bundleVersionCode = object.optLong("bundle_version_code", 0L);
        if (bundleVersionCode <= 0) {
            warn("skip " + id + ": bundle_version_code <= 0");
            return null;
        }
        String url = object.optString("url", "");
        // sha256 is lowercased before the check, so uppercase hex is accepted;
        // host_compatibility_id below is not lowercased, so uppercase there is rejected.
        String sha256 = object.optString("sha256", "").toLowerCase();
        if (!isHttpsUrl(url)) {
            warn("skip " + id + ": url must be an absolute HTTPS URL");
            return null;
        }
        if (!HEX64.matcher(sha256).matches()) {
            warn("skip " + id + ": sha256 must be 64 hex chars");
            return null;
        }
        long sizeBytes = object.optLong("size_bytes", 0L);
        // The upper bound is 16 * 1024 * 1024 = 16777216 bytes, inclusive.
        if (sizeBytes <= 0 || sizeBytes > 16 * 1024 * 1024) {
            warn("skip " + id + ": size_bytes must be 1..16777216");
            return null;
        }
        Integer minSdk = readVersionCode(object, "min_sdk_version_code");
        Integer maxSdk = readVersionCode(object, "max_sdk_version_code");
        // Equal bounds are allowed and pin a single SDK version code.
        if (minSdk == null || maxSdk == null || minSdk > maxSdk) {
            warn("skip " + id + ": invalid SDK version bounds");
            return null;
        }
        String hostCompatibilityId = object.optString("host_compatibility_id", "");
        if (!HEX64.matcher(hostCompatibilityId).matches()) {
            warn("skip " + id + ": host_compatibility_id must be 64 lowercase hex");
            return null;
        }
        return new BundleManifest(id, url, bundleVersionCode, sha256, sizeBytes,
                minSdk, maxSdk, hostCompatibilityId);
    }

    /**
     * @return {@code null} when the host and SDK version are compatible with this
     * bundle, otherwise the reason to skip it
     */
    public static String compatibilitySkipReason(
            BundleManifest m, String localHostCompatibilityId, int sdkVersionCode) {
        if (m == null) {
            return "invalid_manifest";
        }
        // Checked before the match so that a missing or malformed local id reports its own reason
        // rather than a mismatch.
        if (localHostCompatibilityId == null
                || !HEX64.matcher(localHostCompatibilityId).matches()) {
            return "local_host_compatibility_unavailable";
        }
        if (!localHostCompatibilityId.equals(m.hostCompatibilityId)) {
            return "host_compatibility_mismatch";
        }
        // Bounds are inclusive; a non-positive SDK version code is always out of range.
        if (sdkVersionCode <= 0
                || sdkVersionCode < m.minSdkVersionCode
                || sdkVersionCode > m.maxSdkVersionCode) {
            return "sdk_version_out_of_verified_range";
        }
        return null;
    }

    private static Integer readVersionCode(JSONObject object, String key) {
        Object value = object.opt(key);
        // Only integral JSON numbers count; a string such as "5" or a fractional value such as 5.0
        // makes the bound invalid.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            return null;
        }
        long parsed = ((Number) value).longValue();
        // Values must fall within 1..Integer.MAX_VALUE so the int cast cannot wrap.
        if (parsed <= 0 || parsed > Integer.MAX_VALUE) {
            return null;
        }
        return (int) parsed;
    }

    private static void warn(String message) {
    }

    private static boolean isHttpsUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        try {
            // URI.create throws on malformed input, and the catch turns that into false.
            URI uri = URI.create(url);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getHost() != null
                    && !uri.getHost().isEmpty();
        } catch (Throwable ignored) {
            return false;
        }
    }
}
