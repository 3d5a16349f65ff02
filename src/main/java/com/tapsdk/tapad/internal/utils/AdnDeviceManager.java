/*
 * Caches and persists three device identifiers (Android ID, ADN DID and EID) in one private
 * SharedPreferences file, behind a process-wide singleton. Each getter checks its volatile field
 * first without locking, then rechecks under the shared lock before reading storage. saveAndroidId
 * and saveEid update the cache only when the write reports success. EID is stored encrypted with a
 * key derived from the package name and tagged with a format marker. On read, an untagged value or
 * one from an older separate preferences file is migrated into that form. clearCache makes the
 * next getter call read storage again.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tapsdk.tapad.oaid.impl.OAIDCrypto;

/**
 * TapAD ADN 设备信息管理器
 * <p>
 * 负责 Android ID、ADN DID、EID 的缓存、持久化和读取。
 * 其中 EID 以 deriveKey(包名) 派生的密钥进行加密存储(EID_FORMAT_V1)，懒加载。
 * </p>
 */
public class AdnDeviceManager {
    private static final String TAG = "AdnDeviceManager";
    public static final String SP_NAME = "dirichlet_device_http_infos_cache";

    public static final String KEY_ADN_DID = "deviceInfo_adn_did";
    public static final String KEY_ANDROID_ID = "deviceInfo_android_id";
    public static final String KEY_EID = "deviceInfo_eid";

    /** EID 存储格式版本标记(KEY_EID_FORMAT)的 key。 */
    static final String KEY_EID_FORMAT = "deviceInfo_eid_format";

    /** EID_FORMAT_V1:KEY_EID 的值是派生密钥加密后的密文。 */
    static final int EID_FORMAT_V1 = 1;

    /** 旧版独立 SP 文件名。 */
    static final String LEGACY_EID_SP_NAME = "ionia_security";
    static final String LEGACY_EID_KEY = "eid";

    /**
     * Double-checked singleton. The volatile field makes the fully built instance visible to
     * threads that skip the synchronized block.
     */
    private static volatile AdnDeviceManager instance;
    private final Context appContext;
    private final Object lock = new Object();

    /**
     * Null means not loaded yet. An empty string is a loaded result and is served from cache until
     * clearCache.
     */
    private volatile String cachedAndroidId;
    private volatile String cachedEid;
    private volatile String cachedAdnDid;

    private AdnDeviceManager(Context context) {
        // Only the Context from the first getInstance call is kept. The null checks on appContext
        // elsewhere cover getApplicationContext returning null.
        this.appContext = context.getApplicationContext();
    }

