/*
 * Tests the creative package in two steps. Opening a zip byte array with a named entrypoint must
 * reject unsafe entry paths and a missing entrypoint, each with its own message code. Loading an
 * opened package into a WebView must give a client that serves only the archive's entries. Each
 * entry's content is its own name, so a served body shows which entry answered.
 */
package com.tapsdk.tapad.internal.runtime.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DirichletCreativePackageTest {

    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Passes only when opening throws with exactly the given message. fail throws an
     * AssertionError, which catch (Exception) does not catch, so an archive that opens fails the
     * test with the code as its message.
     */
    private static void assertRefused(byte[] archive, String entrypoint, String code) {
        try {
            DirichletCreativePackage.openVerifiedArchive(archive, entrypoint);
            fail(code);
        } catch (Exception e) {
            assertEquals(code, e.getMessage());
        }
    }

    @Test
    public void unsafeArchivesAreRefused() throws Exception {
        String unsafe = "WEB_CREATIVE_ARCHIVE_ENTRY_UNSAFE";
        // Each case adds one bad entry next to a valid entrypoint, so only the extra entry can
        // cause the refusal: parent traversal, an absolute path, a backslash separator, then an
        // empty path segment.
        assertRefused(zip("index.html", "../evil.js"), "index.html", unsafe);
        assertRefused(zip("index.html", "/abs.js"), "index.html", unsafe);
        assertRefused(zip("index.html", "js\\a.js"), "index.html", unsafe);
        assertRefused(zip("index.html", "a//b.js"), "index.html", unsafe);
        assertRefused(zip("index.html"), "main.html", "WEB_CREATIVE_ENTRYPOINT_MISSING");
        // A directory entry does not count as the entrypoint, even when its name without the slash
        // matches.
        assertRefused(zip("dir/"), "dir", "WEB_CREATIVE_ENTRYPOINT_MISSING");
    }

    // Archive entries come from the synthetic origin; every other request is refused.
    @Test
    public void webViewServesArchiveAndBlocksOtherRequests() throws Exception {
        DirichletCreativePackage pkg = DirichletCreativePackage.openVerifiedArchive(
                zip("index.html", "js/a.js"), "index.html");
        JSONObject context = new JSONObject().put("nonce", "n").put("session_id", "s").put("creative_key", "k");
        DirichletCreativeWebBridge bridge = new DirichletCreativeWebBridge(null, 1, 1, context,
                Collections.emptySet(), Collections.emptySet(), null);
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        pkg.loadInto(webView, bridge, new JSONObject());
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Loading starts at the entrypoint under the package's origin.
        assertEquals(DirichletCreativePackage.ORIGIN + "index.html", shadowOf(webView).getLastLoadedUrl());
        byte[] served = client.shouldInterceptRequest(webView, request(DirichletCreativePackage.ORIGIN + "js/a.js"))
                .getData().readAllBytes();
        assertEquals("js/a.js", new String(served, StandardCharsets.UTF_8));
        // Under the origin, a path that is not in the archive gets 404. Any other host gets 403,
        // and a navigation to it is overridden, so the WebView does not load it.
        assertEquals(404, client.shouldInterceptRequest(webView,
                request(DirichletCreativePackage.ORIGIN + "b.js")).getStatusCode());
        assertEquals(403, client.shouldInterceptRequest(webView, request("https://other.example/x")).getStatusCode());
        assertEquals(true, client.shouldOverrideUrlLoading(webView, request("https://other.example/")));
    }

    /**
     * A minimal GET request for the client callbacks, outside the main frame and with no gesture
     * or headers.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
