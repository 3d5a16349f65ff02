/*
 * Shows a bottom download bar for downloads that a WebView starts, runs them through
 * AndroidDownloadHost, and reacts when they finish. handleDownloadStart resets the shared state.
 * For an APK whose package is already installed, it launches that app instead of downloading.
 * Otherwise it builds the download config on an IO thread and looks for a reusable finished file
 * there, then returns to the main thread to either finish from the cache or start a new task.
 * Observer callbacks only count when they carry currentDownloadId. A finished APK raises a
 * Dirichlet install event; any other file is opened through the FileProvider. The state icon
 * pauses, resumes or retries the task, the close icon cancels it, and destroy() stops any further
 * work.
 */
package com.tapsdk.tapad.internal.runtime.plugin.download;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.Constants;
import com.tapsdk.tapad.internal.InterErrCode;
import com.tapsdk.tapad.internal.TapADFileProvider;
import com.tapsdk.tapad.internal.observability.InterErrorUtils;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.download.AndroidDownloadHost;
import com.tapsdk.tapad.internal.runtime.download.AndroidDownloadRequest;
import com.tapsdk.tapad.internal.runtime.download.DownloadUtils;
import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * WebView 页内下载控制：创建 Android 下载任务并在底部下载条展示下载状态。
 * 成功后打开文件，失败时恢复可重试状态，可取消、可暂停/继续，页面销毁时取消下载。
 */
public final class WebViewDownloadController {

    /**
     * Task lifecycle. FAILED lets the state icon retry, and COMPLETED lasts only until the delayed
     * dismiss moves it back to IDLE.
     */
    public enum State {
        IDLE,
        DOWNLOADING,
        PAUSED,
        FAILED,
        COMPLETED
    }

    /**
     * Time the bar stays visible after a finished download before hideCompletedDownloadUi hides
     * it.
     */
    private static final long COMPLETED_DISMISS_DELAY_MS = 300L;
    /**
     * Minimum bar height in dp, converted to pixels by dp().
     */
    private static final int DOWNLOAD_BAR_HEIGHT_DP = 70;

    private final Context context;
    private final View downloadView;
    private final ProgressBar progressBar;
    private final ImageView closeIcon;
    private final ImageView stateIcon;
    private final TextView fileNameText;
    private final TextView fileSizeText;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String packageName;
    private final String appName;
    private final String apkMd5;
    private final long apkSize;
    private final int apkVerifyType;
    /**
     * When instanceId and surfaceId are both positive, tracking uses the instance-scoped
     * interaction event. When sessionId is not positive, tracking is turned off.
     */
    private final int instanceId;
    private final int surfaceId;
    private final int sessionId;

    /**
     * Also serves as an identity token: async preparation results are dropped if this reference
     * has changed meanwhile.
     */
    private WebViewDownloadRequest currentRequest;
    /**
     * Built on the IO thread in handleDownloadStart. It stays null until that finishes and is
     * cleared when a new request arrives or the download is cancelled.
     */
    private AndroidDownloadRequest currentConfig;
    /**
     * -1 means no task. Host ids above 0 are valid, and a start that returns 0 or less is treated
     * as a failure.
     */
    private int currentDownloadId = -1;
    private State state = State.IDLE;
    private boolean destroyed = false;
    /**
     * Created lazily by getDownloadHost. Pause, resume and cancel read this field directly, so
     * they do nothing if the host was never created.
     */
    private AndroidDownloadHost downloadHost;

