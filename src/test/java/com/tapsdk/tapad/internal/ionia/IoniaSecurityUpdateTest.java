/*
 * Checks that an IoniaSecurityUpdate built from platform state JSON gives a skip reason when the
 * security object has an empty url, an empty sha256, or neither key, and gives none when both are
 * set.
 */
package com.tapsdk.tapad.internal.ionia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IoniaSecurityUpdateTest {
    /**
     * 64 characters, the length of a SHA-256 digest written in hex.
     */
    private static final String HASH = "AB" + "0".repeat(62);

    private static IoniaSecurityUpdate update(String url, String sha256) throws Exception {
        // bundle_version_code is 3 in every case, so only url and sha256 decide the outcome.
        JSONObject security = new JSONObject().put("bundle_version_code", 3).put("url", url)
                .put("sha256", sha256);
        return IoniaSecurityUpdate.fromPlatformState(new JSONObject().put("security", security));
    }

    @Test
    public void stateWithoutUrlOrHashIsSkipped() throws Exception {
        assertNotNull(update("", HASH).skipReason());
        assertNotNull(update("https://h/p", "").skipReason());
        assertNotNull(IoniaSecurityUpdate.fromPlatformState(new JSONObject()
                .put("security", new JSONObject().put("bundle_version_code", 3))).skipReason());
        assertNull(update("https://h/p", HASH).skipReason());
    }
}
