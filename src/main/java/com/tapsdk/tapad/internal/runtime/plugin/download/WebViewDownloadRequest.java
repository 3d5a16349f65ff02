/*
 * Holds the arguments of a WebView download callback as an immutable value, turning each null
 * string into an empty one, and resolves a file name once in the constructor. Resolution tries the
 * Content-Disposition filename first, then URLUtil.guessFileName, then
 * DownloadUtils.extractFileName. It sanitizes the result and falls back to a timestamped name.
 * isApk then classifies the download by that name or by the MIME type.
 */
package com.tapsdk.tapad.internal.runtime.plugin.download;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.tapsdk.tapad.internal.runtime.download.DownloadUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebViewDownloadRequest {

    /**
     * Matches filename= or filename*= with an optional UTF-8'' prefix and optional quotes, and
     * captures up to the next quote or semicolon. For attachment; filename="game.apk" group 1 is
     * game.apk, and percent escapes are left undecoded.
     */
    private static final Pattern FILENAME_PATTERN = Pattern.compile(
            "filename\\*?=(?:UTF-8'')?\"?([^\";]+)\"?"
    );

    public final String url;
    public final String userAgent;
    public final String contentDisposition;
    public final String mimeType;
    public final long size;
    public final String fileName;

    public WebViewDownloadRequest(
            String url,
            String userAgent,
            String contentDisposition,
            String mimeType,
            long size
    ) {
        this.url = url != null ? url : "";
        this.userAgent = userAgent != null ? userAgent : "";
        this.contentDisposition = contentDisposition != null ? contentDisposition : "";
        this.mimeType = mimeType != null ? mimeType : "";
        this.size = size;
        // Runs after the null replacements, so resolution always receives non-null strings.
        this.fileName = resolveFileName(this.url, this.contentDisposition, this.mimeType);
    }

    private static String fileNameFromContentDisposition(String contentDisposition) {
        if (TextUtils.isEmpty(contentDisposition)) {
            return null;
        }
        try {
            Matcher matcher = FILENAME_PATTERN.matcher(contentDisposition);
            if (matcher.find()) {
                return matcher.group(1);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static String resolveFileName(
            String url,
            String contentDisposition,
            String mimeType
    ) {
        String fileName = fileNameFromContentDisposition(contentDisposition);
        if (TextUtils.isEmpty(fileName)) {
            fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        }
        if (TextUtils.isEmpty(fileName)) {
            fileName = DownloadUtils.extractFileName(url);
        }
        fileName = DownloadUtils.sanitizeFileName(fileName);
        if (TextUtils.isEmpty(fileName)) {
            // The timestamp name has no extension, so isApk then depends on mimeType alone.
            fileName = "download_" + System.currentTimeMillis();
        }
        return fileName;
    }

    public boolean isApk() {
        return fileName.toLowerCase(Locale.US).endsWith(".apk")
                || "application/vnd.android.package-archive".equalsIgnoreCase(mimeType);
    }
}
