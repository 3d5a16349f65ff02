package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tapsdk.tapad.internal.runtime.bundle.BundleFileHeader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BundleManagerTest {

    /** With no downloaded slot, the core bundle comes from the APK assets with a valid header. */
    @Test
    public void freshInstallLoadsTheEmbeddedCoreBundle() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        byte[][] loaded = new byte[1][];
        int[] source = new int[1];
        assertTrue(new BundleManager(context, "core").install((bundle, floor, from) -> {
            loaded[0] = bundle;
            source[0] = from;
            return true;
        }));
        assertEquals(BundleManager.SOURCE_EMBEDDED, source[0]);
        File copy = new File(context.getCacheDir(), "core.drch");
        Files.write(copy.toPath(), loaded[0]);
        assertTrue(BundleFileHeader.readBundleVersionCode(copy) > 0);
    }
}
