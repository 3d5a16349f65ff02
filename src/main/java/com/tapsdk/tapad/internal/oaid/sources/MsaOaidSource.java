/*
 * Obtains an OAID through MsaImpl unless the static OAIDFactory.msaOaid already holds a non-empty
 * value. A non-empty sanitized result is stored through the shared factory's setMsaOaid. An error
 * callback is reported to the factory when one can be obtained.
 */
package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.oaid.OaidSource;
import com.tapsdk.tapad.internal.oaid.OaidValidator;
import com.tapsdk.tapad.oaid.IGetter;
import com.tapsdk.tapad.oaid.IOAID;
import com.tapsdk.tapad.oaid.impl.MsaImpl;
import com.tapsdk.tapad.oaid.impl.OAIDFactory;

/**
 * OAID source: MSA via MsaImpl.
 */
public final class MsaOaidSource implements OaidSource {
    private static final String TAG = "MsaOaidSource";

    @Override
    public String getName() {
        return "MSA";
    }

    @Override
    public void fetchAsync(Context context, OaidFetchCallback callback) {
        // Check cache first
        String persisted = getCached();
        if (!TextUtils.isEmpty(persisted)) {
            notifyCallback(callback, persisted);
            return;
        }

        // A new MsaImpl is built for every uncached fetch.
        IOAID ioaid = new MsaImpl(context);
        try {
            ioaid.supported();
            ioaid.doGet(new IGetter() {
                @Override
                public void onOAIDGetComplete(String oaid) {
                    String sanitizedOaid = OaidValidator.sanitize(oaid);
                    // Empty results are passed on to the callback but not stored.
                    if (!TextUtils.isEmpty(sanitizedOaid)) {
                        OAIDFactory factory = OaidSourceHelper.getFactory(context);
                        if (factory != null) {
                            factory.setMsaOaid(sanitizedOaid);
                        }
                    }
                    notifyCallback(callback, sanitizedOaid);
                }

                @Override
                public void onOAIDGetError(Exception exception) {
                    OAIDFactory factory = OaidSourceHelper.getFactory(context);
                    if (factory != null) {
                        factory.reportOAIDException(exception);
                    }
                    notifyCallback(callback, "");
                }
            });
        } catch (Exception e) {
            // An exception while starting the query is not reported to the factory, unlike an
            // error delivered through onOAIDGetError; the callback still gets an empty string.
            notifyCallback(callback, "");
        }
    }

    /**
     * Unlike ManufacturerOaidSource, reading the cache here never obtains the factory, so it stays
     * empty until something stores a value.
     */
    @Override
    public String getCached() {
        String msaOaid = OAIDFactory.msaOaid;
        return msaOaid != null ? msaOaid : "";
    }

    private void notifyCallback(OaidFetchCallback callback, String value) {
        if (callback != null) {
            callback.onComplete(value);
        }
    }
}
