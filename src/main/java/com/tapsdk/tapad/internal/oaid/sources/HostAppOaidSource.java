/*
 * Fetches an OAID from the host app through ExpOAIDClient, first initialising the client and then
 * requesting the value, and keeps the first non-empty sanitized result in memory for this
 * instance. A non-OK response code at either step yields an empty string.
 */
package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.Constants;
import com.tapsdk.tapad.internal.oaid.ExpOAIDClient;
import com.tapsdk.tapad.internal.oaid.OaidSource;
import com.tapsdk.tapad.internal.oaid.OaidValidator;

/**
 * OAID source: host-app OAID provider via ExpOAIDClient.
 */
public final class HostAppOaidSource implements OaidSource {
    private static final String TAG = "HostAppOaidSource";

    private final ExpOAIDClient client = new ExpOAIDClient();
    /**
     * Volatile so that a value written on a callback thread is seen by later callers; it stays
     * empty until a fetch succeeds with a non-empty value.
     */
    private volatile String cachedValue = "";

    @Override
    public String getName() {
        return "HostApp";
    }

    @Override
    public void fetchAsync(Context context, OaidFetchCallback callback) {
        // Every call made before a value is cached runs init and fetch again.
        if (!TextUtils.isEmpty(cachedValue)) {
            notifyCallback(callback, cachedValue);
            return;
        }

        client.init(initResult -> {
            if (initResult.getResponseCode() != Constants.OAIDErrorCode.OK) {
                notifyCallback(callback, "");
                return;
            }
            // The fetch is issued only from inside the init callback, after an OK init result.
            client.fetchOAID((getResult, oaid) -> {
                if (getResult.getResponseCode() == Constants.OAIDErrorCode.OK) {
                    String sanitized = OaidValidator.sanitize(oaid);
                    if (!TextUtils.isEmpty(sanitized)) {
                        cachedValue = sanitized;
                    }
                    notifyCallback(callback, sanitized);
                } else {
                    notifyCallback(callback, "");
                }
            }, context);
        }, context);
    }

    @Override
    public String getCached() {
        return cachedValue;
    }

    private void notifyCallback(OaidFetchCallback callback, String value) {
        if (callback != null) {
            callback.onComplete(value);
        }
    }
}
