/*
 * Checks OaidValidator: null, blank and all-zero identifiers, with or without dashes, are invalid,
 * and sixteen zeros sanitize to an empty string. A lone run of four zeros stays valid, and a real
 * value is kept with its surrounding spaces trimmed.
 */
package com.tapsdk.tapad.internal.oaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OaidValidatorTest {

    @Test
    public void placeholdersAndZeroRunsAreInvalidAndSanitizedToEmpty() {
        assertFalse(OaidValidator.isValid(null));
        assertFalse(OaidValidator.isValid("  "));
        assertFalse(OaidValidator.isValid("00000000-0000-0000-0000-000000000000"));
        assertFalse(OaidValidator.isValid("0000-0000-0000-0000-0000"));
        assertEquals("", OaidValidator.sanitize("0000000000000000"));
    }

    @Test
    public void realValuesAndShortZeroRunsAreKeptTrimmed() {
        // Four zeros alone count as valid, so how long the zero run is decides whether it is
        // rejected.
        assertTrue(OaidValidator.isValid("0000"));
        assertEquals("a1b2c3d4-e5f6", OaidValidator.sanitize("  a1b2c3d4-e5f6 "));
    }
}
