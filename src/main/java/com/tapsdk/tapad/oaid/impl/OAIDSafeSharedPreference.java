/*
 * Stores the OAID, MSA OAID and GAID encrypted in a private SharedPreferences file, using a key
 * derived from the package name. Plaintext values under older keys are migrated on their first
 * read. It also reports OAID errors and unsupported-device reasons through an optional
 * OAIDErrorReporter. After a successful send it records the last message, so an identical message
 * is not sent again.
 */
package com.tapsdk.tapad.oaid.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tapsdk.tapad.MessageConcatenator;
import com.tapsdk.tapad.oaid.OAIDErrorReporter;

import java.util.HashMap;

class OAIDSafeSharedPreference {
    private static final String OAID_SP_NAME_KEY = "TapAD_OAID_Manufacturer_SP_NAME";

    private static final String OAID_KEY = "td_c7a1";
    private static final String MSA_OAID_KEY = "td_c7a2";
    private static final String GAID_KEY = "td_c7a3";

    private static final String LEGACY_OAID_KEY = "TapAD_OAID";
    private static final String LEGACY_MSA_OAID_KEY = "MSA_OAID";
    private static final String LEGACY_GAID_KEY = "GAID";

    // 标记错误代码是否已经上报
    private static final String OAID_ERROR_MSG_IS_PUSH_KEY = "TapAD_OAID_ERROR_IS_PUSH";
    private static final String OAID_ERROR_MSG_KEY = "TapAD_OAID_ERROR";

    // 设备不支持OAID标记及原因
    private static final String OAID_UNSUPPORTED_IS_PUSH_KEY = "TapAD_OAID_UNSUPPORTED_IS_PUSH";
    private static final String OAID_UNSUPPORTED_MSG_KEY = "TapAD_OAID_UNSUPPORTED_MSG";

    /**
     * Package-visible rather than private, so classes in the same package can read it directly.
     */
    final SharedPreferences sharedPreferences;
    private final String encryptionKey;

    /**
     * Null when the single-argument constructor is used. The report methods then update stored
     * state but send nothing.
     */
    private OAIDErrorReporter errorReporter;

    public OAIDSafeSharedPreference(Context context) {
        sharedPreferences = context.getSharedPreferences(OAID_SP_NAME_KEY, Context.MODE_PRIVATE);
        encryptionKey = OAIDCrypto.deriveKey(context.getPackageName());
    }

    public OAIDSafeSharedPreference(Context context, OAIDErrorReporter oaidErrorReporter) {
        sharedPreferences = context.getSharedPreferences(OAID_SP_NAME_KEY, Context.MODE_PRIVATE);
        this.errorReporter = oaidErrorReporter;
        encryptionKey = OAIDCrypto.deriveKey(context.getPackageName());
    }

    /**
     * Once the current key exists it wins, even when it holds "", so a cleared value is never
     * revived from the legacy key; a failed decryption yields "". Without the current key, a
     * non-empty legacy plaintext is encrypted and stored under the current key, and the legacy key
     * is removed in one synchronous commit. The plaintext is returned either way, and if
     * encryption fails the legacy key stays for a later read.
     */
    private String readEncryptedOrMigrate(String currentKey, String legacyKey) {
        if (sharedPreferences.contains(currentKey)) {
            String encrypted = sharedPreferences.getString(currentKey, "");
            if (TextUtils.isEmpty(encrypted)) return "";
            String decrypted = OAIDCrypto.decrypt(encrypted, encryptionKey);
            return decrypted != null ? decrypted : "";
        }

        String legacyValue = sharedPreferences.getString(legacyKey, "");
        if (TextUtils.isEmpty(legacyValue)) return "";

        String encrypted = OAIDCrypto.encrypt(legacyValue, encryptionKey);
        if (encrypted != null) {
            sharedPreferences.edit().putString(currentKey, encrypted).remove(legacyKey).commit();
        }
        return legacyValue;
    }

    public void setGAID(String gaid) {
        writeEncrypted(GAID_KEY, gaid);
    }

