package com.tapsdk.tapad.oaid.impl;

import android.content.Context;
import android.net.Uri;

/**
 * A vendor whose OAID is one query on its content provider. supported() checks that the provider
 * resolves; query() reads the "value" column at content://authority + path.
 */
class ProviderOAID extends VendorOAID {
    private final String authority;
    private final String path;
    private final String[] selectionArgs;

    ProviderOAID(Context context, String name, String authority, String path,
            String[] selectionArgs) {
        super(context, name);
        this.authority = authority;
        this.path = path;
        this.selectionArgs = selectionArgs;
    }

    @Override
    public void supported() throws Exception {
        requireProvider(authority);
    }

    @Override
    String query() throws Exception {
        return queryValue(Uri.parse("content://" + authority + path), selectionArgs);
    }
}
