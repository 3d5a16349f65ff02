/*
 * Tests BundleManager for the core bundle. Install and activate take a callback that gets the
 * bundle bytes, a floor and a source code and answers whether loading succeeded. On a fresh
 * install the bytes come from the embedded assets and carry a positive bundle version code. When
 * the cache slot holds the same version as the verified current slot, activating it as a candidate
 * fails without marking that version failed, and the current slot still activates.
 */
package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tapsdk.tapad.internal.runtime.bundle.BundleFileHeader;
import com.tapsdk.tapad.internal.runtime.bundle.BundleRegistry;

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
        // One-element arrays let the lambda store its results, since a lambda may only capture
        // effectively final locals.
        byte[][] loaded = new byte[1][];
        int[] source = new int[1];
        assertTrue(new BundleManager(context, "core").install((bundle, floor, from) -> {
            loaded[0] = bundle;
            source[0] = from;
            return true;
        }));
        assertEquals(BundleManager.SOURCE_EMBEDDED, source[0]);
        // readBundleVersionCode takes a File, so the loaded bytes are first written to the cache
        // directory.
        File copy = new File(context.getCacheDir(), "core.drch");
        Files.write(copy.toPath(), loaded[0]);
        assertTrue(BundleFileHeader.readBundleVersionCode(copy) > 0);
    }

    /** A candidate left on disk with the current slot's version is dropped; the current one stays good. */
    @Test
    public void aCandidateOfTheCurrentVersionLeavesTheCurrentSlotUsable() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        BundleManager manager = new BundleManager(context, "core");
        byte[][] embedded = new byte[1][];
        // The callback keeps the embedded bytes and answers true whenever they are non-null.
        manager.install((bundle, floor, from) -> (embedded[0] = bundle) != null);
        // The current and cache slots get the same embedded bytes, so the candidate's version
        // equals the current one.
        for (File slot : new File[]{manager.currentFile(), manager.cacheFile()}) {
            Files.createDirectories(slot.getParentFile().toPath());
            Files.write(slot.toPath(), embedded[0]);
        }
        long version = BundleFileHeader.readBundleVersionCode(manager.currentFile());
        BundleRegistry registry = BundleRegistry.get(context);
        registry.recordVerified("core", version);
        assertFalse(manager.activateCandidate((bundle, floor, from) -> true));
        // The same-version candidate is refused, but its version is not marked failed, so the
        // current slot with that version stays usable below.
        assertFalse(registry.isFailed("core", version));
        assertTrue(manager.activateCurrent((bundle, floor, from) -> true));
    }
}
