package com.tapsdk.tapad.internal.runtime;

/**
 * Loads the engine's native library once per process.
 */
public final class NativeLibraryLoader {

    /**
     * libdirichlet.so: every native method of the runtime, its modules and telemetry lives in it.
     */
    private static final String LIBRARY_NAME = "dirichlet";

    private static boolean sAttempted;
    private static UnsatisfiedLinkError sFailure;

    private NativeLibraryLoader() {
    }

    /**
     * The first call loads the library; later calls repeat its outcome. A failed load throws the
     * same UnsatisfiedLinkError to every caller, so a caller can tell that the natives are
     * unusable.
     */
    public static synchronized void load() {
        if (!sAttempted) {
            sAttempted = true;
            try {
                System.loadLibrary(LIBRARY_NAME);
            } catch (UnsatisfiedLinkError error) {
                sFailure = error;
            }
        }
        if (sFailure != null) {
            throw sFailure;
        }
    }
}
