/*
 * Reads the nubia OAID through a provider call rather than a query: supported() fails unless the
 * authority resolves, and query() calls getOAID on the identity URI and unpacks the returned
 * Bundle.
 */
package com.tapsdk.tapad.oaid.impl;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * nubia: the identity provider's call("getOAID"), which answers code 0 with "id", or a "message".
 */
class NubiaImpl extends VendorOAID {
    private static final String AUTHORITY = "cn.nubia.identity";

    NubiaImpl(Context context) {
        super(context, "nubia");
    }

    @Override
    public void supported() throws Exception {
        requireProvider(AUTHORITY);
    }

    @Override
    String query() throws Exception {
        Bundle result = context.getContentResolver()
                .call(Uri.parse("content://" + AUTHORITY + "/identity"), "getOAID", null, null);
        if (result == null) throw new Exception("no answer from " + AUTHORITY);
        // A missing code reads as -1, so an absent code fails like any non-zero one, and the
        // message may then be null.
        if (result.getInt("code", -1) != 0) throw new Exception(result.getString("message"));
        return result.getString("id");
    }
}
