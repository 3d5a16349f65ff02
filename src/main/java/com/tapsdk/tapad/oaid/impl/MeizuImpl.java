package com.tapsdk.tapad.oaid.impl;

import android.content.Context;

/**
 * Meizu: the Flyme open id provider, asked for "oaid".
 */
class MeizuImpl extends ProviderOAID {
    private static final String AUTHORITY = "com.meizu.flyme.openidsdk";

    MeizuImpl(Context context) {
        super(context, "Meizu", AUTHORITY, "/", new String[]{"oaid"});
    }
}
