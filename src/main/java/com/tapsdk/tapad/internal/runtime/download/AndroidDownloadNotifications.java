/*
 * Keeps one Android notification per download id and redraws it through a custom layout as the
 * download moves from preparing to progress, paused, complete or failed. prepare must run first:
 * it stores the per-download Entry that every show method looks up, and an id with no Entry is
 * ignored. showComplete, showFailed and cancel remove the Entry, so later calls for that id do
 * nothing. An icon is loaded in the background and patched into the last posted notification when
 * it arrives. Progress posts are limited to one per second, except at 100 percent.
 */
package com.tapsdk.tapad.internal.runtime.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.TapADFileProvider;
import com.tapsdk.tapad.internal.runtime.image.MechanicalImageLoader;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class AndroidDownloadNotifications {
    /**
     * Used both to create the channel and to build notifications on API 26 and up, so the two must
     * stay equal.
     */
    private static final String CHANNEL_ID = "dirichlet_download_channel";
    private static final long PROGRESS_UPDATE_INTERVAL_MS = 1000L;
    private static final int ICON_SIZE_DP = 40;
    /**
     * incrementAndGet hands out 10001 first. The counter is shared by all entries in the process
     * and never rewinds, so each Entry gets its own notification id.
     */
    private static final AtomicInteger NEXT_NOTIFICATION_ID = new AtomicInteger(10000);
    /**
     * Set lazily by get under the class lock.
     */
    private static AndroidDownloadNotifications instance;

    /**
     * Per-download state. Its volatile fields are read and written both by the icon-load callback
     * and by the show methods.
     */
    public static final class Entry {
        final int notificationId = NEXT_NOTIFICATION_ID.incrementAndGet();
        final String title;
        volatile Bitmap iconBitmap;
        volatile MechanicalImageLoader.Request iconRequest;
        /**
         * The last posted view and notification, kept so a late icon can be patched in and posted
         * again. It is null until the first post and after release.
         */
        volatile RenderedNotification rendered;
        /**
         * A value of -1 means nothing has been published since prepare or the last pause, so the
         * next progress update is shown at once. It is read and written only while synchronized on
         * the Entry.
         */
        long lastProgressPublishedAtMs = -1L;

        public Entry(String title) {
            // A null or empty title falls back to a fixed default title.
            this.title = title == null || title.isEmpty() ? "下载中" : title;
        }
    }

    public static final class RenderedNotification {
        final RemoteViews contentView;
        final Notification notification;

        public RenderedNotification(RemoteViews contentView, Notification notification) {
            this.contentView = contentView;
            this.notification = notification;
        }
    }

    private final Context context;
    private final NotificationManager manager;
    /**
     * Keyed by download id. An id is present only between prepare and showComplete, showFailed or
     * cancel.
     */
    private final ConcurrentHashMap<Integer, Entry> entries = new ConcurrentHashMap<>();

    private AndroidDownloadNotifications(Context context) {
        Context applicationContext = context.getApplicationContext();
        // Falls back to the given context when there is no application context, so the singleton
        // keeps a usable context either way.
        this.context = applicationContext == null ? context : applicationContext;
        this.manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // When manager is null, the channel is skipped and every later post quietly does nothing.
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "下载通知",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setSound(null, null);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Builds a broadcast that carries the download id and this process's pid, limited to this
     * app's package. The request code is notificationId*10 plus 1 for cancel, 2 for delete or 3
     * for resume. For example, id 10001 gives 100011, 100012 and 100013, so with
     * FLAG_UPDATE_CURRENT the three actions of one download never overwrite each other.
     */
    private PendingIntent action(int downloadId, Entry entry, String suffix, int requestCode) {
        Intent intent = new Intent(ApkNotificationReceiver.getActionName(context, suffix));
        intent.setPackage(context.getPackageName());
        intent.putExtra(ApkNotificationReceiver.EXTRA_DOWNLOAD_ID, downloadId);
        intent.putExtra(ApkNotificationReceiver.EXTRA_PROCESS_ID, android.os.Process.myPid());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, entry.notificationId * 10 + requestCode, intent, flags);
    }

    /**
     * Base builder shared by every state. setOnlyAlertOnce keeps repeated progress posts from
     * alerting again.
     */
    private Notification.Builder builder(Entry entry) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        return builder
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(entry.title)
                .setOnlyAlertOnce(true)
                .setPriority(Notification.PRIORITY_LOW)
                .setWhen(System.currentTimeMillis());
    }

    private void configureCancel(RemoteViews contentView, int downloadId, Entry entry) {
        contentView.setViewVisibility(R.id.tapad_notification_cancel, View.VISIBLE);
        contentView.setViewVisibility(R.id.tapad_notification_action, View.GONE);
        contentView.setTextViewText(
                R.id.tapad_notification_cancel,
                context.getString(R.string.tapad_btn_cancel)
        );
        contentView.setOnClickPendingIntent(
                R.id.tapad_notification_cancel,
                action(downloadId, entry, ApkNotificationReceiver.ACTION_CANCEL, 1)
        );
    }

    private void configureResume(RemoteViews contentView, int downloadId, Entry entry) {
        contentView.setViewVisibility(R.id.tapad_notification_cancel, View.GONE);
        contentView.setViewVisibility(R.id.tapad_notification_action, View.VISIBLE);
        contentView.setTextViewText(
                R.id.tapad_notification_action,
                context.getString(R.string.tapad_btn_continue)
        );
        contentView.setOnClickPendingIntent(
                R.id.tapad_notification_action,
                action(downloadId, entry, ApkNotificationReceiver.ACTION_RESUME, 3)
        );
    }

    /**
     * The cancel button is always hidden. The action button is shown, labelled and made clickable
     * only when an intent exists.
     */
    private static void configureTerminalAction(
            RemoteViews contentView,
            PendingIntent actionIntent,
            String actionText
    ) {
        contentView.setViewVisibility(R.id.tapad_notification_cancel, View.GONE);
        contentView.setViewVisibility(
                R.id.tapad_notification_action,
                actionIntent != null ? View.VISIBLE : View.GONE
        );
        if (actionIntent != null) {
            contentView.setTextViewText(R.id.tapad_notification_action, actionText);
            contentView.setOnClickPendingIntent(R.id.tapad_notification_action, actionIntent);
        }
    }

    /**
     * Builds a fresh view on every render and blanks all text fields, so nothing carries over from
     * the previous state. The icon is set only once the bitmap has loaded.
     */
    private RemoteViews contentView(Entry entry) {
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.tapad_notification_content);
        contentView.setTextViewText(R.id.tapad_notification_title, entry.title);
        contentView.setTextViewText(R.id.tapad_notification_progress_text, "");
        contentView.setTextViewText(R.id.tapad_notification_content, "");
        contentView.setTextViewText(R.id.tapad_notification_sub_content, "");
        contentView.setViewVisibility(R.id.tapad_notification_cancel, View.VISIBLE);
        contentView.setViewVisibility(R.id.tapad_notification_action, View.GONE);
        contentView.setViewVisibility(R.id.tapad_notification_progress, View.VISIBLE);
        if (entry.iconBitmap != null) {
            contentView.setImageViewBitmap(R.id.tapad_notification_icon, entry.iconBitmap);
        }
        return contentView;
    }

    /**
     * Only the first caller's context is used. Contexts passed on later calls are ignored.
     */
    public static synchronized AndroidDownloadNotifications get(Context context) {
        if (instance == null) {
            instance = new AndroidDownloadNotifications(context);
        }
        return instance;
    }

    private static void hideProgress(RemoteViews contentView) {
        contentView.setTextViewText(R.id.tapad_notification_progress_text, "");
        contentView.setViewVisibility(R.id.tapad_notification_progress, View.GONE);
        contentView.setTextViewText(R.id.tapad_notification_sub_content, "");
    }

    /**
     * Returns null when the file is missing or the provider lookup throws. Callers then show no
     * install button and set no tap action.
     */
    private PendingIntent installIntent(Entry entry, File apkFile) {
        if (apkFile == null || !apkFile.isFile()) {
            return null;
        }
        try {
            Uri uri = TapADFileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".com.tds.ad.fileprovider",
                    apkFile
            );
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            return PendingIntent.getActivity(context, entry.notificationId, intent, flags);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The bitmap is dropped when loading failed or when the Entry is no longer the one mapped to
     * this id, because it was replaced by prepare or removed. If nothing has been posted yet, the
     * bitmap is only stored and contentView uses it on the next render.
     */
    private void onIconLoaded(int downloadId, Entry entry, Bitmap bitmap) {
        entry.iconRequest = null;
        if (bitmap == null || entries.get(downloadId) != entry) {
            return;
        }

        entry.iconBitmap = bitmap;
        RenderedNotification rendered = entry.rendered;
        if (rendered == null) {
            return;
        }

        rendered.contentView.setImageViewBitmap(R.id.tapad_notification_icon, bitmap);
        notify(entry, rendered.notification);
    }

    /**
     * Cancels an unfinished icon load and drops the rendered notification, so a late icon can no
     * longer post it again. The notification itself stays in the shade.
     */
    private static void release(Entry entry) {
        if (entry == null) {
            return;
        }

        MechanicalImageLoader.Request request = entry.iconRequest;
        entry.iconRequest = null;
        if (request != null && !request.isComplete()) {
            request.cancel();
        }

        entry.rendered = null;
    }

    /**
     * Returns an empty string when speed is unknown, the download is finished or the byte count is
     * negative. Otherwise it rounds the seconds up: 2,500,000 bytes left at 1,000,000 B/s gives 2
     * with a remainder, so 3 seconds.
     */
    private String remainingText(long downloadedBytes, long totalBytes, long bytesPerSecond) {
        if (bytesPerSecond <= 0L || totalBytes <= downloadedBytes || downloadedBytes < 0L) {
            return "";
        }

        long remaining = totalBytes - downloadedBytes;
        long seconds = remaining / bytesPerSecond;
        if (remaining % bytesPerSecond != 0L) {
            seconds++;
        }

        return context.getString(R.string.tapad_download_last_duration)
                + " " + seconds + context.getString(R.string.tapad_str_seconds);
    }

    /**
     * An unknown id removes nothing, and dismiss ignores null.
     */
    public void cancel(int downloadId) {
        dismiss(entries.remove(downloadId));
    }

    /** Cancels the entry's icon load and clears its notification from the shade. */
    private void dismiss(Entry entry) {
        release(entry);
        if (entry != null && manager != null) {
            manager.cancel(entry.notificationId);
        }
    }

    public void prepare(int downloadId, String title, String iconUrl) {
        // Each call creates a new Entry with a new notification id.
        Entry entry = new Entry(title);
        // A second prepare for the same id replaces the old Entry, cancels its icon load and
        // clears its notification from the shade.
        dismiss(entries.put(downloadId, entry));

        if (iconUrl == null || iconUrl.isEmpty()) {
            return;
        }

        // Converts the dp size to pixels, with a minimum of 1. For example, density 2.75 gives
        // round(110.0) = 110 px.
        int iconSize = Math.max(1, Math.round(
                context.getResources().getDisplayMetrics().density * ICON_SIZE_DP
        ));
        try {
            entry.iconRequest = MechanicalImageLoader.loadBitmap(
                    context,
                    iconUrl,
                    MechanicalImageLoader.Options.builder()
                            .targetSize(iconSize, iconSize)
                            .build(),
                    (loadingRequest, bitmap, error) -> onIconLoaded(downloadId, entry, bitmap)
            );
        } catch (RuntimeException ignored) {
            // Without an icon the notification keeps its default look.
        }
    }

    /**
     * Removing the Entry first makes later progress calls for this id no-ops. The finished
     * notification is auto-cancelled and tapping it installs the APK when the file exists. release
     * afterwards stops icon updates but leaves the notification shown.
     */
    public void showComplete(int downloadId, File apkFile) {
        Entry entry = entries.remove(downloadId);
        if (entry == null) {
            return;
        }

        PendingIntent installIntent = installIntent(entry, apkFile);
        RemoteViews contentView = contentView(entry);
        hideProgress(contentView);
        contentView.setTextViewText(R.id.tapad_notification_content, context.getString(R.string.tapad_download_complete));
        configureTerminalAction(contentView, installIntent, context.getString(R.string.tapad_btn_install));
        Notification.Builder notificationBuilder = builder(entry)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentText(context.getString(R.string.tapad_download_complete))
                .setAutoCancel(true)
                .setOngoing(false)
                .setProgress(0, 0, false);
        if (installIntent != null) {
            notificationBuilder.setContentIntent(installIntent);
        }
        notify(entry, notificationBuilder, contentView);
        release(entry);
    }

    /**
     * Ends the download like showComplete, with a failure icon and no action button. A null or
     * empty message falls back to the generic error string.
     */
    public void showFailed(int downloadId, String message) {
        Entry entry = entries.remove(downloadId);
        if (entry == null) {
            return;
        }

        String content = message == null || message.isEmpty()
                ? context.getString(R.string.tapad_download_error)
                : message;
        RemoteViews contentView = contentView(entry);
        hideProgress(contentView);
        contentView.setTextViewText(R.id.tapad_notification_content, content);
        configureTerminalAction(contentView, null, "");
        notify(entry, builder(entry)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentText(content)
                .setAutoCancel(true)
                .setOngoing(false)
                .setProgress(0, 0, false), contentView);
        release(entry);
    }

    /**
     * Resetting the throttle makes the first progress update after resuming show at once. The
     * paused notification stays ongoing and offers a resume button in place of cancel.
     */
    public void showPaused(int downloadId, int percent) {
        Entry entry = entries.get(downloadId);
        if (entry == null) {
            return;
        }

        synchronized (entry) {
            entry.lastProgressPublishedAtMs = -1L;
        }

        int clamped = Math.max(0, Math.min(100, percent));
        RemoteViews contentView = contentView(entry);
        contentView.setTextViewText(R.id.tapad_notification_progress_text, clamped + "%");
        contentView.setProgressBar(R.id.tapad_notification_progress, 100, clamped, false);
        contentView.setTextViewText(R.id.tapad_notification_content, context.getString(R.string.tapad_download_paused));
        configureResume(contentView, downloadId, entry);
        notify(entry, builder(entry)
                .setSmallIcon(android.R.drawable.ic_media_pause)
                .setContentText(context.getString(R.string.tapad_download_paused) + " · " + clamped + "%")
                .setOngoing(true)
                .setProgress(100, clamped, false), contentView);
    }

    /**
     * Percent is clamped to 0..100. Speed and remaining time are left blank when bytesPerSecond is
     * not positive.
     */
    public void showProgress(
            int downloadId,
            int percent,
            long downloadedBytes,
            long totalBytes,
            long bytesPerSecond
    ) {
        Entry entry = entries.get(downloadId);
        if (entry == null) {
            return;
        }
        int clamped = Math.max(0, Math.min(100, percent));
        long now = SystemClock.elapsedRealtime();
        // Check and set happen under the Entry's lock, so two threads cannot both pass within one
        // interval. For example, after a post at 5000 ms a 40% call at 5600 ms is dropped, one at
        // 6000 ms is shown, and a 100% call always goes through.
        synchronized (entry) {
            if (clamped < 100
                    && entry.lastProgressPublishedAtMs >= 0L
                    && now - entry.lastProgressPublishedAtMs < PROGRESS_UPDATE_INTERVAL_MS) {
                return;
            }
            entry.lastProgressPublishedAtMs = now;
        }

        String speed = bytesPerSecond > 0L ? formatSpeed(bytesPerSecond) : "";
        String remaining = remainingText(downloadedBytes, totalBytes, bytesPerSecond);

        RemoteViews contentView = contentView(entry);
        contentView.setTextViewText(R.id.tapad_notification_progress_text, clamped + "%");
        contentView.setProgressBar(R.id.tapad_notification_progress, 100, clamped, false);
        contentView.setTextViewText(R.id.tapad_notification_content, speed);
        contentView.setTextViewText(R.id.tapad_notification_sub_content, remaining);
        configureCancel(contentView, downloadId, entry);
        String summary = clamped + "%";
        if (!speed.isEmpty()) {
            summary += " · " + speed;
        }

        // The delete intent sends the delete action when the notification is dismissed, and the
        // receiver treats that as a cancel.
        notify(entry, builder(entry)
                .setContentText(summary)
                .setOngoing(true)
                .setProgress(100, clamped, false)
                .setDeleteIntent(action(downloadId, entry, ApkNotificationReceiver.ACTION_DELETE, 2)), contentView);
    }

    /**
     * Shows an indeterminate bar with the preparing text until the first progress update.
     */
    public void showStarted(int downloadId) {
        Entry entry = entries.get(downloadId);
        if (entry == null) {
            return;
        }

        RemoteViews contentView = contentView(entry);
        contentView.setProgressBar(R.id.tapad_notification_progress, 100, 0, true);
        contentView.setTextViewText(R.id.tapad_notification_content, context.getString(R.string.tapad_download_preparing));
        configureCancel(contentView, downloadId, entry);
        notify(entry, builder(entry)
                .setContentText(context.getString(R.string.tapad_download_preparing))
                .setOngoing(true)
                .setProgress(100, 0, true)
                .setDeleteIntent(action(downloadId, entry, ApkNotificationReceiver.ACTION_DELETE, 2)), contentView);
    }

    /**
     * Stores the rendered pair before posting, so an icon that arrives afterwards patches this
     * latest view.
     */
    private void notify(Entry entry, Notification.Builder notificationBuilder, RemoteViews contentView) {
        Notification notification = notificationBuilder
                .setCustomContentView(contentView)
                .setStyle(new Notification.DecoratedCustomViewStyle())
                .build();
        entry.rendered = new RenderedNotification(contentView, notification);
        notify(entry, notification);
    }

    /**
     * Each step divides by 1024. For example, 1,572,864 B/s becomes 1536 KB/s and then 1.5 MB/s.
     * Locale.US keeps the decimal point a dot whatever the device locale.
     */
    private static String formatSpeed(long bytesPerSecond) {
        double value = bytesPerSecond;
        String unit = "B/s";
        if (value >= 1024) {
            value /= 1024;
            unit = "KB/s";
        }

        if (value >= 1024) {
            value /= 1024;
            unit = "MB/s";
        }

        return String.format(Locale.US, "%.1f %s", value, unit);
    }

    /**
     * Any exception from posting is swallowed, so a failed post never reaches the download flow
     * that called it.
     */
    private void notify(Entry entry, Notification notification) {
        if (manager == null) {
            return;
        }

        try {
            manager.notify(entry.notificationId, notification);
        } catch (Throwable ignored) {
        }
    }
}
