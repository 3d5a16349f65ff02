/*
 * Checks that an OAID encrypted with a key derived from a package name decrypts only with a key
 * derived from the same name. Bad keys and bad input must give null rather than throw.
 */
package com.tapsdk.tapad.oaid.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OAIDCryptoTest {
    private static final String OAID = "a1b2c3d4-e5f6";

    @Test
    public void samePackageDecryptsWhatItEncryptedAndOtherPackageCannot() {
        String encrypted = OAIDCrypto.encrypt(OAID, OAIDCrypto.deriveKey("com.example.app"));
        assertNotEquals(OAID, encrypted);
        assertEquals(OAID, OAIDCrypto.decrypt(encrypted, OAIDCrypto.deriveKey("com.example.app")));
        assertNull(OAIDCrypto.decrypt(encrypted, OAIDCrypto.deriveKey("com.other.app")));
    }

    @Test
    public void nullKeyNullInputAndGarbageAnswerNull() {
        String key = OAIDCrypto.deriveKey("com.example.app");
        assertNull(OAIDCrypto.deriveKey(null));
        assertNull(OAIDCrypto.encrypt(OAID, null));
        assertNull(OAIDCrypto.encrypt(null, key));
        assertNull(OAIDCrypto.decrypt(OAIDCrypto.encrypt(OAID, key), null));
        assertNull(OAIDCrypto.decrypt(null, key));
        // Input that is not Base64, and Base64 that holds no encrypted payload, must both come
        // back null.
        assertNull(OAIDCrypto.decrypt("not base64 %%", key));
        assertNull(OAIDCrypto.decrypt("AAAAAAAA", key));
        // A key that deriveKey did not produce is refused as well.
        assertNull(OAIDCrypto.encrypt(OAID, "short key"));
    }
}
