/*
 * Wraps Android SharedPreferences files so each file name maps to one cached instance, all opened
 * through an application Context that initialize stores once. Until initialize has received a
 * non-null Context, getSP returns null and every instance method skips the underlying store: reads
 * return a default, empty or fixed value, and writes and removals do nothing. Writes go through
 * apply, which updates the in-memory values at once and persists them to disk in the background.
 */
package com.tapsdk.tapad.internal.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SafeSP{
    /**
     * Cache keyed by preferences file name. Nothing here removes entries, so repeated getSP calls
     * for one name return the same instance and share one SharedPreferences handle.
     */
    private static final Map<String, SafeSP> mSPCache = new ConcurrentHashMap<>();
    /**
     * Set once by initialize and read without locking by getSP and isInitialized; volatile makes
     * the stored context visible to threads that never called initialize.
     */
    private static volatile Context sApplicationContext;

    private final SharedPreferences mSp;

    /**
     * Only reached from getSP after its context check, so sApplicationContext is non-null here;
     * the file is opened in MODE_PRIVATE.
     */
    private SafeSP(String spName) {
        mSp = sApplicationContext.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    public static SafeSP getSP(String spName) {
        if (sApplicationContext == null) {
            return null;
        }
        // Once initialized, a null name fails here with NullPointerException before any cache
        // lookup, and an empty name is rejected explicitly.
        if (spName.isEmpty()) {
            throw new IllegalArgumentException("sp name empty");
        }
        if (mSPCache.containsKey(spName)) {
            return mSPCache.get(spName);
        }
        SafeSP sp = new SafeSP(spName);
        mSPCache.put(spName, sp);
        return sp;
    }

    /**
     * Synchronized so concurrent first calls store a single context. The first non-null context
     * wins, and later calls are ignored even if they pass a different context. Keeping the
     * application context rather than the caller's avoids holding a shorter-lived context such as
     * an Activity in this static field.
     */
    public static synchronized void initialize(Context context) {
        if (isInitialized()) {
            return;
        }
        if (context == null) {
            return;
        }
        sApplicationContext = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return sApplicationContext != null;
    }

    public void clear() {
        if (!isInitialized()){
            return;
        }
        mSp.edit().clear().apply();
    }

    public boolean contains(String key) {
        if (!isInitialized()){
            return false;
        }
        return mSp.contains(key);
    }


    /**
     * Before initialization this returns a new empty map rather than null, so callers can iterate
     * without a null check.
     */
    public Map<String, ?> getAll() {
        if (!isInitialized()) {
            return new ConcurrentHashMap<>();
        }
        return mSp.getAll();
    }

    /**
     * 获取布尔型属性值
     *
     * @see SharedPreferences#getBoolean(String, boolean)
     */
    public boolean getBoolean(String key, boolean defValue) {
        if (isInitialized()){
            return mSp.getBoolean(key, defValue);
        }
        return defValue;
    }

    /**
     * 获取整型属性值
     *
     * @see SharedPreferences#getInt(String, int)
     */
    public int getInt(String key, int defValue) {
        if (isInitialized()){
            return mSp.getInt(key, defValue);
        }
        return 0;
    }

    /**
     * 获取长整型属性值
     *
     * @see SharedPreferences#getLong(String, long)
     */
    public Long getLong(String key, long defValue) {
        if (isInitialized()){
            return mSp.getLong(key, defValue);
        }
        return 0L;
    }

    /**
     * 获取字符串型属性值
     *
     * @see SharedPreferences#getString(String, String)
     */
    public String getString(String key, String defValue) {
        if (isInitialized()){
            return mSp.getString(key, defValue);
        }
        return "";
    }

    /**
     * 获取字符串集合
     * */
    public Set<String> getStringSet(String key, Set<String> defValue) {
        if (isInitialized()){
            return mSp.getStringSet(key, defValue);
        }
        return new HashSet<>();
    }

    /**
     * 更改布尔型属性值
     *
     * @see SharedPreferences.Editor#putBoolean(String, boolean)
     */
    public void putBoolean(String key, boolean value) {
        if (!isInitialized()){
            return;
        }
        mSp.edit().putBoolean(key, value).apply();
    }

    /**
     * 更改整型属性值
     *
     * @see SharedPreferences.Editor#putInt(String, int)
     */
    public void putInt(String key, int value) {
        if (!isInitialized()){
            return;
        }
        mSp.edit().putInt(key, value).apply();
    }

    /**
     * 更改长整型属性值
     *
     * @see SharedPreferences.Editor#putLong(String, long)
     */
    public void putLong(String key, long value) {
        if (!isInitialized()){
            return;
        }
        mSp.edit().putLong(key, value).apply();
    }

    /**
     * 更改字符串型属性值
     *
     * @see SharedPreferences.Editor#putString(String, String)
     */
    public void putString(String key, String value) {
        if (!isInitialized()){
            return;
        }
        mSp.edit().putString(key, value).apply();
    }

    /**
     * 更改字符串集合属性值
     * @see SharedPreferences.Editor#putStringSet(String, Set)
     * */
    public void putStringSet(String key, Set<String> value) {
        if (!isInitialized()){
            return;
        }
        mSp.edit().putStringSet(key, value).apply();
    }

    /**
     * 删除属性值
     *
     * @see SharedPreferences.Editor#remove(String)
     */
    public void remove(String key) {
        if (!isInitialized()){
            return;
        }
        mSp.edit().remove(key).apply();

    }

}
