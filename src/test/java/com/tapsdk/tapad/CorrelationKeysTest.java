package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CorrelationKeysTest {

    // Keys are also written with plain + (BundleRegistry), so every helper must match it exactly.
    @Test
    public void everyKeyHelperIsPlainConcatenation() {
        String expected = "core" + "_failed";
        assertEquals(expected, CorrelationKeys.key("core", "_failed"));
        assertEquals(expected, CorrelationKeys.concat("core", "_failed"));
        assertEquals(expected, CorrelationKeys.join("core", "_failed"));
        assertEquals(expected, CorrelationKeys.buildKey("core", "_failed"));
        assertEquals(expected, CorrelationKeys.appendSeparator("core", "_failed"));
        assertEquals(expected, MessageConcatenator.concat("core", "_failed"));
    }
}
