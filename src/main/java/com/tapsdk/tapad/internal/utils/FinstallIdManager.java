/*
 * Creates a random UUID the first time one is needed and stores it, with a first-install
 * timestamp, in a private SharedPreferences file. Both values are served from volatile caches
 * behind a process-wide singleton. Both getters share one lock and follow the same pattern: a
 * lock-free check, then a recheck under the lock. getFirstInstallTime calls getFinstallId to
 * create the record when no time is stored. Failures fall back to an unstored UUID or zero.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

/**
 * TapAD first install ID manager.
 * Identifies the first installation via a random UUID persisted in SharedPreferences.
 */
public class FinstallIdManager {

    private static final String PREFS_NAME = "tapad_device_info";
    private static final String KEY_FIRST_INSTALL_ID = "fInstallId";
    private static final String KEY_FIRST_INSTALL_TIME = "fInstall";

    private static volatile FinstallIdManager instance;

    private final Context appContext;
    private final Object lock = new Object();

    private volatile String cachedFinstallId;
    private volatile Long cachedFinstallTime;

    private FinstallIdManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static FinstallIdManager getInstance(Context context) {
        if (instance == null) {
            synchronized (FinstallIdManager.class) {
                if (instance == null) {
                    instance = new FinstallIdManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns the first-launch UUID; persists and reuses a new random UUID on the first call.
     *
     * @return 第一次启动的uuid
     */
    public String getFinstallId() {
        // 快速路径：volatile 读命中缓存时无需加锁
        if (cachedFinstallId != null) {
            return cachedFinstallId;
        }
        synchronized (lock) {
            if (cachedFinstallId != null) {
                return cachedFinstallId;
            }
            Context ctx = appContext;
            if (ctx == null) {
                // 无 Context：返回临时 UUID，不持久化也不缓存
                return UUID.randomUUID().toString();
            }
            try {
                SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                String uuid = sp.getString(KEY_FIRST_INSTALL_ID, null);
                if (TextUtils.isEmpty(uuid)) {
                    uuid = UUID.randomUUID().toString();
                    // An existing time is kept, so generating a new ID does not reset the install
                    // time.
                    long installTime = sp.getLong(KEY_FIRST_INSTALL_TIME, 0L);
                    if (installTime == 0L) {
                        installTime = System.currentTimeMillis();
                    }
                    sp.edit()
                            .putString(KEY_FIRST_INSTALL_ID, uuid)
                            .putLong(KEY_FIRST_INSTALL_TIME, installTime)
                            .apply();
                    // The time is cached only on this path. When an ID already existed,
                    // getFirstInstallTime loads the time on demand.
                    cachedFinstallTime = installTime;
                }
                // Only a stored or freshly saved ID is cached. The UUIDs returned on the
                // no-Context and failure paths are not, so each such call returns a different
                // value.
                cachedFinstallId = uuid;
                return uuid;
            } catch (Throwable e) {
                // SharedPreferences 读写失败时降级为临时 UUID
                return UUID.randomUUID().toString();
            }
        }
    }

    /**
     * Returns the first installation time (ms timestamp) of the app.
     *
     * @return 安装时间戳；无 Context 或读取失败时返回 0
     */
    public long getFirstInstallTime() {
        // 快速路径：volatile 读命中已缓存的 Long
        if (cachedFinstallTime != null) {
            return cachedFinstallTime;
        }
        synchronized (lock) {
            if (cachedFinstallTime != null) {
                return cachedFinstallTime;
            }
            Context ctx = appContext;
            if (ctx == null) {
                return 0L;
            }
            try {
                SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                long installTime = sp.getLong(KEY_FIRST_INSTALL_TIME, 0L);
                if (installTime == 0L) {
                    // 触发首次生成。
                    getFinstallId();
                    // If an ID already existed, getFinstallId writes no time. This default then
                    // yields the current time without storing it, though it is still cached for
                    // this process.
                    installTime = sp.getLong(KEY_FIRST_INSTALL_TIME, System.currentTimeMillis());
                }
                cachedFinstallTime = installTime;
                return installTime;
            } catch (Throwable e) {
                return 0L;
            }
        }
    }

    /**
     * Clears the in-memory cache.
     */
    public void clearCache() {
        synchronized (lock) {
            cachedFinstallId = null;
            cachedFinstallTime = null;
        }
    }
}
