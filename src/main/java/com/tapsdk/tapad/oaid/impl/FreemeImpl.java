package com.tapsdk.tapad.oaid.impl;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Freeme OS: the ids supplier service, getOAID() (after isSupported() and getUDID(String)).
 */
class FreemeImpl extends BoundServiceOAID {
    private static final String DESCRIPTOR = "com.android.creator.IdsSupplier";

    FreemeImpl(Context context) {
        super(context, "Freeme",
                new Intent("android.service.action.msa").setPackage("com.android.creator"),
                DESCRIPTOR, IBinder.FIRST_CALL_TRANSACTION + 2);
    }
}
