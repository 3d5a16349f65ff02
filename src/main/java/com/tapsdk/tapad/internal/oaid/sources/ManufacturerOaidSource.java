/*
 * Obtains an OAID through the implementation chosen by OAIDFactory.createManufacturerImpl, and
 * answers from the static OAIDFactory.oaid when that is already non-empty. A non-empty sanitized
 * result goes to the shared factory via setOAID. Errors, including exceptions thrown while
 * starting the query, are reported to that factory and produce an empty string.
 */
package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.oaid.OaidSource;
import com.tapsdk.tapad.internal.oaid.OaidValidator;
import com.tapsdk.tapad.oaid.IGetter;
import com.tapsdk.tapad.oaid.IOAID;
import com.tapsdk.tapad.oaid.impl.OAIDFactory;

/**
 * OAID source: manufacturer SDK via OAIDFactory.
 */
public final class ManufacturerOaidSource implements OaidSource {
    private static final String TAG = "ManufacturerOaidSource";

    @Override
    public String getName() {
        return "Manufacturer";
    }

    @Override
    public void fetchAsync(Context context, OaidFetchCallback callback) {
        // Check cache first
        String persisted = getCached();
        if (!TextUtils.isEmpty(persisted)) {
            notifyCallback(callback, persisted);
            return;
        }

        // The factory is required before querying because both the success and error callbacks use
        // it; without one the fetch ends with an empty string.
        OAIDFactory factory = OaidSourceHelper.getFactory(context);
        if (factory == null) {
            notifyCallback(callback, "");
            return;
        }

        IOAID ioaid = OAIDFactory.createManufacturerImpl(context);
        // No implementation for this device ends the fetch with an empty string.
        if (ioaid == null) {
            notifyCallback(callback, "");
            return;
        }

        try {
            ioaid.supported();
            ioaid.doGet(new IGetter() {
                @Override
                public void onOAIDGetComplete(String oaid) {
                    String sanitizedOaid = OaidValidator.sanitize(oaid);
                    if (!TextUtils.isEmpty(sanitizedOaid)) {
                        factory.setOAID(sanitizedOaid);
                    }
                    notifyCallback(callback, sanitizedOaid);
                }

                @Override
                public void onOAIDGetError(Exception exception) {
                    factory.reportOAIDException(exception);
                    notifyCallback(callback, "");
                }
            });
        } catch (Exception e) {
            factory.reportOAIDException(e);
            notifyCallback(callback, "");
        }
    }

    /**
     * Reads the static value and, if it is empty, obtains the factory through OaidSourceHelper and
     * rereads it, so calling getCached() can create the shared factory as a side effect.
     */
    @Override
    public String getCached() {
        String oaid = OAIDFactory.oaid;
        if (!TextUtils.isEmpty(oaid)) {
            return oaid;
        }
        // Initializing the factory may populate the cached value
        Context ctx = AppContextHolder.get();
        if (ctx != null) {
            OaidSourceHelper.getFactory(ctx);
            oaid = OAIDFactory.oaid;
        }
        return oaid != null ? oaid : "";
    }

    private void notifyCallback(OaidFetchCallback callback, String value) {
        if (callback != null) {
            callback.onComplete(value);
        }
    }
}
