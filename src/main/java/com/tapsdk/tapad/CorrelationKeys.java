package com.tapsdk.tapad;

/**
 * Key and name builders. Every method is exactly a + b, because the same keys are also written
 * with plain + (e.g. BundleRegistry writes id + suffix and reads it back through key).
 */
public final class CorrelationKeys {

    private CorrelationKeys() {
    }

    public static String key(String a, String b) {
        return a + b;
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String join(String a, String b) {
        return a + b;
    }

    public static String buildKey(String a, String b) {
        return a + b;
    }

    public static String appendSeparator(String a, String b) {
        return a + b;
    }
}
