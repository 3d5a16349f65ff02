/*
 * Receives the broadcasts sent by the download notification's resume, cancel and delete actions
 * and forwards them to the download host. The receiver is registered at most once per process at
 * runtime, and it listens for action names built from the package name plus a fixed suffix, the
 * same names the notification intents use. Each instance remembers the pid it was created in and
 * drops broadcasts stamped with a different pid.
 */
package com.tapsdk.tapad.internal.runtime.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

/**
 * APK 下载进度通知栏交互广播接收器
 * 处理取消下载、恢复下载、移除通知等交互事件
 */
public class ApkNotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "ApkNotificationReceiver";

    /** 通知栏恢复下载 Action 后缀 */
    public static final String ACTION_RESUME = "_download_resume";
    /** 通知栏取消下载 Action 后缀 */
    public static final String ACTION_CANCEL = "_download_cancel";
    /** 通知被移除 Action 后缀 */
    public static final String ACTION_DELETE = "_notification_delete";

    /** Intent extra: 下载 ID */
    public static final String EXTRA_DOWNLOAD_ID = "download_id";
    /** Intent extra: 进程 ID */
    public static final String EXTRA_PROCESS_ID = "process_id";

    /**
     * Computed once from the first context seen and reused for every later action name.
     */
    private static volatile String sPackagePrefix;
    /**
     * Set only after registration succeeds, so a failed attempt is tried again on the next call.
     * It is read and written only inside the synchronized ensureRegistered.
     */
    private static boolean registered = false;

    private final int mProcessId;

    private ApkNotificationReceiver(int processId) {
        this.mProcessId = processId;
    }

    /**
     * 创建 IntentFilter，注册所有通知栏操作 Action
     */
    public static IntentFilter createIntentFilter(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(getActionName(context, ACTION_RESUME));
        filter.addAction(getActionName(context, ACTION_CANCEL));
        filter.addAction(getActionName(context, ACTION_DELETE));
        return filter;
    }

    /**
     * 确保广播接收器已注册，防止重复注册
     */
    public static synchronized void ensureRegistered(Context context) {
        if (registered || context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        try {
            ApkNotificationReceiver receiver = new ApkNotificationReceiver(android.os.Process.myPid());
            IntentFilter filter = createIntentFilter(appContext);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and up the receiver is registered as not exported, so only this app's
                // own broadcasts reach it.
                appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(receiver, filter);
            }
            registered = true;
        } catch (Throwable ignored) {
        }
    }

    /**
     * 生成带包名前缀的 Action 名称
     */
    public static String getActionName(Context context, String suffix) {
        // If getPackageName throws, a fixed prefix is used. Because the notification builds its
        // intents through this same method, senders and the filter still agree on the names.
        if (sPackagePrefix == null) {
            try {
                sPackagePrefix = context.getPackageName();
            } catch (Exception e) {
                sPackagePrefix = "com.tapsdk.tapad.internal.runtime";
            }
        }
        return sPackagePrefix + suffix;
    }

    /**
     * 处理取消下载操作
     */
    private void handleCancel(Context context, int downloadId) {
        AndroidDownloadHost.get(context).cancel(downloadId);
    }

    /**
     * 处理收到的广播 Intent，根据 Action 调用对应处理方法
     */
    private void handleIntent(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }


        // 验证进程 ID，只处理本进程的通知
        int processId = intent.getIntExtra(EXTRA_PROCESS_ID, -1);
        // A missing pid (-1) is accepted, so only broadcasts stamped with another process's pid
        // are dropped.
        if (processId != -1 && processId != mProcessId) {
            return;
        }
        
        // A missing id is passed on as -1.
        int downloadId = intent.getIntExtra(EXTRA_DOWNLOAD_ID, -1);

        // Actions are matched by suffix only. Removing the notification is handled the same way as
        // pressing cancel.
        if (action.endsWith(ACTION_RESUME)) {
            handleResume(context, downloadId);
        } else if (action.endsWith(ACTION_CANCEL)) {
            handleCancel(context, downloadId);
        } else if (action.endsWith(ACTION_DELETE)) {
            handleCancel(context, downloadId);
        }
    }

    /**
     * 处理恢复下载操作
     */
    private void handleResume(Context context, int downloadId) {
        AndroidDownloadHost.get(context).resume(downloadId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception from handling is swallowed so it never escapes onReceive.
        try {
            handleIntent(context, intent);
        } catch (Throwable ignored) {
        }
    }
}
