package com.tapsdk.tapad.oaid.impl;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Huawei: the open device identifier service of HMS Core, getOaid().
 */
class HuaweiImpl extends VendorOAID {
    private static final String DESCRIPTOR =
            "com.uodis.opendevice.aidl.OpenDeviceIdentifierService";

    HuaweiImpl(Context context) {
        super(context, "Huawei");
    }

    private static Intent service() {
        return new Intent("com.uodis.opendevice.OPENIDS_SERVICE").setPackage("com.huawei.hwid");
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
