/*
 * Tests IoniaSecurityStore's staged update lifecycle. Each step reads through a fresh store on the
 * same Context, so only persisted state carries over. A downloaded file is staged as a candidate,
 * loaded as such, then marked activated to become the current slot. A later candidate that is
 * rejected leaves the activated version as what selectForLoad returns.
 */
package com.tapsdk.tapad.internal.ionia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IoniaSecurityStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes the content as UTF-8 to a temp .part file in the cache directory, the way a finished
     * download would leave it.
     */
    private File download(String content) throws Exception {
        File file = File.createTempFile("ionia", ".part", context.getCacheDir());
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void stagedCandidateBecomesCurrentWhenActivated() throws Exception {
        File file = download("v1");
        assertTrue(new IoniaSecurityStore(context).stageCandidate(file, 1));
        // Staging consumes the downloaded file, which no longer exists at its path.
        assertFalse(file.exists());

        IoniaSecurityStore store = new IoniaSecurityStore(context);
        IoniaSecurityStore.Slot slot = store.selectForLoad();
        assertTrue(slot.candidate);
        assertEquals(1, slot.version);
        // Until the candidate is activated there is no current slot.
        assertNull(store.currentForLoad());
        store.markActivated(1);

        IoniaSecurityStore later = new IoniaSecurityStore(context);
        slot = later.selectForLoad();
        assertFalse(slot.candidate);
        assertArrayEquals("v1".getBytes("UTF-8"), slot.bytes);
        assertEquals(1, later.currentVersion());
        // After activation nothing is staged (0), and the rollback floor rises to the activated
        // version 1.
        assertEquals(0, later.stagedVersion());
        assertEquals(1, later.rollbackFloor());
    }

    @Test
    public void rejectedCandidateIsNotLoadedAgain() throws Exception {
        IoniaSecurityStore store = new IoniaSecurityStore(context);
        store.stageCandidate(download("v1"), 1);
        store.markActivated(1);
        store.stageCandidate(download("v2"), 2);
        // A rejected version 2 must not be picked again, so the next store falls back to version
        // 1.
        store.rejectCandidate(2);

        IoniaSecurityStore later = new IoniaSecurityStore(context);
        IoniaSecurityStore.Slot slot = later.selectForLoad();
        assertFalse(slot.candidate);
        assertEquals(1, slot.version);
    }
}
