/*
 * Hands BoundServiceOAID the Samsung settings: an explicit Intent naming the service component by
 * package and class, its interface descriptor and the first transaction code.
 */
package com.tapsdk.tapad.oaid.impl;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Samsung: the device id service, getOAID().
 */
class SamsungImpl extends BoundServiceOAID {
    private static final String DESCRIPTOR = "com.samsung.android.deviceidservice.IDeviceIdService";

    SamsungImpl(Context context) {
        super(context, "Samsung", new Intent().setClassName("com.samsung.android.deviceidservice",
                        "com.samsung.android.deviceidservice.DeviceIdService"),
                DESCRIPTOR, IBinder.FIRST_CALL_TRANSACTION);
    }
}
