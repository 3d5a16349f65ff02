package com.tapsdk.tapad.oaid.impl;

import android.content.Context;
import android.content.Intent;

/**
 * OPPO and OnePlus without the HeyTap service: the same call on ColorOS's standard id service.
 */
class OppoExtImpl extends OppoImpl {

    OppoExtImpl(Context context) {
        super(context, "OPPO Ext", new Intent("action.com.oplus.stdid.ID_SERVICE")
                        .setClassName("com.coloros.mcs", "com.oplus.stdid.IdentifyService"),
                "com.oplus.stdid.IStdID");
    }
}
