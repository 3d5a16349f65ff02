package com.tapsdk.tapad.internal.runtime.web;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * A Web creative archive (ZIP) opened in memory: an immutable map from entry path to bytes, served
 * to a WebView from a synthetic https origin. Nothing is written to disk.
 */
final class DirichletCreativePackage {
    /** The ".invalid" top-level domain never resolves, so no request here can reach a network. */
    static final String ORIGIN_HOST = "creative-package.invalid";
    static final String ORIGIN = "https://" + ORIGIN_HOST + "/";

    private final Map<String, byte[]> files;
    private final String entrypoint;

    private DirichletCreativePackage(Map<String, byte[]> files, String entrypoint) {
        this.files = Collections.unmodifiableMap(files);
        this.entrypoint = entrypoint;
    }

    /**
     * Reads every entry of the archive. Refuses, with a code as the message, a malformed archive,
     * an unsafe entry name (absolute, "..", "." or empty segments, backslashes, NUL) and an
     * entrypoint that is not a file of the archive.
     */
    static DirichletCreativePackage openVerifiedArchive(byte[] archive, String entrypoint) throws Exception {
        if (archive == null || archive.length == 0) {
            throw new Exception("WEB_CREATIVE_ARCHIVE_INVALID");
        }
        Map<String, byte[]> files = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            byte[] buffer = new byte[16 * 1024];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                boolean directory = entry.isDirectory();
                String path = directory ? name.substring(0, name.length() - 1) : name;
                if (!isSafePath(path)) {
                    throw new Exception("WEB_CREATIVE_ARCHIVE_ENTRY_UNSAFE");
                }
                if (directory) {
                    continue;
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                int count;
                while ((count = zip.read(buffer)) >= 0) {
                    output.write(buffer, 0, count);
                }
                files.put(path, output.toByteArray());
            }
        } catch (IOException error) {
            throw new Exception("WEB_CREATIVE_ARCHIVE_INVALID", error);
        }
        if (entrypoint == null || !files.containsKey(entrypoint)) {
            throw new Exception("WEB_CREATIVE_ENTRYPOINT_MISSING");
        }
        return new DirichletCreativePackage(files, entrypoint);
    }

    private static boolean isSafePath(String path) {
        if (path.isEmpty() || path.indexOf('\\') >= 0 || path.indexOf('\0') >= 0) {
            return false;
        }
        for (String segment : path.split("/", -1)) {
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Configures the new WebView (JavaScript on for the bridge, file and content access off, media
     * may start without a gesture), attaches the bridge and loads the entrypoint from ORIGIN.
     * Archive entries are served from ORIGIN, every other request is refused (networkPolicy is not
     * read: no schema defines it, and unknown means deny), and navigation away from the page is
     * blocked.
     */
    void loadInto(WebView webView, DirichletCreativeWebBridge bridge, JSONObject networkPolicy) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        bridge.attach(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                if ("https".equals(url.getScheme()) && ORIGIN_HOST.equals(url.getHost()) && url.getPort() < 0) {
                    String path = url.getPath() == null ? "" : url.getPath();
                    byte[] data = files.get(path.startsWith("/") ? path.substring(1) : path);
                    if (data == null) {
                        return refuse(404, "Not Found");
                    }
                    String mimeType = mimeType(path);
                    // Text is served as UTF-8 unless the page declares otherwise.
                    String encoding = mimeType.startsWith("text/") || mimeType.endsWith("json") ? "utf-8" : null;
                    return new WebResourceResponse(mimeType, encoding, new ByteArrayInputStream(data));
                }
                return refuse(403, "Forbidden");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                bridge.onPageFinished();
            }
        });
        webView.loadUrl(ORIGIN + entrypoint);
    }

    private static WebResourceResponse refuse(int status, String reason) {
        return new WebResourceResponse("text/plain", "utf-8", status, reason,
                Collections.<String, String>emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    private static String mimeType(String path) {
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (extension) {
            case "html":
            case "htm":
                return "text/html";
            case "js":
            case "mjs":
                return "text/javascript";
            case "css":
                return "text/css";
            case "json":
                return "application/json";
            case "svg":
                return "image/svg+xml";
            case "png":
            case "gif":
            case "webp":
                return "image/" + extension;
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "mp4":
            case "webm":
                return "video/" + extension;
            case "mp3":
                return "audio/mpeg";
            case "woff":
            case "woff2":
            case "ttf":
            case "otf":
                return "font/" + extension;
            case "wasm":
                return "application/wasm";
            default:
                return "application/octet-stream";
        }
    }
}
