package com.tapsdk.tapad.internal.ionia;

import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The security package offered by the platform state, read from the {@code security} object of
 * the ionia state: {@code bundle_version_code, url, size_bytes, sha256}.
 */
final class IoniaSecurityUpdate {
    private static final String KEY_SECURITY = "security";
    private static final Pattern HEX64 = Pattern.compile("[0-9a-f]{64}");

    final long bundleVersionCode;
    final String url;
    final long sizeBytes;
    /** Lowercase hex, as the updater compares it with its own lowercase digest. */
    final String sha256;

    private IoniaSecurityUpdate(long bundleVersionCode, String url, long sizeBytes, String sha256) {
        this.bundleVersionCode = bundleVersionCode;
        this.url = url;
        this.sizeBytes = sizeBytes;
        this.sha256 = sha256;
    }

    /**
     * Returns null when the state offers no security object. Missing fields read as 0 or "", and
     * the digest is lowercased, so uppercase hex is accepted.
     */
    static IoniaSecurityUpdate fromPlatformState(JSONObject ioniaState) {
        JSONObject security = ioniaState == null ? null : ioniaState.optJSONObject(KEY_SECURITY);
        if (security == null) {
            return null;
        }
        return new IoniaSecurityUpdate(
                security.optLong("bundle_version_code", 0L),
                security.optString("url", ""),
                security.optLong("size_bytes", 0L),
                security.optString("sha256", "").toLowerCase(Locale.ROOT));
    }

    /**
     * Null means the update may be downloaded. It is never null without a URL or a 64-hex digest,
     * since the download request needs a URL and the check needs the digest.
     */
    String skipReason() {
        if (bundleVersionCode <= 0L) return "invalid_version";
        if (TextUtils.isEmpty(url)) return "missing_url";
        if (!HEX64.matcher(sha256).matches()) return "missing_sha256";
        return null;
    }
}
