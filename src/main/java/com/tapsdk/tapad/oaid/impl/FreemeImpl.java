package com.tapsdk.tapad.oaid.impl;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Freeme OS: the ids supplier service, getOAID() (after isSupported() and getUDID(String)).
 */
class FreemeImpl extends VendorOAID {
    private static final String DESCRIPTOR = "com.android.creator.IdsSupplier";

    FreemeImpl(Context context) {
        super(context, "Freeme");
    }

    private static Intent service() {
        return new Intent("android.service.action.msa").setPackage("com.android.creator");
    }

    @Override
    public void supported() throws Exception {
        requireService(service());
    }

    @Override
    String query() throws Exception {
        return callService(service(), DESCRIPTOR, IBinder.FIRST_CALL_TRANSACTION + 2);
    }
}
