/*
 * Records the lifecycle of one ad load attempt in a single atomic state, so racing threads agree
 * on whether the load was dispatched and on which of them reports a failure. Dispatch can succeed
 * only from the preparing state, and the first markFailed call fixes whether the failure came
 * before or after dispatch.
 */
package com.tapsdk.tapad.internal;

import java.util.concurrent.atomic.AtomicInteger;

final class WasmAdnLoadAttempt {
    public enum FailureTiming {
        BEFORE_AD_LOAD,
        AFTER_AD_LOAD,
        ALREADY_FAILED
    }

    private static final int PREPARING = 0;
    private static final int AD_LOAD_DISPATCHED = 1;
    private static final int FAILED_BEFORE_AD_LOAD = 2;
    private static final int FAILED_AFTER_AD_LOAD = 3;

    private final AtomicInteger mState = new AtomicInteger(PREPARING);

    /**
     * Returns true for only one caller, and false once the attempt has already failed.
     */
    public boolean tryMarkAdLoadDispatched() {
        return mState.compareAndSet(PREPARING, AD_LOAD_DISPATCHED);
    }

    public FailureTiming markFailed() {
        // Retries the compare-and-set until this thread either records the failure or sees one
        // already recorded, so exactly one caller gets a timing other than ALREADY_FAILED.
        while (true) {
            int current = mState.get();
            if (current == FAILED_BEFORE_AD_LOAD || current == FAILED_AFTER_AD_LOAD) {
                return FailureTiming.ALREADY_FAILED;
            }
            // A failure while PREPARING counts as before the ad load; one after a successful
            // dispatch counts as after it.
            int failed = current == PREPARING ? FAILED_BEFORE_AD_LOAD : FAILED_AFTER_AD_LOAD;
            if (mState.compareAndSet(current, failed)) {
                return current == PREPARING
                        ? FailureTiming.BEFORE_AD_LOAD
                        : FailureTiming.AFTER_AD_LOAD;
            }
        }
    }
}
