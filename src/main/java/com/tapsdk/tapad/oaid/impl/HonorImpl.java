/*
 * Honor provider where the answer comes back asynchronously. query binds the service, passes a
 * local callback binder, and then waits on a queue that the callback fills.
 */
package com.tapsdk.tapad.oaid.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Honor: the Honor id service. getOAID(callback) answers through a callback binder whose
 * handleResult(retCode, bundle) carries the OAID under "oa_id_flag" when retCode is 0.
 */
class HonorImpl extends VendorOAID {
    private static final String DESCRIPTOR = "com.hihonor.cloudservice.oaid.IOAIDService";
    private static final String CALLBACK_DESCRIPTOR = "com.hihonor.cloudservice.oaid.IOAIDCallBack";
    private static final int GET_OAID = IBinder.FIRST_CALL_TRANSACTION + 1;
    /**
     * It shares GET_OAID's value, but it is a code on the callback interface, not on the service.
     */
    private static final int HANDLE_RESULT = IBinder.FIRST_CALL_TRANSACTION + 1;

    HonorImpl(Context context) {
        super(context, "Honor");
    }

    private static Intent service() {
        return new Intent("com.hihonor.id.HnOaIdService").setPackage("com.hihonor.id");
    }

    @Override
    public void supported() throws Exception {
        requireService(service());
    }

    @Override
    String query() throws Exception {
        BlockingQueue<Bundle> results = new LinkedBlockingQueue<>();
        Binder callback = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                if (code != HANDLE_RESULT) return false;
                // enforceInterface throws when the caller's interface token does not match
                // CALLBACK_DESCRIPTOR.
                data.enforceInterface(CALLBACK_DESCRIPTOR);
                int retCode = data.readInt();
                Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                // A failed retCode or missing bundle still queues an empty Bundle. getString then
                // returns null, so the waiting query gets no OAID instead of waiting out the
                // timeout.
                results.offer(retCode == 0 && bundle != null ? bundle : new Bundle());
                if (reply != null) reply.writeNoException();
                return true;
            }
        };
        return bindAndCall(service(), binder -> {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeStrongBinder(callback);
                binder.transact(GET_OAID, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
            // The queue works whether the callback arrives before or after transact returns. If
            // nothing arrives within TIMEOUT_SECONDS, the method throws.
            Bundle result = results.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (result == null) throw new Exception("no answer from " + getName());
            return result.getString("oa_id_flag");
        });
    }
}
