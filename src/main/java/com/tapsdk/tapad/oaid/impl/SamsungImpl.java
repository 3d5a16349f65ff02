package com.tapsdk.tapad.oaid.impl;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Samsung: the device id service, getOAID().
 */
class SamsungImpl extends VendorOAID {
    private static final String DESCRIPTOR = "com.samsung.android.deviceidservice.IDeviceIdService";

    SamsungImpl(Context context) {
        super(context, "Samsung");
    }

    private static Intent service() {
        return new Intent().setClassName("com.samsung.android.deviceidservice",
                "com.samsung.android.deviceidservice.DeviceIdService");
    }

    @Override
    public void supported() throws Exception {
        requireService(service());
    }

    @Override
    String query() throws Exception {
        return callService(service(), DESCRIPTOR, IBinder.FIRST_CALL_TRANSACTION);
    }
}
