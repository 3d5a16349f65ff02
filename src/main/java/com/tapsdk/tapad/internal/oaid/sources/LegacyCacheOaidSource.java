/*
 * Reads a previously stored OAID from the tap_cache SafeSP synchronously, so fetchAsync simply
 * passes getCached() to the callback.
 */
package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;

import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.oaid.OaidSource;
import com.tapsdk.tapad.internal.storage.SafeSP;
import com.tapsdk.tapad.oaid.impl.OAIDCrypto;

/**
 * OAID source: TapAd cache (tap_cache SP).
 * Always synchronous.
 */
public final class LegacyCacheOaidSource implements OaidSource {

    @Override
    public String getName() {
        return "LegacyCache";
    }

    @Override
    public void fetchAsync(Context context, OaidFetchCallback callback) {
        if (callback != null) {
            callback.onComplete(getCached());
        }
    }

    @Override
    public String getCached() {
        // Read the encrypted value first, fall back to the plaintext value.
        SafeSP cache = SafeSP.getSP("tap_cache");
        // No SafeSP for tap_cache means no cached value.
        if (cache == null) {
            return "";
        }
        String encrypted = cache.getString("td_c7", "");
        // The td_c7 entry is decrypted with a key derived from the package name. With no
        // application context or a null decryption result, the code falls back to the plain oaid
        // entry, which defaults to an empty string.
        if (!encrypted.isEmpty()) {
            Context ctx = AppContextHolder.get();
            if (ctx != null) {
                String decrypted = OAIDCrypto.decrypt(encrypted, OAIDCrypto.deriveKey(ctx.getPackageName()));
                if (decrypted != null) {
                    return decrypted;
                }
            }
        }
        return cache.getString("oaid", "");
    }
}
