/*
 * Hands BoundServiceOAID the Huawei settings: an action Intent limited to one package, the
 * interface descriptor and the first transaction code.
 */
package com.tapsdk.tapad.oaid.impl;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Huawei: the open device identifier service of HMS Core, getOaid().
 */
class HuaweiImpl extends BoundServiceOAID {
    private static final String DESCRIPTOR =
            "com.uodis.opendevice.aidl.OpenDeviceIdentifierService";

    HuaweiImpl(Context context) {
        // setPackage keeps the action from matching other apps' services.
        super(context, "Huawei",
                new Intent("com.uodis.opendevice.OPENIDS_SERVICE").setPackage("com.huawei.hwid"),
                DESCRIPTOR, IBinder.FIRST_CALL_TRANSACTION);
    }
}
