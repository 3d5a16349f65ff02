package com.tapsdk.tapad.oaid.impl;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Mobile Security Alliance: the MSA id service, getOAID() (after isSupported() and
 * isDataArrived()). The service is told which package asks.
 */
public class MsaImpl extends BoundServiceOAID {
    private static final String DESCRIPTOR = "com.bun.lib.MsaIdInterface";

    public MsaImpl(Context context) {
        super(context, "MSA", new Intent("com.bun.msa.action.bindto.service")
                        .setClassName("com.mdid.msa", "com.mdid.msa.service.MsaIdService"),
                DESCRIPTOR, IBinder.FIRST_CALL_TRANSACTION + 2);
    }

    @Override
    Intent bindIntent() {
        return super.bindIntent().putExtra("com.bun.msa.param.pkgname", context.getPackageName());
    }
}
