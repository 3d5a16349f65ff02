/*
 * Connects the ASUS supplementary-id service to BoundServiceOAID. The explicit component means
 * only that one service can resolve, and no string arguments are passed.
 */
package com.tapsdk.tapad.oaid.impl;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * ASUS: the supplementary device id service, getOAID() (after isSupport() and getUDID()).
 */
class AsusImpl extends BoundServiceOAID {
    private static final String DESCRIPTOR = "com.asus.msa.SupplementaryDID.IDidAidlInterface";

    AsusImpl(Context context) {
        // Transaction code FIRST_CALL_TRANSACTION + 2 picks the third method of the interface.
        super(context, "ASUS", new Intent("com.asus.msa.action.ACCESS_DID").setClassName(
                        "com.asus.msa.SupplementaryDID",
                        "com.asus.msa.SupplementaryDID.SupplementaryDIDService"),
                DESCRIPTOR, IBinder.FIRST_CALL_TRANSACTION + 2);
    }
}
