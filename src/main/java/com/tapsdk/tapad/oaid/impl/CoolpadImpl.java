/*
 * Coolpad provider on top of BoundServiceOAID. The call goes to an explicit component and carries
 * the caller's package name as its one string argument.
 */
package com.tapsdk.tapad.oaid.impl;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Coolpad: the device id manager service, getOAID(packageName) (after getUDID(String)).
 */
class CoolpadImpl extends BoundServiceOAID {
    private static final String DESCRIPTOR = "com.coolpad.deviceidsupport.IDeviceIdManager";

    CoolpadImpl(Context context) {
        super(context, "Coolpad", new Intent().setClassName("com.coolpad.deviceidsupport",
                        "com.coolpad.deviceidsupport.DeviceIdService"),
                DESCRIPTOR, IBinder.FIRST_CALL_TRANSACTION + 1);
    }

    @Override
    String[] args() {
        // Built again on each query from the context's package name, so it does not depend on
        // values set at construction.
        return new String[]{context.getPackageName()};
    }
}
