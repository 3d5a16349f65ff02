package com.tapsdk.tapad.oaid.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;

import com.tapsdk.tapad.oaid.IGetter;
import com.tapsdk.tapad.oaid.IOAID;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Shared part of the vendor providers. supported() only checks with PackageManager that the
 * vendor's component resolves on the device; doGet() runs {@link #query()} on a worker thread and
 * answers the getter once.
 */
abstract class VendorOAID implements IOAID {
    static final long TIMEOUT_SECONDS = 5;

    final Context context;
    private final String name;

    VendorOAID(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    /**
     * Reads the identifier from the vendor. Runs on a worker thread, so it may block.
     */
    abstract String query() throws Exception;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void doGet(IGetter getter) {
        new Thread(() -> {
            String oaid;
            try {
                oaid = query();
            } catch (Exception e) {
                getter.onOAIDGetError(e);
                return;
            }
            // Outside the try, so an exception thrown by the getter is not answered a second time.
            getter.onOAIDGetComplete(oaid);
        }, "OAID-" + name).start();
    }

    PackageManager packageManager() throws Exception {
        if (context == null) throw new Exception("context is null");
        return context.getPackageManager();
    }

    void requireService(Intent intent) throws Exception {
        if (packageManager().resolveService(intent, 0) == null) {
            throw new Exception("service not found: " + intent);
        }
    }

    void requireProvider(String authority) throws Exception {
        if (packageManager().resolveContentProvider(authority, 0) == null) {
            throw new Exception("provider not found: " + authority);
        }
    }

    /**
     * Reads the "value" column of the first row the vendor's provider returns.
     */
    String queryValue(Uri uri, String[] selectionArgs) throws Exception {
        try (Cursor cursor = context.getContentResolver()
                .query(uri, null, null, selectionArgs, null)) {
            if (cursor == null || !cursor.moveToFirst()) throw new Exception("no row from " + uri);
            return cursor.getString(cursor.getColumnIndexOrThrow("value"));
        }
    }

    interface BinderCall {
        String call(IBinder binder) throws Exception;
    }

    /**
     * Binds the vendor's service, runs one call on its binder and unbinds.
     */
    String bindAndCall(Intent intent, BinderCall call) throws Exception {
        BlockingQueue<IBinder> connected = new LinkedBlockingQueue<>();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName component, IBinder service) {
                connected.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName component) {
            }
        };
        try {
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                throw new Exception("cannot bind " + intent);
            }
            IBinder binder = connected.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (binder == null) throw new Exception("no connection to " + intent);
            return call.call(binder);
        } finally {
            try {
                context.unbindService(connection);
            } catch (Exception ignored) {
                // never bound
            }
        }
    }

    /**
     * Binds the service and makes one AIDL call that takes string arguments and returns a string.
     */
    String callService(Intent intent, String descriptor, int code, String... args)
            throws Exception {
        return bindAndCall(intent, binder -> {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(descriptor);
                for (String arg : args) {
                    data.writeString(arg);
                }
                binder.transact(code, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        });
    }
}
