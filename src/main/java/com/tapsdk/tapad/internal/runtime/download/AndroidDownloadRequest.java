/*
 * Holds an immutable description of one download: one or more URLs, each with an expiry time, plus
 * the target directory and file name, integrity fields, headers, timeouts and a retry limit.
 * Values are gathered in the Builder, and build checks them, fills in defaults and copies them
 * into the request. The URL and expiry lists are copied and the headers deep-copied, so later
 * changes to the Builder do not reach a built request.
 */
package com.tapsdk.tapad.internal.runtime.download;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AndroidDownloadRequest {
    private final List<String> urls;
    /**
     * Kept index for index with urls, because url(String, long) adds to both lists together.
     */
    private final List<Long> urlExpiryEpochSeconds;
    private final String fileName;
    private final String targetDirectory;
    private final String md5;
    private final int apkVerifyType;
    private final boolean resumable;
    private final Map<String, List<String>> headers;
    private final int connectTimeout;
    private final int readTimeout;
    private final int maxRetries;
    /**
     * -1 means the size is unknown.
     */
    private final long expectedSize;

    /**
     * Skips entries whose key or value list is null. Each list is copied and wrapped read-only,
     * and null or empty input yields an empty map.
     */
    private static Map<String, List<String>> copyHeaders(Map<String, List<String>> headers) {
        if (headers == null || headers.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, List<String>> copy = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            copy.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
        }
        return Collections.unmodifiableMap(copy);
    }

    public int getApkVerifyType() {
        return apkVerifyType;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public long getExpectedSize() {
        return expectedSize;
    }

    public String getFileName() {
        return fileName;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public String getMd5() {
        return md5;
    }

    /**
     * build rejects an empty URL list and is the only path to the constructor, so this always
     * returns the first URL.
     */
    public String getPrimaryUrl() {
        return urls.isEmpty() ? null : urls.get(0);
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public String getTargetDirectory() {
        return targetDirectory;
    }

    /**
     * Returns null for an index out of range, not an exception.
     */
    public String getUrl(int index) {
        if (index < 0 || index >= urls.size()) {
            return null;
        }
        return urls.get(index);
    }

    public int getUrlCount() {
        return urls.size();
    }

    /**
     * Returns Long.MAX_VALUE for an index out of range, which counts as never expiring.
     */
    public long getUrlExpiryEpochSeconds(int index) {
        if (index < 0 || index >= urlExpiryEpochSeconds.size()) {
            return Long.MAX_VALUE;
        }
        return urlExpiryEpochSeconds.get(index);
    }

    public boolean isResumable() {
        return resumable;
    }

    /**
     * The comparison is strict: a URL with expiry 1000 is still valid at 999 but not at 1000.
     */
    public boolean isUrlValidAt(int index, long epochSeconds) {
        return getUrlExpiryEpochSeconds(index) > epochSeconds;
    }

    private AndroidDownloadRequest(Builder builder) {
        this.urls = new ArrayList<>(builder.urls);
        this.urlExpiryEpochSeconds = new ArrayList<>(builder.urlExpiryEpochSeconds);
        this.fileName = builder.fileName;
        this.targetDirectory = builder.targetDirectory;
        this.md5 = builder.md5;
        this.expectedSize = builder.expectedSize;
        this.apkVerifyType = builder.apkVerifyType;
        this.resumable = builder.resumable;
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        this.maxRetries = builder.maxRetries;
        this.headers = copyHeaders(builder.headers);
    }

    public static class Builder {
        private final List<String> urls = new ArrayList<>();
        private final List<Long> urlExpiryEpochSeconds = new ArrayList<>();
        private String fileName;
        private String targetDirectory;
        private String md5;
        private long expectedSize = -1L;
        private int apkVerifyType = -1;
        private boolean resumable = true;
        private Map<String, List<String>> headers;
        private int connectTimeout = 15000;
        private int readTimeout = 60000;
        private int maxRetries = 0;

        public Builder apkVerifyType(int apkVerifyType) {
            this.apkVerifyType = apkVerifyType;
            return this;
        }

        /**
         * fileName and md5 are not checked. Timeouts of zero or less are reset to their defaults,
         * and maxRetries is clamped to 0..3, so 5 becomes 3 and -2 becomes 0. These normalized
         * values are also written back into the Builder's own fields.
         */
        public AndroidDownloadRequest build() {
            if (urls.isEmpty()) {
                throw new IllegalArgumentException("At least one URL is required");
            }

            if (targetDirectory == null || targetDirectory.isEmpty()) {
                throw new IllegalArgumentException("Target directory is required");
            }

            this.connectTimeout = connectTimeout <= 0 ? 15000 : connectTimeout;
            this.readTimeout = readTimeout <= 0 ? 60000 : readTimeout;
            this.maxRetries = Math.max(0, Math.min(maxRetries, 3));
            return new AndroidDownloadRequest(this);
        }

        public Builder connectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder expectedSize(long expectedSize) {
            this.expectedSize = expectedSize;
            return this;
        }

        public Builder fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        /**
         * Appends rather than replaces, so repeating a key gives that header several values.
         */
        public Builder header(String key, String value) {
            if (headers == null) {
                headers = new HashMap<>();
            }

            List<String> values = headers.get(key);
            if (values == null) {
                values = new ArrayList<>();
                headers.put(key, values);
            }
            values.add(value);
            return this;
        }

        /**
         * Replaces any values already added through header().
         */
        public Builder headers(Map<String, List<String>> headers) {
            this.headers = headers;
            return this;
        }

        public Builder maxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        public Builder md5(String md5) {
            this.md5 = md5;
            return this;
        }

        public Builder readTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public Builder resumable(boolean resumable) {
            this.resumable = resumable;
            return this;
        }

        public Builder targetDirectory(String targetDirectory) {
            this.targetDirectory = targetDirectory;
            return this;
        }

        public Builder url(String url) {
            return url(url, Long.MAX_VALUE);
        }

        /**
         * A null or empty URL is skipped without error, so neither list grows and the two stay
         * aligned.
         */
        public Builder url(String url, long expiryEpochSeconds) {
            if (url != null && !url.isEmpty()) {
                this.urls.add(url);
                this.urlExpiryEpochSeconds.add(expiryEpochSeconds);
            }
            return this;
        }
    }
}
