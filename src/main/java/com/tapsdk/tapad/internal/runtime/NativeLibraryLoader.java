package com.tapsdk.tapad.internal.runtime;

/**
 * Loads the engine's native library.
 */
public final class NativeLibraryLoader {

    private NativeLibraryLoader() {
    }

    /**
     * Loads libdirichlet.so; throws UnsatisfiedLinkError when it cannot be loaded.
     */
    public static void load() {
        System.loadLibrary("dirichlet");
    }
}
