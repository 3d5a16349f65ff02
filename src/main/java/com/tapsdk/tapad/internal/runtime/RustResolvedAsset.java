package com.tapsdk.tapad.internal.runtime;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * Checks and reads the local file URIs that the core hands out for resolved assets.
 */
public final class RustResolvedAsset {

    private RustResolvedAsset() {
    }

    /**
     * True for any URI whose scheme is file, in any case. Never throws.
     */
    public static boolean isLocalFileUri(String uri) {
        if (uri == null) {
            return false;
        }
        try {
            return "file".equalsIgnoreCase(Uri.parse(uri).getScheme());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The file a file URI names. Only a URI with no host and an absolute path is accepted:
     * "file:///a/b" and "file:/a/b" pass, "file://host/a/b" and "file:a/b" fail. The file need
     * not exist yet, since staging files are created afterwards.
     */
    public static File requireLocalFile(String uri) throws IOException {
        if (!isLocalFileUri(uri)) {
            throw new IOException("local file URI required");
        }
        Uri parsed = Uri.parse(uri);
        String authority = parsed.getAuthority();
        String path = parsed.getPath();
        if ((authority != null && !authority.isEmpty()) || path == null || !path.startsWith("/")) {
            throw new IOException("local absolute file path required");
        }
        return new File(path);
    }

    /**
     * Reads the whole file. A missing, empty or over-long file, or one that shrinks while it is
     * read, fails.
     */
    public static byte[] readBounded(String uri, int maxBytes) throws IOException {
        return AssetTransferExecutor.readBounded(requireLocalFile(uri), maxBytes);
    }

    /**
     * readBounded, then strict UTF-8: malformed bytes fail instead of turning into U+FFFD.
     */
    public static String readUtf8Bounded(String uri, int maxBytes) throws IOException {
        return AssetTransferExecutor.decodeUtf8(readBounded(uri, maxBytes));
    }

    /**
     * What MediaPlayer.setDataSource(String) takes: the absolute path of a local file, or an http
     * or https stream URL unchanged. Anything else fails.
     */
    public static String mediaDataSource(String uri) throws IOException {
        if (isLocalFileUri(uri)) {
            return requireLocalFile(uri).getAbsolutePath();
        }
        String scheme = uri == null ? null : Uri.parse(uri).getScheme();
        if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
            return uri;
        }
        throw new IOException("unsupported media URI");
    }
}
