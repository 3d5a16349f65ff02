package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;

import com.tapsdk.tapad.internal.oaid.OAIDErrorReporterImpl;
import com.tapsdk.tapad.oaid.impl.OAIDFactory;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shared helper for obtaining the OAIDFactory in OaidSource implementations.
 */
final class OaidSourceHelper {
    private static final String TAG = "OaidSourceHelper";

    /**
     * Volatile so that a factory published by one thread is visible to the others.
     */
    private static volatile OAIDFactory cachedFactory;
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    private OaidSourceHelper() {
    }

    /**
     * Returns the factory for OAID source operations.
     * If the factory is already initialized, returns it immediately.
     *
     * @param context context whose application context is used on first initialization
     * @return factory instance, or null if not available
     */
    public static OAIDFactory getFactory(Context context) {
        if (context == null) {
            // A null context cannot initialise anything, so this returns whatever exists, possibly
            // null.
            return cachedFactory;
        }

        OAIDFactory factory = cachedFactory;
        if (factory != null) {
            return factory;
        }

        // Only one thread initialises. Others racing with it get cachedFactory, which may still be
        // null until the winner finishes.
        if (initialized.compareAndSet(false, true)) {
            Context appContext = context.getApplicationContext();
            if (appContext != null) {
                try {
                    cachedFactory = OAIDFactory.createCacheOnly(appContext, new OAIDErrorReporterImpl());
                } catch (Exception e) {
                    // Retries without the error reporter. If this also throws, the exception
                    // propagates and the flag stays set, so no further attempt is made.
                    cachedFactory = OAIDFactory.createCacheOnly(appContext, null);
                }
            } else {
                // The flag is reset so that a later call with a usable context can try again.
                initialized.set(false);
            }
        }
        return cachedFactory;
    }
}
