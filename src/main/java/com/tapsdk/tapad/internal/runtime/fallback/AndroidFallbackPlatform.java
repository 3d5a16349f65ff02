package com.tapsdk.tapad.internal.runtime.fallback;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * The Android clock, main-thread dispatcher and main-thread scheduler that
 * FallbackPresentationController runs on. All three are stateless singletons.
 */
public final class AndroidFallbackPlatform {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static final FallbackPresentationController.Clock CLOCK =
            new FallbackPresentationController.Clock() {
                @Override
                public long currentTimeMillis() {
                    return System.currentTimeMillis();
                }

                @Override
                public long elapsedRealtimeMillis() {
                    return SystemClock.elapsedRealtime();
                }
            };

    /**
     * Always posts, even on the main thread: the controller relies on a post running after the
     * current batch. A refused post (the looper is quitting) throws, and the controller drops it.
     */
    private static final FallbackPresentationController.MainDispatcher DISPATCHER = callback -> {
        if (!MAIN.post(callback)) {
            throw new IllegalStateException("main looper refused the fallback callback");
        }
    };

    /** Never returns null; a refused post throws, which the controller turns into a failure. */
    private static final FallbackPresentationController.Scheduler SCHEDULER = (callback, delayMs) -> {
        if (!MAIN.postDelayed(callback, delayMs)) {
            throw new IllegalStateException("main looper refused the fallback timer");
        }
        return () -> MAIN.removeCallbacks(callback);
    };

    private AndroidFallbackPlatform() {
    }

    public static FallbackPresentationController.Clock systemClock() {
        return CLOCK;
    }

    public static FallbackPresentationController.MainDispatcher mainDispatcher() {
        return DISPATCHER;
    }

    public static FallbackPresentationController.Scheduler mainScheduler() {
        return SCHEDULER;
    }
}
