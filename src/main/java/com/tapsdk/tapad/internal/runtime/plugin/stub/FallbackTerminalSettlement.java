/*
 * Wraps a native settle call so it never throws: null or empty input, or any Throwable from the
 * native call, yields FAILED, otherwise the native result passes through unchanged.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

final class FallbackTerminalSettlement {

    static final int CLOSED = 1;
    static final int FAILED = 2;
    static final int DESTROYED = 3;

    private FallbackTerminalSettlement() {
    }

    public static int settle(byte[] input, int origin) {
        if (input == null || input.length == 0) {
            return FAILED;
        }
        try {
            return nativeSettle(input, origin);
        } catch (Throwable ignored) {
            return FAILED;
        }
    }

    private static native int nativeSettle(byte[] payload, int origin);
}
