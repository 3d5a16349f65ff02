/*
 * Checks two paths of the OAID factory. When no provider resolves, getIOAID returns null and
 * reports the failure once to the log callback. An OAID that is set is kept in preferences in a
 * form other than its plain text, and a new factory returns it.
 */
package com.tapsdk.tapad.oaid.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OAIDFactoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * GAID collection is a static switch, so it is turned off after each test to keep it from
     * affecting other tests.
     */
    @After
    public void tearDown() {
        OAIDFactory.setGaidCollectionAllowed(false);
    }

    @Test
    public void vendorWithoutServiceFallsThroughUniversalChainAndReportsWhy() {
        ShadowBuild.setManufacturer("Xiaomi");
        OAIDFactory.setGaidCollectionAllowed(true);
        List<Map<String, String>> reports = new ArrayList<>();
        OAIDFactory factory = new OAIDFactory(context, log -> reports.add(log));

        // Neither the vendor nor MSA nor GMS resolves here.
        assertNull(factory.getIOAID());
        assertEquals(1, reports.size());
        // The value of the single report ends with the manufacturer name set above.
        assertTrue(reports.get(0).values().iterator().next().endsWith(":Xiaomi"));
    }

    @Test
    public void validOaidIsCachedEncryptedAndRestoredWhenNoProviderIsFound() {
        new OAIDFactory(context).setOAID("a1b2c3d4-e5f6");

        String stored = context
                .getSharedPreferences("TapAD_OAID_Manufacturer_SP_NAME", Context.MODE_PRIVATE)
                .getString("td_c7a1", "");
        assertTrue(!stored.isEmpty() && !stored.contains("a1b2c3d4"));
        assertEquals("a1b2c3d4-e5f6", new OAIDFactory(context).getOAID());
    }
}
