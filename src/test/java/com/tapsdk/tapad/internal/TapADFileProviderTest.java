/*
 * Exercises the manifest-declared TapADFileProvider under Robolectric. A three-byte game.apk in
 * the default download directory is turned into a content Uri and queried for its display name and
 * size. A Uri whose path uses .. to leave its root must throw SecurityException when opened.
 */
package com.tapsdk.tapad.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.tapsdk.tapad.internal.runtime.download.DownloadUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TapADFileProviderTest {

    /** The manifest's provider attaches (not exported, granting) and serves only inside its roots. */
    @Test
    public void servesADownloadedFileAndRefusesAPathOutsideItsRoots() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // The authority is the package name followed by .com.tds.ad.fileprovider and has to match
        // the provider's manifest entry for getUriForFile to find it.
        String authority = context.getPackageName() + ".com.tds.ad.fileprovider";
        File apk = new File(DownloadUtils.getDefaultDownloadDir(context), "game.apk");
        // mkdirs creates the download directory first, since Files.write does not create parent
        // directories.
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{1, 2, 3});

        Uri uri = TapADFileProvider.getUriForFile(context, authority, apk);
        // query rather than a read: closing a ParcelFileDescriptor under Robolectric needs
        // --add-opens java.base/java.io.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("game.apk", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            // The size is the three bytes written above.
            assertEquals(3, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // The path starts under the internal_files root and uses .. to reach shared_prefs, which
        // the provider must refuse rather than resolve.
        Uri escape = Uri.parse("content://" + authority + "/internal_files/../shared_prefs/x.xml");
        assertThrows(SecurityException.class, () -> context.getContentResolver().openInputStream(escape));
    }
}
