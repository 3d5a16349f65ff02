/*
 * Coosea provider that calls two methods on the system KeyguardManager by reflection. Support
 * needs isSupported to return Boolean true, and the OAID is whatever obtainOaid returns.
 */
package com.tapsdk.tapad.oaid.impl;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Coosea: KeyguardManager's isSupported() and obtainOaid(), added by the ROM.
 */
class CooseaImpl extends VendorOAID {

    CooseaImpl(Context context) {
        super(context, "Coosea");
    }

    @Override
    public void supported() throws Exception {
        // A null or non-Boolean result counts as unsupported, the same as false.
        if (!Boolean.TRUE.equals(invoke("isSupported"))) {
            throw new Exception("KeyguardManager.isSupported() is not true");
        }
    }

    @Override
    String query() throws Exception {
        // A null result is passed on as a null OAID and is not treated as an error here.
        return (String) invoke("obtainOaid");
    }

    private Object invoke(String method) throws Exception {
        if (context == null) throw new Exception("context is null");
        KeyguardManager keyguard =
                (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguard == null) throw new Exception("no KeyguardManager");
        // On a ROM without the method, getMethod throws NoSuchMethodException, which reaches the
        // caller.
        return KeyguardManager.class.getMethod(method).invoke(keyguard);
    }
}
