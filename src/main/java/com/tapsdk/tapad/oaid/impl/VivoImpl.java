package com.tapsdk.tapad.oaid.impl;

import android.content.Context;
import android.net.Uri;

/**
 * vivo: the identifier provider of the VMS app.
 */
class VivoImpl extends VendorOAID {
    private static final String AUTHORITY = "com.vivo.vms.IdProvider";

    VivoImpl(Context context) {
        super(context, "vivo");
    }

    @Override
    public void supported() throws Exception {
        requireProvider(AUTHORITY);
    }

    @Override
    String query() throws Exception {
        return queryValue(Uri.parse("content://" + AUTHORITY + "/IdentifierId/OAID"), null);
    }
}
