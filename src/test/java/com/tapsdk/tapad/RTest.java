/*
 * Checks under Robolectric that each field of R's nested classes, when the app's resources resolve
 * its name and type in the com.tapsdk.tapad package, holds the same int id the resources report.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RTest {

    /** res/values/public.xml pins each packed resource to the id that R.java gives it. */
    @Test
    public void packedResourcesHaveTheIdsOfR() throws IllegalAccessException {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int packed = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                int id = resources.getIdentifier(field.getName(), type.getSimpleName(), "com.tapsdk.tapad");
                // getIdentifier answers 0 for a name that is unknown under that type, so such
                // fields are skipped rather than compared.
                if (id != 0) {
                    assertEquals(field.getName(), field.getInt(null), id);
                    packed++;
                }
            }
        }
        // Fails the test if no name resolved at all, so the loop cannot pass without comparing
        // anything.
        assertTrue(packed > 0);
    }
}
