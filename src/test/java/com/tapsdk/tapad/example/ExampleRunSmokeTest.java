/*
 * Captures standard output while ExampleRun plays a banner with "1001", then checks that the
 * expected callback lines appear in order.
 */
package com.tapsdk.tapad.example;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** The example host app (example/run.sh) plays a banner through and prints each callback it receives. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunSmokeTest {

    @Test
    public void bannerExamplePrintsEachCallback() {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ExampleRun.play("banner", "1001");
        } finally {
            // The finally restores the real System.out even when play throws, so later tests still
            // print to the console.
            System.setOut(console);
        }
        String out = printed.toString();
        // The first entry is a prefix, so only the loaded ad's leading price of 120 is pinned.
        String[] expected = {"callback onBannerAdLoad(TapBannerAd{price=120", "callback onAdShow()",
                "callback onAdValidShow()", "callback onAdClick()", "callback onAdClose()"};
        int at = 0;
        for (String line : expected) {
            // Each search starts where the last match began; indexOf answers -1 for a line that is
            // missing or appears only earlier.
            at = out.indexOf(line, at);
            assertTrue(line + " missing or out of order in:\n" + out, at >= 0);
        }
    }
}