    public String getGAID() {
        return readEncryptedOrMigrate(GAID_KEY, LEGACY_GAID_KEY);
    }

    public void setMSAOAID(String oaid) {
        writeEncrypted(MSA_OAID_KEY, oaid);
    }

    public String getMSAOAID() {
        return readEncryptedOrMigrate(MSA_OAID_KEY, LEGACY_MSA_OAID_KEY);
    }

    public void setOAID(String oaid) {
        writeEncrypted(OAID_KEY, oaid);
    }

    /**
     * An empty or null value is stored as "" rather than removed, which keeps the key present so
     * readEncryptedOrMigrate will not fall back to the legacy key. If encryption returns null, the
     * previous stored value is left unchanged.
     */
    private void writeEncrypted(String key, String value) {
        if (TextUtils.isEmpty(value)) {
            sharedPreferences.edit().putString(key, "").apply();
            return;
        }
        String encrypted = OAIDCrypto.encrypt(value, encryptionKey);
        if (encrypted != null) {
            sharedPreferences.edit().putString(key, encrypted).apply();
        }
    }

    public String getOAID() {
        return readEncryptedOrMigrate(OAID_KEY, LEGACY_OAID_KEY);
    }

    /**
     * Sends when nothing is recorded as pushed or when the message differs from the last pushed
     * one. The flag and message are reset first and set again only after sendLog returns true, so
     * a failed send or a missing reporter leaves the message eligible for a later attempt. For
     * example, reporting the same error twice with a successful reporter sends it once.
     */
    public void reportOAIDError(String errorMsg) {
        String errorMessage = MessageConcatenator.concat("oaid error: ", errorMsg);
        boolean isPushed = sharedPreferences.getBoolean(OAID_ERROR_MSG_IS_PUSH_KEY, false);
        String lastPushedMessage = sharedPreferences.getString(OAID_ERROR_MSG_KEY, "");
        if (!isPushed || !TextUtils.equals(lastPushedMessage, errorMessage)) {
            sharedPreferences.edit().putBoolean(OAID_ERROR_MSG_IS_PUSH_KEY, false).apply();
            // clear
            sharedPreferences.edit().putString(OAID_ERROR_MSG_KEY, "").apply();
            HashMap<String, String> map = new HashMap<>();
            map.put("oaid_error", errorMessage);

            if (errorReporter != null && errorReporter.sendLog(map)) {
                sharedPreferences.edit().putBoolean(OAID_ERROR_MSG_IS_PUSH_KEY, true).apply();
                sharedPreferences.edit().putString(OAID_ERROR_MSG_KEY, errorMessage).apply();
            }
        }
    }

    /**
     * Follows the same rule as reportOAIDError, except the message is stored before sending. The
     * stored message can therefore match while the pushed flag stays false, which still allows a
     * resend until sendLog returns true.
     */
    public void reportOAIDUnsupported(String unsupportedMsg) {
        String errorMessage = MessageConcatenator.concat("oaid unsupported: ", unsupportedMsg);
        boolean isPushed = sharedPreferences.getBoolean(OAID_UNSUPPORTED_IS_PUSH_KEY, false);
        String lastPushedMessage = sharedPreferences.getString(OAID_UNSUPPORTED_MSG_KEY, "");
        if (!isPushed || !TextUtils.equals(lastPushedMessage, errorMessage)) {
            sharedPreferences.edit().putBoolean(OAID_UNSUPPORTED_IS_PUSH_KEY, false).apply();
            sharedPreferences.edit().putString(OAID_UNSUPPORTED_MSG_KEY, errorMessage).apply();

            if (errorReporter != null) {
                HashMap<String, String> map = new HashMap<>();
                map.put("oaid_unsupported: ", errorMessage);

                if (errorReporter.sendLog(map)) {
                    sharedPreferences.edit().putBoolean(OAID_UNSUPPORTED_IS_PUSH_KEY, true).apply();
                    sharedPreferences.edit().putString(OAID_UNSUPPORTED_MSG_KEY, errorMessage)
                            .apply();
                }
            }
        }
    }
}
