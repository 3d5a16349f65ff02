/*
 * Debug toast entry point: show takes a context and message but returns without displaying
 * anything; makeToast shows a short Android Toast.
 */
package com.tapsdk.tapad.internal;

import android.content.Context;
import android.widget.Toast;

public final class RewardRuntimeDebugToast {

    private RewardRuntimeDebugToast() {
    }

    public static void show(Context context, String message) {
        // Debug toasts are disabled.
        return;
    }

    private static void makeToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

}
