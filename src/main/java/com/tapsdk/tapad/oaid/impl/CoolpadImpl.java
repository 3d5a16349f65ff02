package com.tapsdk.tapad.oaid.impl;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Coolpad: the device id manager service, getOAID(packageName) (after getUDID(String)).
 */
class CoolpadImpl extends VendorOAID {
    private static final String DESCRIPTOR = "com.coolpad.deviceidsupport.IDeviceIdManager";

    CoolpadImpl(Context context) {
        super(context, "Coolpad");
    }

    private static Intent service() {
        return new Intent().setClassName("com.coolpad.deviceidsupport",
                "com.coolpad.deviceidsupport.DeviceIdService");
    }

    @Override
    public void supported() throws Exception {
        requireService(service());
    }

    @Override
    String query() throws Exception {
        return callService(service(), DESCRIPTOR, IBinder.FIRST_CALL_TRANSACTION + 1,
                context.getPackageName());
    }
}
