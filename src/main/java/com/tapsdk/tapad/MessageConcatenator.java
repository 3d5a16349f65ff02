package com.tapsdk.tapad;

public final class MessageConcatenator {

    private MessageConcatenator() {
    }

    /**
     * Exactly a + b: results are also used as stored values and cache keys built elsewhere with +.
     */
    public static String concat(String a, String b) {
        return a + b;
    }
}
