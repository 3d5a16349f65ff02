package com.tapsdk.tapad.oaid.impl;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the identifiers kept in SharedPreferences. The key is derived from the package name, so
 * the same app decrypts what it encrypted. A value is Base64 (no wrap) of version, 12-byte IV and
 * AES-GCM ciphertext with its tag. No method throws: any failure, a null key included, answers
 * null.
 */
public final class OAIDCrypto {
    private static final String KEY_LABEL = "oaid-store-key:";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final byte VERSION = 1;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private OAIDCrypto() {
    }

    /**
     * Returns the Base64 of SHA-256(label + packageName), or null.
     */
    public static String deriveKey(String packageName) {
        if (packageName == null) return null;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((KEY_LABEL + packageName).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public static String encrypt(String plaintext, String key) {
        try {
            SecretKeySpec secret = toSecret(key);
            if (plaintext == null || secret == null) return null;
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secret, new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[1 + IV_LENGTH + sealed.length];
            out[0] = VERSION;
            System.arraycopy(iv, 0, out, 1, IV_LENGTH);
            System.arraycopy(sealed, 0, out, 1 + IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt(String ciphertext, String key) {
        try {
            SecretKeySpec secret = toSecret(key);
            if (ciphertext == null || secret == null) return null;
            byte[] in = Base64.decode(ciphertext, Base64.NO_WRAP);
            if (in.length < 1 + IV_LENGTH + TAG_BITS / 8 || in[0] != VERSION) return null;
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secret,
                    new GCMParameterSpec(TAG_BITS, in, 1, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, 1 + IV_LENGTH, in.length - 1 - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A key is the Base64 of 32 bytes; anything else is no key.
     */
    private static SecretKeySpec toSecret(String key) {
        if (key == null) return null;
        byte[] bytes = Base64.decode(key, Base64.NO_WRAP);
        return bytes.length == 32 ? new SecretKeySpec(bytes, "AES") : null;
    }
}
