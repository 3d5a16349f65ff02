package com.tapsdk.tapad.internal.runtime.download;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.utils.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Download folders, file names and file checks shared by the download, install and cache code.
 */
public final class DownloadUtils {
    /** validateFile: the file's MD5 differs from the request's. */
    private static final int ERROR_MD5_MISMATCH = 1005;
    /**
     * validateFile: the file is missing or its size differs from the expected size. Not one of
     * the codes AndroidFileTransfer retries (1006, 1008, 1099), so a bad file is not fetched again.
     */
    private static final int ERROR_SIZE_MISMATCH = 1009;

    private static final String DOWNLOAD_FOLDER = "ad_downloads";

    private DownloadUtils() {
    }

    /**
     * A folder under the app's external files directory, or under its internal files directory
     * when external storage is unavailable. Both are TapADFileProvider roots, so the installer can
     * be given a content URI for a file here. Never null; the folder may not exist yet.
     */
    public static File getDefaultDownloadDir(Context context) {
        File external = context.getExternalFilesDir(null);
        return new File(external != null ? external : context.getFilesDir(), DOWNLOAD_FOLDER);
    }

    /**
     * The internal-storage folder when the default lies on external storage: a file downloaded
     * while external storage was unavailable stays findable. Never null.
     */
    public static File[] getLegacyDownloadDirs(Context context) {
        File internal = new File(context.getFilesDir(), DOWNLOAD_FOLDER);
        return internal.equals(getDefaultDownloadDir(context)) ? new File[0] : new File[]{internal};
    }

    /**
     * The URL's last path segment without query or fragment, e.g. "a.apk" for
     * "https://host/x/a.apk?t=1#f". Gives "" for a null URL, one without a path or one ending
     * in "/". Percent escapes are kept as they are.
     */
    public static String extractFileName(String url) {
        if (url == null) {
            return "";
        }
        String path = url;
        int cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            if (slash < 0) {
                return "";
            }
            path = path.substring(slash);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Replaces path separators, characters file systems refuse and control characters with '_',
     * and trims. "." and ".." (and null) give "".
     */
    public static String sanitizeFileName(String fileName) {
        if (fileName == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(fileName.length());
        for (int i = 0; i < fileName.length(); i++) {
            char c = fileName.charAt(i);
            builder.append(c < 0x20 || c == 0x7f || "/\\:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
        }
        String result = builder.toString().trim();
        return ".".equals(result) || "..".equals(result) ? "" : result;
    }

    /**
     * "<package>_<md5>_<app name>.apk", or "<package>_<md5>.apk" when the sanitized app name is
     * empty. The md5 is lowercased, so WasmPrivateFileApi's cache lookup recognises the file by its
     * package prefix and its "_md5_" or "_md5.apk" part.
     */
    public static String generateFileName(String packageName, String apkMd5, String appName) {
        String md5 = apkMd5 == null ? "" : apkMd5.toLowerCase(Locale.US);
        String name = sanitizeFileName(appName);
        return packageName + "_" + md5 + (name.isEmpty() ? "" : "_" + name) + ".apk";
    }

    /** False for a missing file, an empty expected value or a read failure. Case is ignored. */
    public static boolean verifyMd5(File file, String expectedMd5) {
        if (file == null || !file.isFile() || TextUtils.isEmpty(expectedMd5)) {
            return false;
        }
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, count);
            }
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest.digest()) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString().equalsIgnoreCase(expectedMd5.trim());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when NetworkUtils sees a usable network; false without ACCESS_NETWORK_STATE or when the
     * state cannot be read.
     */
    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.getNetworkType(context, false) != 0;
    }

    /**
     * An unknown size (expectedSize <= 0) always fits. Otherwise the free space of dir, or of its
     * nearest existing parent, must hold the bytes still missing after reusableBytes.
     */
    public static boolean hasEnoughStorage(File dir, long expectedSize, long reusableBytes) {
        if (expectedSize <= 0) {
            return true;
        }
        File existing = dir;
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        if (existing == null) {
            return false;
        }
        return existing.getUsableSpace() >= expectedSize - Math.max(0L, reusableBytes);
    }

    /**
     * 0 when the file is valid for the request. Verify type 1 only needs the file to exist. Else a
     * positive expected size must match the length exactly (ERROR_SIZE_MISMATCH) and a non-empty
     * md5 must match the content (ERROR_MD5_MISMATCH). A null request or a missing file gives
     * ERROR_SIZE_MISMATCH.
     */
    public static int validateFile(AndroidDownloadRequest request, File file) {
        if (request == null || file == null || !file.isFile()) {
            return ERROR_SIZE_MISMATCH;
        }
        if (request.getApkVerifyType() == 1) {
            return 0;
        }
        if (request.getExpectedSize() > 0 && file.length() != request.getExpectedSize()) {
            return ERROR_SIZE_MISMATCH;
        }
        if (!TextUtils.isEmpty(request.getMd5()) && !verifyMd5(file, request.getMd5())) {
            return ERROR_MD5_MISMATCH;
        }
        return 0;
    }

    /** Copies src over dst. On failure a partly written dst is deleted and false returned. */
    public static boolean copyFile(File src, File dst) {
        if (src == null || dst == null || !src.isFile()) {
            return false;
        }
        try (InputStream input = new FileInputStream(src);
             OutputStream output = new FileOutputStream(dst)) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = input.read(buffer)) >= 0) {
                output.write(buffer, 0, count);
            }
            return true;
        } catch (Exception e) {
            dst.delete();
            return false;
        }
    }
}
