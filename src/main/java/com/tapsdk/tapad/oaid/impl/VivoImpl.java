package com.tapsdk.tapad.oaid.impl;

import android.content.Context;

/**
 * vivo: the identifier provider of the VMS app.
 */
class VivoImpl extends ProviderOAID {
    private static final String AUTHORITY = "com.vivo.vms.IdProvider";

    VivoImpl(Context context) {
        super(context, "vivo", AUTHORITY, "/IdentifierId/OAID", null);
    }
}
