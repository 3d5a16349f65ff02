/*
 * Keeps one process-wide application context. init stores the first one it is given using
 * double-checked locking on a volatile field; later calls are ignored. get returns null before
 * init.
 */
package com.tapsdk.tapad.internal;

import android.content.Context;

public final class AppContextHolder {

    public static volatile Context appContext;

    private AppContextHolder() {
    }

    public static void init(Context context) {
        if (appContext == null) {
            synchronized (AppContextHolder.class) {
                if (appContext == null) {
                    appContext = context.getApplicationContext();
                }
            }
        }
    }

    public static Context get() {
        return appContext;
    }
}
