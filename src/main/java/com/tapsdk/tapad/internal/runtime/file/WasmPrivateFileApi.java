/*
 * Answers file queries (exists, is a file, is a directory, length) for JSON requests that name a
 * storage scope and a relative path, resolving them only to files inside app-private roots. call
 * hands the request to resolve, which either does a cached-APK lookup or a scope-plus-path lookup.
 * Every path goes through resolveRelative, which canonicalizes it and rejects anything that lands
 * outside its root. resolveCachedApk tries candidate file names from the request across the
 * default and legacy download roots, then falls back to scanning APKs newest first;
 * isValidCachedApk decides each match. Parse or I/O failures become null, which call maps to 0, or
 * to -1 for length.
 */
package com.tapsdk.tapad.internal.runtime.file;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.runtime.download.DownloadUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WasmPrivateFileApi {

    private static final String TAG = "WasmPrivateFileApi";

    private static final int CMD_EXISTS = 0;
    private static final int CMD_IS_FILE = 1;
    private static final int CMD_IS_DIR = 2;
    private static final int CMD_LENGTH = 3;

    private WasmPrivateFileApi() {
    }

    /**
     * An unresolvable request gives 0 for the boolean commands and -1 for CMD_LENGTH, so a length
     * caller can tell a missing target from an empty file; an unknown cmd also gives -1.
     */
    public static int call(Context context, int cmd, String requestJson, int maxBytes) {
        File target = resolve(context, requestJson);
        if (target == null) {
            return cmd == CMD_LENGTH ? -1 : 0;
        }
        switch (cmd) {
            case CMD_EXISTS:
                return target.exists() ? 1 : 0;
            case CMD_IS_FILE:
                return target.isFile() ? 1 : 0;
            case CMD_IS_DIR:
                return target.isDirectory() ? 1 : 0;
            case CMD_LENGTH:
                if (!target.isFile()) {
                    return -1;
                }
                long length = target.length();
                // Lengths are clamped instead of cast, because casting 3,000,000,000 to int would
                // wrap to a negative value and read as the error code.
                return length > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) length;
            default:
                return -1;
        }
    }

    private static File resolve(Context context, String requestJson) {
        if (context == null) {
            return null;
        }
        try {
            // A null request is parsed as an empty object, so scope and path become "" and
            // resolution ends in null; malformed JSON is caught below and also gives null.
            JSONObject request = new JSONObject(requestJson == null ? "{}" : requestJson);
            String scope = request.optString("scope", "");
            String relativePath = request.optString("path", "");
            // The cacheResolve flag is only honoured for the download_cache scope; in every other
            // case the path is resolved literally under the scope root.
            if ("download_cache".equals(scope) && request.optBoolean("cacheResolve", false)) {
                return resolveCachedApk(context, request);
            }
            return resolvePrivateFile(context, scope, relativePath);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unknown scopes get a null root and so a null result; IOExceptions from canonicalization are
     * swallowed into null as well.
     */
    public static File resolvePrivateFile(Context context, String scope, String relativePath) {
        try {
            if ("download_cache".equals(scope)) {
                return resolveDownloadCacheFile(context, relativePath);
            }
            return resolveRelative(rootForScope(context, scope), relativePath);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The default download dir wins whenever its file exists, and legacy roots are only searched
     * otherwise. When nothing exists, the unverified default-root path is returned, so exists() in
     * call still reports 0.
     */
    private static File resolveDownloadCacheFile(Context context, String relativePath) throws IOException {
        File defaultRoot = DownloadUtils.getDefaultDownloadDir(context);
        File preferred = resolveRelative(defaultRoot, relativePath);
        if (preferred != null && preferred.exists()) {
            return preferred;
        }
        File[] legacyRoots = DownloadUtils.getLegacyDownloadDirs(context);
        for (File legacyRoot : legacyRoots) {
            File candidate = resolveRelative(legacyRoot, relativePath);
            if (candidate != null && candidate.exists()) {
                return candidate;
            }
        }
        return preferred;
    }

    public static File resolveCachedApk(Context context, JSONObject request) {
        if (context == null || request == null) {
            return null;
        }
        try {
            // Roots come default first and names in insertion order, so the first valid hit is
            // decided by root priority and then by name priority.
            List<File> roots = downloadCacheRoots(context);
            Set<String> candidates = cacheCandidateNames(request);
            for (File root : roots) {
                for (String fileName : candidates) {
                    File target = resolveRelative(root, fileName);
                    if (isValidCachedApk(context, target, request)) {
                        return target;
                    }
                }
            }
            String packageName = request.optString("packageName", "");
            // Without a package name the full-directory scan is skipped, so only the explicitly
            // named candidates can match.
            if (TextUtils.isEmpty(packageName)) {
                return null;
            }
            // Fall back to scanning every cached APK, newest first
            for (File root : roots) {
                // The listing is flat, so subdirectories are not searched; a root that cannot be
                // listed yields null and is skipped.
                File[] files = root != null ? root.listFiles(file -> file != null
                        && file.isFile()
                        && file.getName().toLowerCase(Locale.US).endsWith(".apk")) : null;
                if (files == null || files.length == 0) {
                    continue;
                }
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File left, File right) {
                        // lastModified is compared descending, so a file stamped 2000 is checked
                        // before one stamped 1000.
                        return Long.compare(right.lastModified(), left.lastModified());
                    }
                });
                for (File file : files) {
                    if (isValidCachedApk(context, file, request)) {
                        return file;
                    }
                }
            }
        } catch (Throwable t) {
        }
        // Reached when no candidate validates, or when any Throwable (for example from hashing or
        // archive parsing) stopped the search.
        return null;
    }

    private static List<File> downloadCacheRoots(Context context) throws IOException {
        List<File> roots = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        addDownloadCacheRoot(roots, seen, DownloadUtils.getDefaultDownloadDir(context));
        File[] legacyRoots = DownloadUtils.getLegacyDownloadDirs(context);
        for (File legacyRoot : legacyRoots) {
            addDownloadCacheRoot(roots, seen, legacyRoot);
        }
        return roots;
    }

    private static void addDownloadCacheRoot(List<File> roots, Set<String> seen, File root) throws IOException {
        if (root == null) {
            return;
        }
        // Roots are compared by canonical path, so a directory reachable through two paths or a
        // symlink is searched only once.
        File canonical = root.getCanonicalFile();
        if (seen.add(canonical.getPath())) {
            roots.add(canonical);
        }
    }

    /**
     * Names are added in the order path, legacyFileNames, cacheUrls, urls, url. The LinkedHashSet
     * keeps the first position of a duplicate, which fixes lookup priority.
     */
    private static Set<String> cacheCandidateNames(JSONObject request) {
        Set<String> names = new LinkedHashSet<>();
        addSafeCandidateName(names, request.optString("path", ""));
        addCandidateArray(names, request.optJSONArray("legacyFileNames"), false);
        addCandidateArray(names, request.optJSONArray("cacheUrls"), true);
        addCandidateArray(names, request.optJSONArray("urls"), true);
        addUrlCandidateName(names, request.optString("url", ""));
        return names;
    }

    /**
     * The urls flag picks between taking the file name out of a URL and using the value as a
     * literal name; non-string entries become "" and are dropped.
     */
    private static void addCandidateArray(Set<String> names, JSONArray values, boolean urls) {
        if (values == null) {
            return;
        }
        for (int i = 0; i < values.length(); i++) {
            String value = values.optString(i, "");
            if (urls) {
                addUrlCandidateName(names, value);
            } else {
                addSafeCandidateName(names, value);
            }
        }
    }

    private static void addUrlCandidateName(Set<String> names, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        addSafeCandidateName(names, DownloadUtils.extractFileName(url));
    }

    /**
     * Rejecting separators, NUL, "." and ".." keeps each candidate a single name directly inside a
     * root; resolveRelative repeats the containment check anyway.
     */
    private static void addSafeCandidateName(Set<String> names, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        if (value.contains("/") || value.contains("\\") || value.contains("\0")
                || ".".equals(value) || "..".equals(value)) {
            return;
        }
        names.add(value);
    }

    /**
     * Checks run from cheapest to costliest: regular file, .apk suffix, package match, then size,
     * and only then a full MD5 hash.
     */
    private static boolean isValidCachedApk(Context context, File target, JSONObject request) {
        if (target == null || !target.isFile()) {
            return false;
        }
        if (!target.getName().toLowerCase(Locale.US).endsWith(".apk")) {
            return false;
        }
        String packageName = request.optString("packageName", "");
        if (!TextUtils.isEmpty(packageName) && !cachedApkMatchesPackage(context, target, packageName)) {
            return false;
        }
        // Verify type 1 skips the size and md5 checks
        if (request.optInt("apkVerifyType", 0) == 1) {
            return true;
        }
        // A size is required unless verify type is 1, and it must be within 9 bytes. For an
        // expected size of 1000, a file of 1009 passes and 1010 fails; a missing expectedSize (-1)
        // always fails.
        long expectedSize = request.optLong("expectedSize", -1L);
        if (expectedSize < 0 || absoluteDifference(target.length(), expectedSize) >= 10L) {
            return false;
        }
        String expectedMd5 = request.optString("md5", "");
        if (TextUtils.isEmpty(expectedMd5)) {
            return true;
        }
        String lowerName = target.getName().toLowerCase(Locale.US);
        String lowerMd5 = expectedMd5.toLowerCase(Locale.US);
        // A name that carries the MD5, such as "pkg_<md5>_x.apk" or one ending "_<md5>.apk", is
        // accepted without hashing; the match ignores case.
        if (lowerName.contains("_" + lowerMd5 + "_") || lowerName.endsWith("_" + lowerMd5 + ".apk")) {
            return true;
        }
        return DownloadUtils.verifyMd5(target, expectedMd5);
    }

    private static boolean cachedApkMatchesPackage(Context context, File target, String packageName) {
        // A "packageName_" file prefix is accepted without opening the archive. Otherwise the APK
        // is parsed through PackageManager, and any parse failure counts as a mismatch.
        if (target.getName().startsWith(packageName + "_")) {
            return true;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageArchiveInfo(target.getAbsolutePath(), 0);
            return packageInfo != null && packageName.equals(packageInfo.packageName);
        } catch (Throwable t) {
            return false;
        }
    }

    private static long absoluteDifference(long left, long right) {
        return left >= right ? left - right : right - left;
    }

    /**
     * Maps scope names to roots. The external directories can be null when external storage is
     * unavailable, and unknown scopes return null; both make resolveRelative return null.
     */
    private static File rootForScope(Context context, String scope) {
        if ("cache".equals(scope)) {
            return context.getCacheDir();
        }
        if ("files".equals(scope)) {
            return context.getFilesDir();
        }
        if ("external_cache".equals(scope)) {
            return context.getExternalCacheDir();
        }
        if ("external_files".equals(scope)) {
            return context.getExternalFilesDir(null);
        }
        if ("download_cache".equals(scope)) {
            return DownloadUtils.getDefaultDownloadDir(context);
        }
        return null;
    }

    /**
     * Absolute paths are refused outright. The rest is canonicalized so ".." and symlinks are
     * resolved before the prefix test; "a/../../x" lands above the root and returns null.
     */
    private static File resolveRelative(File root, String relativePath) throws IOException {
        if (root == null || TextUtils.isEmpty(relativePath)) {
            return null;
        }
        if (new File(relativePath).isAbsolute()) {
            return null;
        }
        File canonicalRoot = root.getCanonicalFile();
        File target = new File(canonicalRoot, relativePath).getCanonicalFile();
        String rootPath = canonicalRoot.getPath();
        String targetPath = target.getPath();
        // The appended separator stops root "/data/cache" from accepting "/data/cache2/x"; the
        // root itself is allowed.
        if (targetPath.equals(rootPath) || targetPath.startsWith(rootPath + File.separator)) {
            return target;
        }
        return null;
    }
}
