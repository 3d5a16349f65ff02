/*
 * Builds intents for opening an installed app and for installing a downloaded APK. For installs,
 * it first derives a content Uri from a FileProvider authority made of the package name plus a
 * fixed suffix. If the provider fails, it builds the same kind of Uri by hand. The Uri is then
 * wrapped in a VIEW intent that grants read access.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.tapsdk.tapad.internal.TapADFileProvider;

import java.io.File;
import java.io.IOException;

public class IntentUtil {

    private static final String TAG = "IntentUtil";

    public static Intent getOpenAppTaskIntent(Context context, String packageName) {
        // A null or empty package name is rejected before the PackageManager is asked. Any failure
        // of the lookup is rethrown wrapped in a RuntimeException.
        if (packageName == null || packageName.length() == 0) {
            throw new IllegalArgumentException("packageName is null!");
        }
        try {
            // PackageManager returns null when the package has no launchable activity, and that
            // null is passed through.
            return context.getPackageManager().getLaunchIntentForPackage(packageName);
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }
    }

    /**
     * 尝试以只读方式打开 Uri 的文件描述符，判断其是否可读。
     * 任何异常都返回 false。
     */
    public static boolean canOpenUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return false;
        }
        ParcelFileDescriptor pfd = null;
        try {
            pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            return pfd != null;
        } catch (Throwable t) {
            return false;
        } finally {
            // The descriptor is closed whether or not the open succeeded; close errors are
            // ignored.
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static final String FILE_PROVIDER_AUTHORITY_SUFFIX = ".com.tds.ad.fileprovider";

    /**
     * 为安装 intent 构建 content:// Uri：优先使用 FileProvider，
     * 失败时退回到手动构造的 external_files Uri。
     */
    private static Uri getContentUriForInstall(Context context, File file) {
        String authority = context.getPackageName() + FILE_PROVIDER_AUTHORITY_SUFFIX;
        try {
            // Any exception from the provider, including IllegalArgumentException, falls through
            // to the hand-built Uri below.
            Uri fpUri = TapADFileProvider.getUriForFile(context, authority, file);
            canOpenUri(context, fpUri);
            return fpUri;
        } catch (IllegalArgumentException iae) {
        } catch (Throwable t) {
        }

        Uri builtUri = buildContentUri(authority, file);
        canOpenUri(context, builtUri);
        return builtUri;
    }

    /**
     * 返回给定下载文件用于安装的 content:// Uri；file 或 context 为空时返回 null。
     */
    public static Uri getInstallFileUri(Context context, File file) {
        if (file == null) {
            return null;
        }
        if (context == null) {
            return null;
        }
        return getContentUriForInstall(context, file);
    }

    /**
     * 构建安装 APK 的 intent，并授予 Uri 读权限；fileUri 为 null 时抛 IllegalArgumentException。
     */
    public static Intent getInstallTaskIntent(Uri fileUri) {
        if (fileUri == null) {
            throw new IllegalArgumentException("fileUri is illegal!");
        }
        String type = "application/vnd.android.package-archive";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, type);
        // Lets the app that handles the VIEW intent read the content Uri through this grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * 按 "external_files/" + 绝对路径(去掉开头的 "/") 构造 content:// Uri，
     * 授权为 "<packageName>.com.tds.ad.fileprovider"。
     */
    private static Uri buildContentUri(String authority, File file) {
        String path = file.getAbsolutePath();
        String relativePath = path.startsWith("/") ? path.substring(1) : path;
        return new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .appendPath("external_files")
                .appendEncodedPath(relativePath)
                .build();
    }
}
