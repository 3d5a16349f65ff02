/*
 * Tests RustResolvedAsset's URI helpers. requireLocalFile accepts only file URIs with no host and
 * an absolute path, and it matches the scheme without regard to case. readBounded and
 * readUtf8Bounded need a file of at least one byte and at most the limit, and the UTF-8 variant
 * also needs valid UTF-8. mediaDataSource turns file URIs into paths, passes https through and
 * rejects content URIs.
 */
package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RustResolvedAssetTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void onlyHostlessAbsoluteFileUrisNameAFile() throws IOException {
        assertEquals(new File("/data/staging/a.bin"), RustResolvedAsset.requireLocalFile("file:///data/staging/a.bin"));
        assertEquals(new File("/data/a.bin"), RustResolvedAsset.requireLocalFile("FILE:/data/a.bin"));
        // Null, a host, a relative path, another scheme and a bare path with no scheme each throw
        // IOException; the string doubles as the assertion message.
        for (String bad : new String[]{null, "file://host/a.bin", "file:a.bin", "https://x/a.bin", "/data/a.bin"}) {
            assertThrows(bad, IOException.class, () -> RustResolvedAsset.requireLocalFile(bad));
        }
    }

    @Test
    public void boundedReadsRejectMissingEmptyOversizedAndMalformedFiles() throws IOException {
        File file = folder.newFile("a.json");
        String uri = file.toURI().toString();
        // The new file is still empty, and an empty file is refused.
        assertThrows(IOException.class, () -> RustResolvedAsset.readBounded(uri, 10));
        Files.write(file.toPath(), new byte[]{'{', '}'});
        // A size equal to the limit is allowed; one byte over the limit is refused just below.
        assertArrayEquals(new byte[]{'{', '}'}, RustResolvedAsset.readBounded(uri, 2));
        assertEquals("{}", RustResolvedAsset.readUtf8Bounded(uri, 2));
        assertThrows(IOException.class, () -> RustResolvedAsset.readBounded(uri, 1));
        // 0xC3 starts a two-byte UTF-8 sequence, but '(' is not a continuation byte, so decoding
        // must fail.
        Files.write(file.toPath(), new byte[]{(byte) 0xC3, '('});
        assertThrows(IOException.class, () -> RustResolvedAsset.readUtf8Bounded(uri, 10));
        assertThrows(IOException.class, () -> RustResolvedAsset.readBounded(uri + ".missing", 10));
    }

    @Test
    public void mediaSourceIsAPathForFilesAndTheUrlForStreams() throws IOException {
        assertEquals("/data/v.mp4", RustResolvedAsset.mediaDataSource("file:///data/v.mp4"));
        assertEquals("https://cdn/v.mp4", RustResolvedAsset.mediaDataSource("https://cdn/v.mp4"));
        // A content URI is neither a file path nor a stream URL, so it throws.
        assertThrows(IOException.class, () -> RustResolvedAsset.mediaDataSource("content://x/v.mp4"));
    }
}
