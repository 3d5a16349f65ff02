/*
 * Supplies a GAID as an OaidSource, and returns an empty string whenever OaidHelper reports that
 * GAID collection is not allowed. fetchAsync answers from getCached() when it can. Otherwise only
 * the first caller sharing the fetchAttempted flag builds a provider through the factory and
 * queries it. A non-empty sanitized result goes to the shared OAIDFactory via setGaid, and
 * getCached() reads the static OAIDFactory.gaid.
 */
package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;

import com.tapsdk.tapad.internal.oaid.OaidHelper;
import com.tapsdk.tapad.internal.oaid.OaidSource;
import com.tapsdk.tapad.internal.oaid.OaidValidator;
import com.tapsdk.tapad.oaid.IGetter;
import com.tapsdk.tapad.oaid.IOAID;
import com.tapsdk.tapad.oaid.impl.GmsImpl;
import com.tapsdk.tapad.oaid.impl.OAIDFactory;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * OAID source: GAID (Google Advertising ID) via Play Services.
 */
public final class GaidSource implements OaidSource {
    private static final String TAG = "GaidSource";
    /**
     * Process-wide attempt flag used by the no-argument constructor, so all default instances
     * share one fetch attempt per process.
     */
    private static final AtomicBoolean PROCESS_FETCH_ATTEMPTED = new AtomicBoolean(false);

    /**
     * Creates the GMS provider; the default constructor uses GmsImpl.
     */
    public interface GmsProviderFactory {
        IOAID create(Context context);
    }

    private final GmsProviderFactory providerFactory;
    /**
     * Set by the first fetch that gets past the cache; once it is true, later fetches answer from
     * getCached() instead of querying again. Only the consent-withdrawn completion path clears it.
     */
    private final AtomicBoolean fetchAttempted;

    public GaidSource() {
        this(GmsImpl::new, PROCESS_FETCH_ATTEMPTED);
    }

    /**
     * Gives this instance its own attempt flag, independent of the process-wide one.
     */
    public GaidSource(GmsProviderFactory providerFactory) {
        this(providerFactory, new AtomicBoolean(false));
    }

    public GaidSource(GmsProviderFactory providerFactory, AtomicBoolean fetchAttempted) {
        this.providerFactory = providerFactory;
        this.fetchAttempted = fetchAttempted;
    }

    @Override
    public String getName() {
        return "GAID";
    }

    @Override
    public void fetchAsync(Context context, OaidFetchCallback callback) {
        if (!OaidHelper.getInstance().isGaidCollectionAllowed()) {
            notifyCallback(callback, "");
            return;
        }

        String cached = getCached();
        if (!isEmpty(cached)) {
            notifyCallback(callback, cached);
            return;
        }

        // Only one caller wins the swap. For example, if two fetches run while nothing is cached,
        // the second gets getCached() at once, and that is still empty until the first completion
        // stores a value.
        if (!fetchAttempted.compareAndSet(false, true)) {
            notifyCallback(callback, getCached());
            return;
        }

        try {
            IOAID ioaid = providerFactory.create(context);
            ioaid.supported();
            ioaid.doGet(new IGetter() {
                @Override
                public void onOAIDGetComplete(String gaid) {
                    String sanitizedGaid = OaidValidator.sanitize(gaid);

                    // Re-check consent after GAID completes.
                    if (!OaidHelper.getInstance().isGaidCollectionAllowed()) {
                        fetchAttempted.set(false);
                        notifyCallback(callback, "");
                        return;
                    }

                    if (!isEmpty(sanitizedGaid)) {
                        OAIDFactory factory = OaidSourceHelper.getFactory(context);
                        if (factory != null) {
                            factory.setGaid(sanitizedGaid);
                        }
                    }
                    notifyCallback(callback, sanitizedGaid);
                }

                // On error the flag stays set, so later fetches return only what getCached()
                // holds.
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
            notifyCallback(callback, "");
        }
    }

    @Override
    public String getCached() {
        if (!OaidHelper.getInstance().isGaidCollectionAllowed()) {
            return "";
        }
        String gaid = OAIDFactory.gaid;
        return gaid != null ? gaid : "";
    }

    private void notifyCallback(OaidFetchCallback callback, String value) {
        if (callback != null) {
            callback.onComplete(value);
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
