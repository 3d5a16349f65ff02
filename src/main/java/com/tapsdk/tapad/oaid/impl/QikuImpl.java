package com.tapsdk.tapad.oaid.impl;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * 360 OS: the Qiku id service, getOAID() (after isSupported() and getUDID()).
 */
class QikuImpl extends BoundServiceOAID {
    private static final String DESCRIPTOR = "com.qiku.id.IOAIDInterface";

    QikuImpl(Context context) {
        super(context, "Qiku", new Intent("qiku.service.action.id").setPackage("com.qiku.id"),
                DESCRIPTOR, IBinder.FIRST_CALL_TRANSACTION + 2);
    }
}