    public static AdnDeviceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AdnDeviceManager.class) {
                if (instance == null) {
                    instance = new AdnDeviceManager(context);
                }
            }
        }
        return instance;
    }

    // ========== Android ID ==========

    public String getAndroidId() {
        if (cachedAndroidId != null) return cachedAndroidId;
        synchronized (lock) {
            if (cachedAndroidId != null) return cachedAndroidId;
            // An empty stored value is cached as "", so later calls return "" without rereading
            // until clearCache.
            cachedAndroidId = readString(KEY_ANDROID_ID);
            return cachedAndroidId;
        }
    }

    public void saveAndroidId(String androidId) {
        if (TextUtils.isEmpty(androidId)) return;
        synchronized (lock) {
            // The cache is set only when writeString reports success. With apply, that means the
            // edit was handed over, not that it reached disk.
            if (writeString(KEY_ANDROID_ID, androidId)) {
                cachedAndroidId = androidId;
            }
        }
    }

    // ========== ADN DID ==========

    public String getAdnDid() {
        if (cachedAdnDid != null) return cachedAdnDid;
        synchronized (lock) {
            if (cachedAdnDid != null) return cachedAdnDid;
            Context ctx = appContext;
            // Without a Context the empty result is returned but not cached, unlike a successful
            // read.
            if (ctx == null) return "";
            try {
                SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
                String value = sp.getString(KEY_ADN_DID, "");
                cachedAdnDid = value;
                return value;
            } catch (Throwable e) {
                return "";
            }
        }
    }

    public void saveAdnDid(String did) {
        if (TextUtils.isEmpty(did)) return;
        synchronized (lock) {
            Context ctx = appContext;
            if (ctx == null) return;
            try {
                ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putString(KEY_ADN_DID, did)
                        .apply();
                cachedAdnDid = did;
            } catch (Throwable ignored) {
            }
        }
    }

    // ========== EID ==========

    /** 返回 EID，优先使用内存缓存；未命中时读存量 EID，必要时迁移旧版 eid。 */
    public String getEid() {
        if (cachedEid != null) return cachedEid;
        synchronized (lock) {
            if (cachedEid != null) return cachedEid;
            // The current encrypted store wins. The legacy file is consulted only when that store
            // yields nothing.
            String eid = readStoredEid();
            if (TextUtils.isEmpty(eid)) {
                eid = readLegacyEid();
                if (isValidEid(eid)) {
                    // The legacy file is deleted only after the encrypted copy is committed, so a
                    // failed write keeps it for a read after clearCache or a restart. The value is
                    // cached either way.
                    if (writeEncryptedEid(eid)) {
                        dropLegacyEidStore();
                    }
                    cachedEid = eid;
                    return eid;
                }
            }
            // Reached when the current store had a value or the legacy value was invalid; in both
            // cases the legacy file is deleted.
            dropLegacyEidStore();
            // Anything that fails validation becomes "", and that empty result is cached too.
            if (!isValidEid(eid)) {
                eid = "";
            }
            cachedEid = eid;
            return eid;
        }
    }

    /** 校验后加密保存 EID，写入成功才更新内存缓存；不合法的值被忽略。 */
    public void saveEid(String eid) {
        // Null and malformed values are rejected before taking the lock, so storage is never
        // touched for them.
        if (!isValidEid(eid)) return;
        synchronized (lock) {
            if (writeEncryptedEid(eid)) {
                cachedEid = eid;
            }
        }
    }

    // 私有辅助

    /**
     * 校验 EID 字符串——格式须为 {@code eid_} 前缀 + 32 位小写
     * 16 进制，总长 36。
     */
    public static boolean isValidEid(String eid) {
        // Example: "eid_" followed by 32 characters from 0-9 and a-f passes. The same string with
        // an uppercase "A" fails in the loop below, and a 35-character string fails here.
        if (eid == null || eid.length() != 36 || !eid.startsWith("eid_")) {
            return false;
        }
        // 校验前缀 "eid_" 之后恰好 32 位小写 16 进制字符
        for (int i = 4; i < eid.length(); i++) {
            char c = eid.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) {
                return false;
            }
        }
        return true;
    }

    /** 返回 KEY_EID 的存储密钥；无 Context 时为 null。 */
    private String eidKey() {
        Context ctx = appContext;
        // Returns null when there is no Context. The key is derived from the package name on each
        // call rather than stored.
        return ctx == null ? null : OAIDCrypto.deriveKey(ctx.getPackageName());
    }

    private String readStoredEid() {
        String raw = readString(KEY_EID);
        if (TextUtils.isEmpty(raw)) {
            return "";
        }
        // The format is 1 for tagged ciphertext, 0 when no tag was ever written, and -1 when it
        // could not be read.
        int format = readEidFormat();
        if (format == EID_FORMAT_V1) {
            String eid = OAIDCrypto.decrypt(raw, eidKey());
            if (isValidEid(eid)) {
                return eid;
            }
            clearStoredEid();
            return "";
        }
        // Any other tag, including -1 from a failed read, is treated as unreadable, and the stored
        // value is removed.
        if (format != 0) {
            clearStoredEid();
            return "";
        }

        // 无格式标记：能解密的密文补写 V1 标记；合法的明文加密后迁移；其余清除
        String eid = OAIDCrypto.decrypt(raw, eidKey());
        if (isValidEid(eid)) {
            writeCiphertextV1(raw);
            return eid;
        }

        if (isValidEid(raw)) {
            // The write result is ignored. The plaintext is returned even if re-encryption fails,
            // and it stays untagged for the next read.
            writeEncryptedEid(raw);
            return raw;
        }
        clearStoredEid();
        return "";
    }

    private String readLegacyEid() {
        Context ctx = appContext;
        if (ctx == null) return "";
        try {
            SharedPreferences legacy = ctx.getSharedPreferences(LEGACY_EID_SP_NAME, Context.MODE_PRIVATE);
            String value = legacy.getString(LEGACY_EID_KEY, "");
            return value == null ? "" : value;
        } catch (Throwable e) {
            return "";
        }
    }

    /** @return 当前 SP 中的 EID 格式版本；无 Context 或读取异常时返回 -1(让调用方清脏数据)。 */
    private int readEidFormat() {
        Context ctx = appContext;
        if (ctx == null) return -1;
        try {
            return ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getInt(KEY_EID_FORMAT, 0);
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * 删除旧独立 SP 文件。
     */
    private void dropLegacyEidStore() {
        Context ctx = appContext;
        if (ctx == null) return;
        try {
            // Removes the whole legacy preferences file, not just its eid key. Failures are
            // ignored.
            ctx.deleteSharedPreferences(LEGACY_EID_SP_NAME);
        } catch (Throwable e) {
        }
    }

    private void clearStoredEid() {
        Context ctx = appContext;
        if (ctx == null) return;
        try {
            // Both keys are removed together in a synchronous commit, so a format tag never
            // remains without its value.
            ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .remove(KEY_EID)
                    .remove(KEY_EID_FORMAT)
                    .commit();
        } catch (Throwable ignored) {
        }
    }

    // ========== 通用 SP 读写 ==========

    private String readString(String key) {
        Context ctx = appContext;
        if (ctx == null) return "";
        try {
            SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            // Missing keys read as "", so callers cannot tell a missing value from a stored empty
            // one.
            String value = sp.getString(key, "");
            return value == null ? "" : value;
        } catch (Throwable e) {
            return "";
        }
    }

    private boolean writeString(String key, String value) {
        Context ctx = appContext;
        if (ctx == null) return false;
        try {
            ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(key, value)
                    .apply();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** 用 deriveKey(包名) 派生的密钥加密 eid，将密文按 EID_FORMAT_V1 写入 SP(commit)。 */
    private boolean writeEncryptedEid(String plainEid) {
        String ciphertext = OAIDCrypto.encrypt(plainEid, eidKey());
        // A null ciphertext from encrypt counts as a failed write and leaves the stored EID
        // unchanged.
        if (ciphertext == null) return false;
        return writeCiphertextV1(ciphertext);
    }

    /** 以 EID_FORMAT_V1 写入已加密(或迁移时原样)的 KEY_EID，使用 commit 同步写入。 */
    private boolean writeCiphertextV1(String ciphertext) {
        Context ctx = appContext;
        if (ctx == null) return false;
        try {
            // The string and the tag go in one commit, so they are written together. The commit's
            // boolean is the method's result.
            return ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_EID, ciphertext)
                    .putInt(KEY_EID_FORMAT, EID_FORMAT_V1)
                    .commit();
        } catch (Throwable e) {
            return false;
        }
    }

    /** 清空内存缓存，下次读取时从 SP 重读。 */
    public void clearCache() {
        // Holding the lock stops a getter that is mid-read from setting a field again after it was
        // cleared.
        synchronized (lock) {
            cachedAndroidId = null;
            cachedEid = null;
            cachedAdnDid = null;
        }
    }
}
