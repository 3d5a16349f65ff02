/*
 * Installs one process-wide default uncaught-exception handler that wraps whatever handler was set
 * before. The wrapper passes every uncaught throwable except OutOfMemoryError to a recorder, then
 * always calls the previous handler, even when recording fails. A per-thread flag makes a nested
 * call on the same thread return at once.
 */
package com.tapsdk.tapad.internal.observability;

final class AndroidFatalCrashHook {
    private static final String TAG = "AndroidFatalCrashHook";
    private static final Object INSTALL_LOCK = new Object();
    /**
     * Set while a thread is inside the wrapper and removed in the finally block, so later crashes
     * on that thread are handled again.
     */
    private static final ThreadLocal<Boolean> HANDLING_EXCEPTION = new ThreadLocal<>();
    private static volatile boolean installed;

    private AndroidFatalCrashHook() {
    }

    public static Thread.UncaughtExceptionHandler createUncaughtHandler(
            Thread.UncaughtExceptionHandler previousHandler,
            ThrowableRecorder recorder
    ) {
        return (thread, throwable) -> {
            // The default handler can terminate the process. Never reenter our
            // recorder or allow our hook to break the host app's shutdown path.
            if (Boolean.TRUE.equals(HANDLING_EXCEPTION.get())) {
                return;
            }
            HANDLING_EXCEPTION.set(Boolean.TRUE);
            try {
                recordOutOfMemoryFree(recorder, throwable);
            } catch (Throwable recordError) {
                // Recording failures must not block the previous handler.
            } finally {
                try {
                    // With no earlier handler, nothing runs after recording.
                    if (previousHandler != null) {
                        previousHandler.uncaughtException(thread, throwable);
                    }
                } finally {
                    HANDLING_EXCEPTION.remove();
                }
            }
        };
    }

    /**
     * Only the first non-null recorder is installed; the lock together with installed makes later
     * calls no-ops, even when they pass a different recorder.
     */
    public static void install(ThrowableRecorder recorder) {
        if (recorder == null) {
            return;
        }
        synchronized (INSTALL_LOCK) {
            if (installed) {
                return;
            }
            Thread.UncaughtExceptionHandler previousHandler =
                    Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(
                    createUncaughtHandler(previousHandler, recorder)
            );
            installed = true;
        }
    }

    private static void recordOutOfMemoryFree(
            ThrowableRecorder recorder,
            Throwable throwable
    ) {
        // OutOfMemoryError is not recorded, but it still reaches the previous handler.
        if (!(throwable instanceof OutOfMemoryError) && recorder != null) {
            recorder.record(throwable);
        }
    }

    public interface ThrowableRecorder {
        void record(Throwable throwable);
    }
}
