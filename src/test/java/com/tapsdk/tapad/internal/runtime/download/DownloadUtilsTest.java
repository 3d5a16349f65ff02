/*
 * Pins down the result codes of validateFile and the APK file names that other download code
 * relies on. The temp file holds three ASCII bytes, so 3 is the matching size in every case below.
 */
package com.tapsdk.tapad.internal.runtime.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadUtilsTest {
    private static final String MD5_OF_ABC = "900150983CD24FB0D6963F7D28E17F72";

    private final Context context = RuntimeEnvironment.getApplication();

    private static AndroidDownloadRequest request(long size, String md5, int verifyType) {
        return new AndroidDownloadRequest.Builder().url("https://h/a.apk").targetDirectory("/x")
                .expectedSize(size).md5(md5).apkVerifyType(verifyType).build();
    }

    // AndroidFileTransfer reads 1005 as an MD5 failure and retries 1006, 1008 and 1099.
    @Test
    public void validateFileCodes() throws Exception {
        File file = File.createTempFile("download", ".apk");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));
        assertEquals(0, DownloadUtils.validateFile(request(3, MD5_OF_ABC, -1), file));
        assertEquals(0, DownloadUtils.validateFile(request(-1, null, -1), file));
        // Only the first two hex digits differ, so the size check passes and the hash mismatch
        // alone must give 1005.
        assertEquals(1005, DownloadUtils.validateFile(request(3, "00" + MD5_OF_ABC.substring(2), -1), file));
        // With apkVerifyType 1, a wrong size and an md5 that is not a hash still give 0, so that
        // type is expected to skip both checks.
        assertEquals(0, DownloadUtils.validateFile(request(9, "bad", 1), file));
        int size = DownloadUtils.validateFile(request(4, MD5_OF_ABC, -1), file);
        int missing = DownloadUtils.validateFile(request(3, null, -1), new File(file.getPath() + ".none"));
        // A size mismatch, a missing file and null arguments must each fail with a code that a
        // caller neither retries nor reads as an MD5 mismatch.
        for (int code : new int[]{size, missing, DownloadUtils.validateFile(null, null)}) {
            assertTrue(code != 0 && code != 1005 && code != 1006 && code != 1008 && code != 1099);
        }
    }

    // WasmPrivateFileApi finds a cached APK by "<pkg>_" and "_<md5 lowercased>_" or "_<md5>.apk".
    @Test
    public void generatedApkNameMatchesCacheLookup() {
        String md5 = MD5_OF_ABC.toLowerCase();
        String named = DownloadUtils.generateFileName("com.example.game", MD5_OF_ABC, "My/Game");
        assertTrue(named.startsWith("com.example.game_") && named.contains("_" + md5 + "_"));
        // A slash in the display name must not become a path separator in the file name.
        assertTrue(named.endsWith(".apk") && !named.contains("/"));
        // A blank display name drops the middle part, leaving only the package name and the
        // lowercase md5.
        assertEquals("com.example.game_" + md5 + ".apk",
                DownloadUtils.generateFileName("com.example.game", MD5_OF_ABC, " "));
        assertEquals("a.apk", DownloadUtils.extractFileName("https://h/d/a.apk?t=1#x"));
        assertEquals("", DownloadUtils.extractFileName("https://h?f=a.apk"));
    }
}
