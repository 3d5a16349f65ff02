package com.tapsdk.tapad.log;

/**
 * Holds the SDK log level; TapAdSdk.init sets DEBUG for a debug config and INFO otherwise.
 */
public final class TapADLogger {

    public enum Level {
        DEBUG,
        INFO
    }

    private static volatile Level level = Level.INFO;

    private TapADLogger() {
    }

    public static void setLevel(Level level) {
        TapADLogger.level = level;
    }
}