    public WebViewDownloadController(Context context, ViewGroup rootView, String packageName,
                                     String appName, String apkMd5, long apkSize, int apkVerifyType,
                                     int instanceId, int surfaceId, int sessionId) {
        // The field keeps the application context, but inflation below uses the constructor's
        // context parameter, which shadows the field.
        this.context = context.getApplicationContext();
        // Null strings become empty strings, so the later isEmpty checks and the equals against
        // cached package names need no null guards.
        this.packageName = packageName == null ? "" : packageName;
        this.appName = appName == null ? "" : appName;
        this.apkMd5 = apkMd5 == null ? "" : apkMd5;
        this.apkSize = apkSize;
        this.apkVerifyType = apkVerifyType;
        this.instanceId = instanceId;
        this.surfaceId = surfaceId;
        this.sessionId = sessionId;

        // Inflated without attaching, then added with bottom gravity and full width. The bar
        // starts hidden until a download is shown.
        this.downloadView = LayoutInflater.from(context).inflate(
                R.layout.tapad_webview_bottom_downloading, rootView, false);
        rootView.addView(downloadView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        downloadView.setVisibility(View.GONE);
        downloadView.setBackgroundColor(Color.WHITE);
        downloadView.setMinimumHeight(dp(DOWNLOAD_BAR_HEIGHT_DP));
        installInsetListener(rootView);

        progressBar = downloadView.findViewById(R.id.download_progress);
        closeIcon = downloadView.findViewById(R.id.download_close_icon);
        stateIcon = downloadView.findViewById(R.id.download_state_icon);
        fileNameText = downloadView.findViewById(R.id.download_file_name_text);
        fileSizeText = downloadView.findViewById(R.id.download_file_size_text);

        // Views missing from the layout are tolerated. Every later use of these views checks for
        // null.
        if (closeIcon != null) {
            closeIcon.setOnClickListener(v -> cancelCurrentDownload());
        }
        if (stateIcon != null) {
            stateIcon.setOnClickListener(v -> handleStateAction());
        }
    }

    /**
     * Removes duplicate roots by canonical path, so two directory paths that resolve to the same
     * place are scanned once. If resolving the canonical path throws, the absolute path is used as
     * the key instead.
     */
    private void addDownloadCacheRoot(List<File> roots, Set<String> seen, File root) {
        try {
            if (root == null || !seen.add(root.getCanonicalPath())) {
                return;
            }
            roots.add(root);
        } catch (Throwable ignored) {
            if (seen.add(root.getAbsolutePath())) {
                roots.add(root);
            }
        }
    }

    /**
     * Builds a resumable request into the default download directory. For an APK, the expected
     * size prefers the configured apkSize when it is positive. Example: apkSize 0 and request.size
     * 5000000 give 5000000, and both 0 leave the size unset. The MD5 and a non-negative verify
     * type are applied only to APK requests.
     */
    private AndroidDownloadRequest buildConfig(WebViewDownloadRequest request) {
        AndroidDownloadRequest.Builder builder = new AndroidDownloadRequest.Builder()
                .url(request.url)
                .fileName(resolveDownloadFileName(request))
                .targetDirectory(DownloadUtils.getDefaultDownloadDir(context).getAbsolutePath())
                .resumable(true);
        long expectedSize = request.isApk() && apkSize > 0 ? apkSize : request.size;
        if (expectedSize > 0) {
            builder.expectedSize(expectedSize);
        }
        if (request.isApk()) {
            if (!TextUtils.isEmpty(apkMd5)) {
                builder.md5(apkMd5);
            }
            if (apkVerifyType >= 0) {
                builder.apkVerifyType(apkVerifyType);
            }
        }
        if (!TextUtils.isEmpty(request.userAgent)) {
            builder.header("User-Agent", request.userAgent);
        }
        return builder.build();
    }

    /**
     * Cancels the host task only while an id exists and the state is DOWNLOADING or PAUSED. It
     * leaves every field as it is, so callers reset them.
     */
    private void cancelActiveTaskOnly() {
        int id = currentDownloadId;
        if (id <= 0 || (state != State.DOWNLOADING && state != State.PAUSED)) {
            return;
        }
        AndroidDownloadHost host = downloadHost;
        if (host != null) {
            host.cancel(id);
        }
    }

    /**
     * Runs when the close icon is tapped. It cancels the task, clears all per-request state and
     * hides the bar.
     */
    private void cancelCurrentDownload() {
        cancelActiveTaskOnly();
        currentRequest = null;
        currentConfig = null;
        currentDownloadId = -1;
        state = State.IDLE;
        if (downloadView != null) {
            downloadView.setVisibility(View.GONE);
        }
    }

    /**
     * The default directory comes first, followed by the legacy directories, with duplicates
     * removed.
     */
    private List<File> downloadCacheRoots() {
        List<File> roots = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        addDownloadCacheRoot(roots, seen, DownloadUtils.getDefaultDownloadDir(context));
        for (File legacy : DownloadUtils.getLegacyDownloadDirs(context)) {
            addDownloadCacheRoot(roots, seen, legacy);
        }
        return roots;
    }

    /**
     * Rounds to the nearest pixel. For example, 70 dp at density 2.75 gives 192.5 + 0.5, which
     * truncates to 193.
     */
    private int dp(int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Scans every root for files whose name ends in .apk, ignoring case, and reads the package
     * name from each archive. It returns the first file, in listFiles order, whose package matches
     * and which the host accepts as complete for this config.
     */
    private File findCachedApkByPackage(AndroidDownloadRequest config) {
        if (TextUtils.isEmpty(packageName) || config == null) {
            return null;
        }
        for (File root : downloadCacheRoots()) {
            File[] files = root.listFiles((dir, name) ->
                    name != null && name.toLowerCase(Locale.US).endsWith(".apk"));
            // listFiles returns null when the root is not a readable directory, so that root is
            // skipped.
            if (files == null) {
                continue;
            }
            for (File file : files) {
                String cachedPackage = readPackageNameFromApk(file);
                if (packageName.equals(cachedPackage)
                        && getDownloadHost().isCompletedFileValid(config, file)) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Synchronized because it is reached both from the IO preparation task and from main-thread
     * handlers, so the host is fetched only once.
     */
    private synchronized AndroidDownloadHost getDownloadHost() {
        if (downloadHost == null) {
            downloadHost = AndroidDownloadHost.get(context);
        }
        return downloadHost;
    }

    /**
     * Reads the archive's package name on an IO thread, then sends HOST_FILE_READY on the main
     * thread with the file path, package name and source URL. The package name falls back to the
     * configured one when the archive cannot be read. JSON or runtime failures are swallowed. If
     * the executor rejects the task, the download is marked failed.
     */
    private void handleApkComplete(File file) {
        if (!AsyncExecutor.tryExecuteIO(() -> {
            String resolvedPackageName = readPackageNameFromApk(file);
            AsyncExecutor.runOnMain(() -> {
                // Checked again on the main thread because destroy may run while the archive is
                // being read.
                if (destroyed) {
                    return;
                }
                String pkgName = TextUtils.isEmpty(resolvedPackageName) ? packageName : resolvedPackageName;
                try {
                    JSONObject json = new JSONObject()
                            .put("filePath", file.getAbsolutePath())
                            .put("packageName", pkgName)
                            .put("actionUrl", currentRequest != null ? currentRequest.url : "");
                    DirichletRuntime.getInstance().triggerInstallEvent(
                            DirichletProtocol.InstallEvent.HOST_FILE_READY, 0, 0,
                            instanceId, surfaceId, json.toString());
                } catch (Throwable ignored) {
                }
            });
        })) {
            handleError("package inspection executor is saturated");
        }
    }

    /**
     * Finishes straight from a cached file without showing progress. The state goes directly to
     * IDLE, so no delayed dismiss is scheduled. If the file has disappeared since the lookup, it
     * falls back to a real download.
     */
    private void handleCachedComplete(File file) {
        if (destroyed) {
            return;
        }
        if (file == null || !file.exists()) {
            startCurrentDownload();
            return;
        }
        state = State.IDLE;
        if (downloadView != null) {
            downloadView.setVisibility(View.GONE);
        }
        trackMonitorEvent(currentRequest != null ? currentRequest.url : "",
                Constants.WebViewEventType.DOWNLOAD_COMPLETE);
        if (currentRequest != null && currentRequest.isApk()) {
            handleApkComplete(file);
            return;
        }
        openDownloadedFile(file);
    }

    private void handleComplete(String filePath) {
        if (destroyed) {
            return;
        }
        // Captured before any state change, so the delayed dismiss only hides the bar if this same
        // task is still the current one.
        final int completedDownloadId = currentDownloadId;
        state = State.COMPLETED;
        if (progressBar != null) {
            progressBar.setProgress(100);
        }
        if (fileSizeText != null) {
            fileSizeText.setText(context.getString(R.string.tapad_dirichlet_download_complete));
        }
        // The complete event is tracked before the file is checked. If the file is missing, the
        // state then moves from COMPLETED to FAILED and the bar stays visible with the error text.
        trackMonitorEvent(currentRequest != null ? currentRequest.url : "",
                Constants.WebViewEventType.DOWNLOAD_COMPLETE);
        File file = TextUtils.isEmpty(filePath) ? null : new File(filePath);
        if (file == null || !file.exists()) {
            handleError("downloaded file missing");
            return;
        }
        // Scheduled before the file is handed off. It still runs even if opening the file fails
        // afterwards.
        scheduleCompletedUiDismiss(completedDownloadId);
        if (currentRequest != null && currentRequest.isApk()) {
            handleApkComplete(file);
        } else {
            openDownloadedFile(file);
        }
    }

    /**
     * Marks the task failed and shows the error text. The pause icon then acts as a retry button.
     * Progress and bar visibility are left unchanged.
     */
    private void handleError(String message) {
        if (destroyed) {
            return;
        }
        state = State.FAILED;
        if (fileSizeText != null) {
            fileSizeText.setText(context.getString(R.string.tapad_dirichlet_download_error));
        }
        setStateIconPaused();
    }

    /**
     * Handles a tap on the state icon. DOWNLOADING with a valid id pauses, PAUSED resumes, and
     * FAILED starts again. IDLE and COMPLETED do nothing.
     */
    private void handleStateAction() {
        if (destroyed || currentRequest == null) {
            return;
        }
        if (state == State.DOWNLOADING && currentDownloadId > 0) {
            AndroidDownloadHost host = downloadHost;
            if (host == null) {
                return;
            }
            host.pause(currentDownloadId);
            state = State.PAUSED;
            if (fileSizeText != null) {
                fileSizeText.setText(context.getString(R.string.tapad_dirichlet_download_paused));
            }
            setStateIconPaused();
            return;
        }
        if (state == State.PAUSED && currentDownloadId > 0) {
            AndroidDownloadHost host = downloadHost;
            if (host == null) {
                return;
            }
            host.resume(currentDownloadId);
            state = State.DOWNLOADING;
            setStateIconDownloading();
            return;
        }
        if (state == State.FAILED) {
            // The config can still be null here if the failure came from a rejected preparation
            // task, so it is built here on the main thread.
            if (currentConfig == null) {
                currentConfig = buildConfig(currentRequest);
            }
            showDownloadingUi();
            // Unlike startCurrentDownload, a retry does not track a new start event.
            currentDownloadId = getDownloadHost().start(currentConfig, 0, null, webViewDownloadObserver());
            if (currentDownloadId <= 0) {
                handleError("download start failed");
            }
        }
    }

    /**
     * Feeds the left, right and bottom system window insets to applyDownloadBarInsets, and returns
     * the insets unchanged. If the root is not attached yet, insets are requested once on attach,
     * and that one-shot listener then removes itself.
     */
    private void installInsetListener(ViewGroup rootView) {
        rootView.setOnApplyWindowInsetsListener((v, insets) -> {
            applyDownloadBarInsets(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets;
        });
        if (rootView.isAttachedToWindow()) {
            rootView.requestApplyInsets();
        } else {
            rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    v.requestApplyInsets();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    /**
     * getPackageInfo throws when the package is absent, and that exception is caught and reported
     * as not installed.
     */
    private boolean isPackageInstalled(String targetPackage) {
        if (TextUtils.isEmpty(targetPackage)) {
            return false;
        }
        try {
            return context.getPackageManager().getPackageInfo(targetPackage, 0) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Opens the file through the app's FileProvider authority and grants read access. When the
     * request has no MIME type, it uses "resource/folder". A failure to launch is reported as an
     * internal error instead of being thrown.
     */
    private void openDownloadedFile(File file) {
        try {
            Uri uri = TapADFileProvider.getUriForFile(context,
                    context.getPackageName() + ".com.tds.ad.fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, currentRequest != null && !TextUtils.isEmpty(currentRequest.mimeType)
                    ? currentRequest.mimeType : "resource/folder");
            context.startActivity(intent);
        } catch (Throwable t) {
            Map<String, Object> extras = new HashMap<>();
            extras.put("source", "WebViewDownloadController");
            InterErrorUtils.trackInternalError(InterErrCode.FAIL_TO_START_ACTION_VIEW, t, extras);
        }
    }

    /**
     * Returns true whenever the package is installed, even if there is no launch intent or the
     * launch fails, so the caller still skips the download. It tracks the event with code 0.
     */
    private boolean openInstalledAppIfInstalled(String sourceUrl) {
        if (!isPackageInstalled(packageName)) {
            return false;
        }
        trackMonitorEvent(sourceUrl, null);
        try {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            }
        } catch (Throwable t) {
            Map<String, Object> extras = new HashMap<>();
            extras.put("source", "WebViewDownloadController");
            extras.put("package_name", packageName);
            InterErrorUtils.trackInternalError(InterErrCode.FAIL_TO_START_ACTION_VIEW, t, extras);
        }
        return true;
    }

    /**
     * Parses the archive with PackageManager. It returns null for a missing file, a non-file path
     * or an archive that cannot be parsed.
     */
    private String readPackageNameFromApk(File apkFile) {
        try {
            if (apkFile == null || !apkFile.isFile()) {
                return null;
            }
            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(
                    apkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
            return packageInfo == null ? null : packageInfo.packageName;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Uses a generated name only for an APK when the package name, MD5 and app name are all
     * non-empty. Otherwise it uses the request's file name, or an empty string for a null request.
     */
    private String resolveDownloadFileName(WebViewDownloadRequest request) {
        if (request != null && request.isApk()
                && !TextUtils.isEmpty(packageName)
                && !TextUtils.isEmpty(apkMd5)
                && !TextUtils.isEmpty(appName)) {
            return DownloadUtils.generateFileName(packageName, apkMd5, appName);
        }
        return request != null ? request.fileName : "";
    }

    /**
     * Posted to the main looper. The id check in hideCompletedDownloadUi makes a stale post
     * harmless after a newer task has started.
     */
    private void scheduleCompletedUiDismiss(int completedDownloadId) {
        mainHandler.postDelayed(() -> hideCompletedDownloadUi(completedDownloadId), COMPLETED_DISMISS_DELAY_MS);
    }

    private void setStateIconDownloading() {
        if (stateIcon != null) {
            stateIcon.setImageResource(R.drawable.tapad_webview_downloading_icon);
        }
    }

    private void setStateIconPaused() {
        if (stateIcon != null) {
            stateIcon.setImageResource(R.drawable.tapad_webview_downloading_pause_icon);
        }
    }

    /**
     * Sets the state to DOWNLOADING, brings the bar above its siblings, resets progress to 0, and
     * shows the declared size, or nothing if the size is unknown.
     */
    private void showDownloadingUi() {
        state = State.DOWNLOADING;
        if (downloadView != null) {
            downloadView.setVisibility(View.VISIBLE);
            downloadView.bringToFront();
        }
        if (fileNameText != null && currentRequest != null) {
            fileNameText.setText(currentRequest.fileName);
        }
        if (fileSizeText != null && currentRequest != null) {
            fileSizeText.setText(currentRequest.size > 0 ? formatBytes(currentRequest.size) : "");
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setStateIconDownloading();
    }

    /**
     * Needs the config built during preparation. It tracks a start event with code 0. If the host
     * returns 0 or less, the task is marked failed.
     */
    private void startCurrentDownload() {
        if (destroyed || currentRequest == null || currentConfig == null) {
            return;
        }
        showDownloadingUi();
        trackMonitorEvent(currentRequest.url, null);
        currentDownloadId = getDownloadHost().start(currentConfig, 0, null, webViewDownloadObserver());
        if (currentDownloadId <= 0) {
            handleError("download start failed");
        }
    }

    /**
     * A null code is sent as 0, and a null URL as an empty string.
     */
    private void trackMonitorEvent(String url, Integer code) {
        if (sessionId <= 0) {
            return;
        }
        int webCode = code == null ? 0 : code;
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (instanceId > 0 && surfaceId > 0) {
            runtime.triggerInteractionEvent(
                    instanceId,
                    surfaceId,
                    DirichletProtocol.InteractionEvent.BROWSER_DOWNLOAD,
                    sessionId,
                    webCode,
                    url == null ? "" : url);
        } else {
            runtime.triggerInteractionEvent(
                    DirichletProtocol.InteractionEvent.BROWSER_DOWNLOAD,
                    sessionId,
                    webCode,
                    url == null ? "" : url);
        }
    }

    /**
     * Ignored unless the state is DOWNLOADING, so late progress after a pause does not overwrite
     * the paused text. The fraction is clamped to 0 to 100. For example, 0.456 gives 45, 1.2 gives
     * 100, and 1536 of 3145728 bytes shows "1.5KB/3.00MB".
     */
    private void updateProgress(float progress, long downloadedBytes, long totalBytes) {
        if (destroyed || state != State.DOWNLOADING) {
            return;
        }
        int pct = Math.max(0, Math.min(100, (int) (progress * 100)));
        if (progressBar != null) {
            progressBar.setProgress(pct);
        }
        if (fileSizeText != null && totalBytes > 0) {
            fileSizeText.setText(formatBytes(downloadedBytes) + "/" + formatBytes(totalBytes));
        }
    }

    /**
     * A new observer is created for each start. Each callback compares its id with
     * currentDownloadId at the moment it arrives, so events from cancelled or replaced tasks are
     * dropped.
     */
    private AndroidDownloadHost.Observer webViewDownloadObserver() {
        return new AndroidDownloadHost.Observer() {
            @Override
            public void onProgress(int downloadId, int status, float progress,
                                   long downloadedBytes, long totalBytes) {
                if (downloadId == currentDownloadId) {
                    updateProgress(progress, downloadedBytes, totalBytes);
                }
            }

            @Override
            public void onComplete(int downloadId, int status, File file) {
                if (downloadId == currentDownloadId) {
                    handleComplete(file.getAbsolutePath());
                }
            }

            @Override
            public void onError(int downloadId, int status, int errorCode, String message) {
                if (downloadId == currentDownloadId) {
                    handleError(message);
                }
            }
        };
    }

    /** 根据系统窗口 inset 调整底部下载条的左、右、下边距。 */
    public void applyDownloadBarInsets(int leftInset, int rightInset, int bottomInset) {
        // Only FrameLayout params are adjusted. Negative insets are clamped to 0. When all three
        // margins are unchanged, setLayoutParams is skipped, which avoids a relayout.
        ViewGroup.LayoutParams rawParams = downloadView.getLayoutParams();
        if (!(rawParams instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rawParams;
        int newLeft = Math.max(0, leftInset);
        int newRight = Math.max(0, rightInset);
        int newBottom = Math.max(0, bottomInset);
        if (params.leftMargin == newLeft && params.rightMargin == newRight
                && params.bottomMargin == newBottom) {
            return;
        }
        params.leftMargin = newLeft;
        params.rightMargin = newRight;
        params.bottomMargin = newBottom;
        downloadView.setLayoutParams(params);
    }

    /**
     * Returns an empty string for 0 or negative sizes. For example, 512 gives "512B", 1536 gives
     * "1.5KB" and 5242880 gives "5.00MB". The fixed locale keeps the decimal separator as a point
     * whatever the device locale.
     */
    private static String formatBytes(long bytes) {
        if (bytes <= 0) {
            return "";
        }
        if (bytes < 1024) {
            return bytes + "B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.CHINA, "%.1fKB", bytes / 1024.0);
        }
        return String.format(Locale.CHINA, "%.2fMB", bytes / 1024.0 / 1024.0);
    }

    /** 页面销毁时取消 WebView 触发的下载任务并阻止再启动。 */
    public void destroy() {
        // The task is cancelled before the flag is set, because the flag makes every later start,
        // callback and UI update return early. The bar and fields are left as they are.
        cancelActiveTaskOnly();
        destroyed = true;
    }

    /** 仅检查可复用的已完成文件，不展示下载 UI。 */
    public File findReusableCompletedFile(WebViewDownloadRequest request) {
        if (request == null) {
            return null;
        }
        // Builds the config on the calling thread and runs the same lookup without changing any
        // controller state. For an APK, this may mean scanning and parsing cached files.
        return findReusableCompletedFile(request, buildConfig(request));
    }

    /**
     * 处理 WebView 下载请求：APK 已安装时直接打开应用，有可复用文件时直接完成，
     * 否则由本控制器启动下载并展示 UI。
     */
    public void handleDownloadStart(String url, String userAgent, String contentDisposition,
                                   String mimeType, long size) {
        if (destroyed || TextUtils.isEmpty(url)) {
            return;
        }
        // Any running task is cancelled before the request is replaced, and the state is reset to
        // an empty, hidden bar.
        cancelActiveTaskOnly();
        currentRequest = new WebViewDownloadRequest(
                url, userAgent, contentDisposition, mimeType, size);
        currentConfig = null;
        currentDownloadId = -1;
        state = State.IDLE;
        if (downloadView != null) {
            downloadView.setVisibility(View.GONE);
        }

        WebViewDownloadRequest request = currentRequest;
        // The installed-app shortcut applies only to APK requests.
        if (request.isApk() && openInstalledAppIfInstalled(request.url)) {
            return;
        }
        // Building the config and looking up a cached file both run off the main thread. Their
        // results are applied on the main thread only if this request is still the current one.
        if (!AsyncExecutor.tryExecuteIO(() -> {
            AndroidDownloadRequest config = buildConfig(request);
            File cachedFile = findReusableCompletedFile(request, config);
            AsyncExecutor.runOnMain(() -> {
                if (destroyed || currentRequest != request) {
                    return;
                }
                currentConfig = config;
                // A cache hit still tracks a start event before completing without a download.
                if (cachedFile != null && cachedFile.exists()) {
                    trackMonitorEvent(request.url, null);
                    handleCachedComplete(cachedFile);
                } else {
                    startCurrentDownload();
                }
            });
        })) {
            // currentConfig stays null here, so a retry from the state icon builds it itself.
            handleError("download preparation executor is saturated");
        }
    }

    /** 由 mainHandler 延迟调用，若任务仍为 COMPLETED 则切到 IDLE 并隐藏底部下载条。 */
    public void hideCompletedDownloadUi(int expectedDownloadId) {
        // Hides the bar only if the controller is not destroyed, the state is still COMPLETED and
        // no newer task has replaced the one that was scheduled.
        if (destroyed
                || state != State.COMPLETED
                || currentDownloadId != expectedDownloadId) {
            return;
        }
        state = State.IDLE;
        currentDownloadId = -1;
        if (downloadView != null) {
            downloadView.setVisibility(View.GONE);
        }
    }

    private File findReusableCompletedFile(WebViewDownloadRequest request,
                                           AndroidDownloadRequest config) {
        if (request == null) {
            return null;
        }
        // The host's own record of finished downloads is checked first. The scan of cached APKs by
        // package name is only a fallback for APK requests.
        AndroidDownloadHost host = getDownloadHost();
        File completed = host.findCompletedFile(config);
        if (completed != null) {
            return completed;
        }
        if (request.isApk()) {
            return findCachedApkByPackage(config);
        }
        return null;
    }
}
