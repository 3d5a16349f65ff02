/*
 * Looks up an OAID by calling a static getOAID(Context) method of a TapDB helper class through
 * reflection, and keeps the first non-empty result in memory for this instance. The lookup runs on
 * the caller's thread, so the callback fires before fetchAsync returns.
 */
package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.oaid.OaidSource;
import com.tapsdk.tapad.internal.oaid.OaidValidator;

import java.lang.reflect.Method;

/**
 * OAID source: TapDB fallback via reflection.
 */
public final class TapDbOaidSource implements OaidSource {
    private static final String TAG = "TapDbOaidSource";
    private static final String TAPDB_HELPER_CLASS = "com.tds.tapdb.internal.OaidHelper";

    private volatile String cachedValue = "";

    @Override
    public String getName() {
        return "TapDB";
    }

    @Override
    public void fetchAsync(Context context, OaidFetchCallback callback) {
        if (!TextUtils.isEmpty(cachedValue)) {
            notifyCallback(callback, cachedValue);
            return;
        }

        String value = fetchFromTapDb(context);
        if (!TextUtils.isEmpty(value)) {
            cachedValue = value;
        }
        notifyCallback(callback, value);
    }

    @Override
    public String getCached() {
        return cachedValue;
    }

    private String fetchFromTapDb(Context context) {
        try {
            // A missing class or method, a non-static method, or an exception inside getOAID each
            // end in the catch below and yield an empty string.
            Class<?> helperClass = Class.forName(TAPDB_HELPER_CLASS);
            Method getOaidMethod = helperClass.getDeclaredMethod("getOAID", Context.class);
            getOaidMethod.setAccessible(true);
            Object result = getOaidMethod.invoke(null, context);

            String rawValue = result == null ? "" : String.valueOf(result);
            String sanitized = OaidValidator.sanitize(rawValue);

            // A non-empty raw value that the sanitizer rejects yields an empty string rather than
            // whatever sanitize returned.
            if (!TextUtils.isEmpty(rawValue) && TextUtils.isEmpty(sanitized)) {
                return "";
            }
            return sanitized;
        } catch (Exception e) {
            return "";
        }
    }

    private void notifyCallback(OaidFetchCallback callback, String value) {
        if (callback != null) {
            callback.onComplete(value);
        }
    }
}
