package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Random id persisted once per install (sent as local_adn_id). It has its own key, so it differs
 * from the first-install id of FinstallIdManager.
 */
public enum GUIDHelper {
    INSTANCE;

    private static final String PREFS_NAME = "tapad_device_info";
    private static final String KEY_UID = "localAdnId";

    private volatile String uid;

    /**
     * Cheap after the first successful call, which reads the stored id or stores a new one.
     */
    public void init(Context context) {
        if (uid != null || context == null) {
            return;
        }
        synchronized (this) {
            if (uid != null) {
                return;
            }
            try {
                SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                String value = sp.getString(KEY_UID, null);
                if (TextUtils.isEmpty(value)) {
                    value = UUID.randomUUID().toString();
                    sp.edit().putString(KEY_UID, value).apply();
                }
                uid = value;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Null until init has succeeded.
     */
    public String getUID() {
        return uid;
    }
}
