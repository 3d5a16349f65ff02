/*
 * Carries out install commands: requesting an APK install, watching a package for add or replace
 * broadcasts, unwatching it, and checking whether it is installed. execute dispatches on the
 * operation code. requestInstall finds the APK either from a direct path confined to the download
 * cache roots or through WasmPrivateFileApi.resolveCachedApk, then posts the install activity
 * launch to mainHandler. Launch failures and package changes are reported as install events to
 * DirichletRuntime. Watches are receivers kept in packageWatches by task id; release unregisters
 * them all.
 */
package com.tapsdk.tapad.internal.runtime.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import com.tapsdk.tapad.internal.install.InstallPermissionCompat;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.download.DownloadUtils;
import com.tapsdk.tapad.internal.runtime.file.WasmPrivateFileApi;
import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol.InstallCmd;
import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol.InstallEvent;
import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol.InstallFailure;
import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class AndroidInstallHost {

    private static final String TAG = "AndroidInstallHost";
    /**
     * Requests longer than this are rejected with -1 before any JSON parsing.
     */
    private static final int MAX_REQUEST_CHARS = 64 * 1024;
    /**
     * Needs at least two dot-separated segments, each starting with a letter: "com.example"
     * matches, while "example" and "1a.b" do not.
     */
    private static final Pattern PACKAGE_NAME =
            Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");

    private final Context context;
    private final Handler mainHandler;
    /**
     * Holds at most one receiver per task id, because watchPackage unwatches any existing entry
     * before registering.
     */
    private final SparseArray<BroadcastReceiver> packageWatches = new SparseArray<>();

    public AndroidInstallHost(Context context, Handler mainHandler) {
        // The application context is used for receiver registration and activity starts, so the
        // launch needs FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
        this.mainHandler = mainHandler;
    }

    public boolean canRequestPackageInstalls() {
        // Any state other than NOT_REQUIRED or GRANTED reports false.
        InstallPermissionCompat.State state = InstallPermissionCompat.getState(context);
        return state == InstallPermissionCompat.State.NOT_REQUIRED
                || state == InstallPermissionCompat.State.GRANTED;
    }

    // Operations: 1 request install, 2 watch package, 3 unwatch package, 4 is package installed
    public int execute(int operation, int taskId, String payload, String extra) {
        // UNWATCH_PACKAGE returns 1 even when no watch existed for the task.
        switch (operation) {
            case InstallCmd.REQUEST_APK_INSTALL:
                return requestInstall(taskId, payload);
            case InstallCmd.WATCH_PACKAGE:
                return watchPackage(taskId, payload) ? 1 : 0;
            case InstallCmd.UNWATCH_PACKAGE:
                unwatchPackage(taskId);
                return 1;
            case InstallCmd.IS_PACKAGE_INSTALLED:
                return isPackageInstalled(payload) ? 1 : 0;
            default:
                return -1;
        }
    }

    // Returns 1 when posted, -1 on a bad request, -2 when no APK was found, -3 when posting failed
    private int requestInstall(int taskId, String requestJson) {
        // Non-positive task ids, empty requests and oversized requests all give -1.
        if (taskId <= 0 || TextUtils.isEmpty(requestJson)
                || requestJson.length() > MAX_REQUEST_CHARS) {
            return -1;
        }
        final File apk;
        try {
            // Parse errors give -1 here, while a request that parses but finds no APK gives -2
            // below.
            apk = resolveFile(new JSONObject(requestJson));
        } catch (Throwable t) {
            return -1;
        }
        if (apk == null || !apk.isFile()) {
            return -2;
        }
        // The launch runs later on mainHandler, so 1 only means it was queued. A failure inside it
        // is reported asynchronously as INSTALLER_FAILED with CONTAINER_START_FAILED for the same
        // taskId.
        boolean posted = mainHandler.post(() -> {
            try {
                invokeMediaHook();
                Intent intent = Stub_Install_or_OpenApp_Translucent_Activity.newIntent(
                        context, apk, taskId);
                // Android requires this flag when startActivity is called from a non-Activity
                // context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Throwable t) {
                DirichletRuntime.getInstance().triggerInstallEvent(
                        InstallEvent.INSTALLER_FAILED, taskId,
                        InstallFailure.CONTAINER_START_FAILED, -1, -1,
                        safeMessage(t));
            }
        });
        return posted ? 1 : -3;
    }

    /**
     * A direct filePath is used only when it is an existing .apk inside a download cache root.
     * Otherwise the cacheQuery object is resolved, and a missing query gives null, which becomes
     * -2.
     */
    private File resolveFile(JSONObject request) {
        String filePath = request.optString("filePath", "");
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.isFile() && file.getName().toLowerCase(Locale.US).endsWith(".apk")
                    && insideDownloadCache(file)) {
                return file;
            }
        }
        JSONObject query = request.optJSONObject("cacheQuery");
        return query == null ? null : WasmPrivateFileApi.resolveCachedApk(context, query);
    }

    private boolean insideDownloadCache(File file) {
        try {
            // The canonical path resolves ".." and symlinks before the prefix test; any exception
            // makes the file count as outside.
            String path = file.getCanonicalPath();
            if (isUnderRoot(DownloadUtils.getDefaultDownloadDir(context), path)) {
                return true;
            }
            File[] legacyRoots = DownloadUtils.getLegacyDownloadDirs(context);
            if (legacyRoots != null) {
                for (File legacyRoot : legacyRoots) {
                    if (isUnderRoot(legacyRoot, path)) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Only paths strictly below the root pass: the root itself fails, and the separator keeps
     * sibling directories sharing a prefix out.
     */
    private static boolean isUnderRoot(File root, String path) throws IOException {
        if (root == null) {
            return false;
        }
        String rootPath = root.getCanonicalPath();
        return path.startsWith(rootPath + File.separator);
    }

    private boolean watchPackage(int taskId, String packageName) {
        // Calling again for the same task replaces the old watch, because the previous receiver is
        // unregistered first.
        if (taskId <= 0 || !validPackageName(packageName)) return false;
        unwatchPackage(taskId);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // The filter receives every package's broadcasts, so events whose package part
                // differs from the watched name are dropped.
                if (intent == null || intent.getData() == null
                        || !packageName.equals(intent.getData().getSchemeSpecificPart())) {
                    return;
                }
                // An ADDED broadcast with EXTRA_REPLACING belongs to an update, which also sends
                // PACKAGE_REPLACED. Skipping it reports each update once, as 2, and a fresh
                // install as 1.
                if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())
                        && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    return;
                }
                boolean upgrade = Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction());
                DirichletRuntime.getInstance().triggerInstallEvent(
                        InstallEvent.PACKAGE_CHANGED, taskId,
                        upgrade ? 2 : 1,
                        -1, -1, null);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        try {
            // RECEIVER_NOT_EXPORTED exists from API 33; older versions use the overload without
            // flags. Both deliver callbacks on mainHandler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, null, mainHandler,
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter, null, mainHandler);
            }
            // The receiver is stored only after registration succeeds; on failure the method
            // returns false, and the task's old watch is already gone.
            packageWatches.put(taskId, receiver);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private void unwatchPackage(int taskId) {
        BroadcastReceiver receiver = packageWatches.get(taskId);
        // The entry is removed before unregistering, and unregister ignores errors, so unwatching
        // an unknown or stale task is harmless.
        packageWatches.remove(taskId);
        unregister(receiver);
    }

    private void unregister(BroadcastReceiver receiver) {
        if (receiver == null) return;
        try {
            context.unregisterReceiver(receiver);
        } catch (Throwable ignored) {
        }
    }

    private boolean isPackageInstalled(String packageName) {
        if (!validPackageName(packageName)) return false;
        try {
            // A missing package makes getPackageInfo throw NameNotFoundException, which is caught
            // here as false.
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean validPackageName(String value) {
        return value != null && value.length() <= 255 && PACKAGE_NAME.matcher(value).matches();
    }

    public void release() {
        // Every receiver is unregistered before the map is cleared, so none stays registered
        // against the application context.
        for (int i = packageWatches.size() - 1; i >= 0; --i) {
            unregister(packageWatches.valueAt(i));
        }
        packageWatches.clear();
    }

    private static String safeMessage(Throwable t) {
        String message = t == null ? null : t.getMessage();
        // Guarantees a non-empty message for the failure event when the throwable has none.
        return TextUtils.isEmpty(message) ? "android install host failure" : message;
    }

    private void invokeMediaHook() {
        try {
            // Hook failures are swallowed so they never stop the install activity from launching.
            DirichletRuntime.getInstance().invokeMediaPreConversionHook("install", null);
        } catch (Throwable ignored) {
        }
    }
}
