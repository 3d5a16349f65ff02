package com.tapsdk.tapad.oaid.impl;

import android.content.Context;
import android.net.Uri;

/**
 * Meizu: the Flyme open id provider, asked for "oaid".
 */
class MeizuImpl extends VendorOAID {
    private static final String AUTHORITY = "com.meizu.flyme.openidsdk";

    MeizuImpl(Context context) {
        super(context, "Meizu");
    }

    @Override
    public void supported() throws Exception {
        requireProvider(AUTHORITY);
    }

    @Override
    String query() throws Exception {
        return queryValue(Uri.parse("content://" + AUTHORITY + "/"), new String[]{"oaid"});
    }
}
