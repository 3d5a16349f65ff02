/*
 * Builds the OPPO identifier request for BoundServiceOAID: the one-argument constructor fills in
 * the HeyTap service, the four-argument one lets a subclass swap the service and descriptor, and
 * args() supplies the three strings for the call.
 */
package com.tapsdk.tapad.oaid.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IBinder;

import java.security.MessageDigest;

/**
 * OPPO, OnePlus and realme: the HeyTap open id service, getSerID(packageName, signature, "OUID"),
 * where signature is the SHA-1 of the app's signing certificate in lower-case hex.
 */
class OppoImpl extends BoundServiceOAID {

    OppoImpl(Context context) {
        this(context, "OPPO", new Intent("action.com.heytap.openid.OPEN_ID_SERVICE")
                        .setClassName("com.heytap.openid", "com.heytap.openid.IdentifyService"),
                "com.heytap.openid.IOpenID");
    }

    /**
     * OppoExtImpl uses this constructor to keep this class's args() while aiming at another
     * service.
     */
    OppoImpl(Context context, String name, Intent service, String descriptor) {
        super(context, name, service, descriptor, IBinder.FIRST_CALL_TRANSACTION);
    }

    @Override
    String[] args() throws Exception {
        String packageName = context.getPackageName();
        Signature[] signatures = context.getPackageManager()
                .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
        // Only the first signing certificate is hashed; an app with none would make signatures[0]
        // throw.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
        StringBuilder sign = new StringBuilder();
        for (byte b : digest) {
            // Each byte becomes two lower-case hex digits, so the 20-byte SHA-1 gives 40
            // characters and a byte 0x0A becomes "0a".
            sign.append(String.format("%02x", b));
        }
        return new String[]{packageName, sign.toString(), "OUID"};
    }
}
