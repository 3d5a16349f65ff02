/*
 * Hands BoundServiceOAID the Lenovo settings: an explicit Intent naming the service component, the
 * interface descriptor and the first transaction code.
 */
package com.tapsdk.tapad.oaid.impl;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Lenovo and Motorola: the ZUI device id service, getOAID().
 */
class LenovoImpl extends BoundServiceOAID {
    private static final String DESCRIPTOR = "com.zui.deviceidservice.IDeviceidInterface";

    LenovoImpl(Context context) {
        // An explicit package and class name resolve to one component without an action.
        super(context, "Lenovo", new Intent().setClassName("com.zui.deviceidservice",
                        "com.zui.deviceidservice.DeviceidService"),
                DESCRIPTOR, IBinder.FIRST_CALL_TRANSACTION);
    }
}
