/*
 * Checks that saveEid drops an id that is not valid. A valid id must be readable back, kept in
 * preferences in a form other than its plain text, and read back again after the in-memory cache
 * is cleared.
 */
package com.tapsdk.tapad.internal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdnDeviceManagerTest {

    @Test
    public void saveEidKeepsOnlyValidEidsAndStoresThemEncrypted() {
        Context context = RuntimeEnvironment.getApplication();
        AdnDeviceManager manager = AdnDeviceManager.getInstance(context);
        String eid = "eid_0123456789abcdef0123456789abcdef";

        manager.saveEid("eid_not_valid");
        // Clearing the cache makes getEid read from preferences, so the empty result shows that
        // nothing invalid was stored.
        manager.clearCache();
        assertEquals("", manager.getEid());

        manager.saveEid(eid);
        assertEquals(eid, manager.getEid());
        String stored = context.getSharedPreferences(AdnDeviceManager.SP_NAME, Context.MODE_PRIVATE)
                .getString(AdnDeviceManager.KEY_EID, "");
        assertNotEquals(eid, stored);
        manager.clearCache();
        assertEquals(eid, manager.getEid());
    }
}
