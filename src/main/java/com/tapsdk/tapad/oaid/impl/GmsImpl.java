/*
 * Google Play services advertising id through BoundServiceOAID. The intent is limited to the Play
 * services package and calls the first transaction with no arguments, so supported() fails where
 * that service is absent.
 */
package com.tapsdk.tapad.oaid.impl;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Google Play services: the advertising id service, getId().
 */
public class GmsImpl extends BoundServiceOAID {
    private static final String DESCRIPTOR =
            "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public GmsImpl(Context context) {
        super(context, "GMS", new Intent("com.google.android.gms.ads.identifier.service.START")
                        .setPackage("com.google.android.gms"),
                DESCRIPTOR, IBinder.FIRST_CALL_TRANSACTION);
    }
}
