package com.tapsdk.tapad.oaid;

import android.util.Log;

/**
 * Debug log of the OAID providers. Off by default; `adb shell setprop log.tag.OAID DEBUG` turns it
 * on.
 */
public final class OAIDLog {
    private static final String TAG = "OAID";

    private OAIDLog() {
    }

    public static void print(Object msg) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.valueOf(msg));
        }
    }
}
