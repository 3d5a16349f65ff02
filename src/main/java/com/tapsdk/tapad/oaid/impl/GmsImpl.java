package com.tapsdk.tapad.oaid.impl;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Google Play services: the advertising id service, getId().
 */
public class GmsImpl extends VendorOAID {
    private static final String DESCRIPTOR =
            "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public GmsImpl(Context context) {
        super(context, "GMS");
    }

    private static Intent service() {
        return new Intent("com.google.android.gms.ads.identifier.service.START")
                .setPackage("com.google.android.gms");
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
