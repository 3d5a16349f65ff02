/*
 * Reads the Xiaomi OAID by reflection on a framework class: supported() only checks that the class
 * loads, and query() creates an instance and invokes getOAID(Context) with the stored context.
 */
package com.tapsdk.tapad.oaid.impl;

import android.content.Context;

/**
 * Xiaomi: MIUI's framework class IdProviderImpl, getOAID(Context).
 */
class XiaomiImpl extends VendorOAID {
    private static final String PROVIDER_CLASS = "com.android.id.impl.IdProviderImpl";

    XiaomiImpl(Context context) {
        super(context, "Xiaomi");
    }

    @Override
    public void supported() throws Exception {
        if (context == null) throw new Exception("context is null");
        try {
            Class.forName(PROVIDER_CLASS);
        } catch (ClassNotFoundException e) {
            throw new Exception("class not found: " + PROVIDER_CLASS);
        }
    }

    @Override
    String query() throws Exception {
        // Any reflection failure, or an exception from getOAID wrapped by invoke, propagates to
        // doGet, which reports it through onOAIDGetError.
        Class<?> provider = Class.forName(PROVIDER_CLASS);
        return (String) provider.getMethod("getOAID", Context.class)
                .invoke(provider.newInstance(), context);
    }
}
