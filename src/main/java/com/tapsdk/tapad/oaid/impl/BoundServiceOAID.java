package com.tapsdk.tapad.oaid.impl;

import android.content.Context;
import android.content.Intent;

/**
 * A vendor whose OAID is one AIDL call on a bound service. supported() checks that the service
 * resolves; query() binds it and makes the call with the vendor's descriptor, transaction code
 * and string arguments.
 */
class BoundServiceOAID extends VendorOAID {
    private final Intent service;
    private final String descriptor;
    private final int code;
    private final String[] args;

    BoundServiceOAID(Context context, String name, Intent service, String descriptor, int code,
            String... args) {
        super(context, name);
        this.service = service;
        this.descriptor = descriptor;
        this.code = code;
        this.args = args;
    }

    /**
     * The intent that query() binds: a new copy of the service intent on every call.
     */
    Intent bindIntent() {
        return new Intent(service);
    }

    /**
     * The string arguments of the call, read on the worker thread.
     */
    String[] args() throws Exception {
        return args;
    }

    @Override
    public void supported() throws Exception {
        requireService(service);
    }

    @Override
    String query() throws Exception {
        return callService(bindIntent(), descriptor, code, args());
    }
}
