package com.tapsdk.tapad.oaid.impl;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Lenovo and Motorola: the ZUI device id service, getOAID().
 */
class LenovoImpl extends VendorOAID {
    private static final String DESCRIPTOR = "com.zui.deviceidservice.IDeviceidInterface";

    LenovoImpl(Context context) {
        super(context, "Lenovo");
    }

    private static Intent service() {
        return new Intent().setClassName("com.zui.deviceidservice",
                "com.zui.deviceidservice.DeviceidService");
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
