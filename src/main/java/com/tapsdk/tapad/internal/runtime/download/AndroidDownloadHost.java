/*
 * Runs Android file downloads as tasks, each keyed by the canonical path of the file it writes, on
 * a fixed pool of three threads. A second request for the same target joins the existing task, and
 * its observer replaces the earlier one. Two maps guarded by one lock index tasks by id and by
 * target path. `take` removes a task from both, and every ending path goes through it (`fail`,
 * `onComplete`, `onCanceled`, and a rejected schedule in `start`), so a later terminal event for
 * the same task finds nothing and is dropped. Transfer callbacks update an optional notification
 * and forward events to the task's current subscription, either on the main thread or inline. A
 * paused task is dropped after 24 hours unless it is resumed or ended first.
 */
package com.tapsdk.tapad.internal.runtime.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class AndroidDownloadHost {

    private static final String TAG = "AndroidDownloadHost";
    /**
     * Core and maximum pool size share this value and the queue is unbounded, so at most three
     * transfers run at once and later ones wait in FIFO order.
     */
    private static final int MAX_CONCURRENT_TRANSFERS = 3;
    /**
     * A paused task that stays registered this long is canceled and its partial file discarded;
     * see onPaused.
     */
    private static final long PAUSED_TASK_TTL_MS = TimeUnit.HOURS.toMillis(24L);

    /**
     * Volatile so the double-checked locking in get publishes a fully built instance.
     */
    private static volatile AndroidDownloadHost instance;

    private final Context appContext;
    private final Handler mainHandler;
    private final ExecutorService executor;
    private final AtomicInteger nextId;
    /**
     * Guards both tasks and tasksByTarget; any read or change of either map happens under this
     * lock.
     */
    private final Object taskLock;
    private final SparseArray<Task> tasks;
    /**
     * Holds at most one task per canonical target path, so two requests for the same file share
     * one transfer.
     */
    private final Map<String, Task> tasksByTarget;
    private final File defaultDirectory;
    private final AndroidDownloadNotifications notifications;

    private AndroidDownloadHost(Context context) {
        mainHandler = new Handler(Looper.getMainLooper());
        executor = createExecutor();
        nextId = new AtomicInteger(1);
        taskLock = new Object();
        tasks = new SparseArray<Task>();
        tasksByTarget = new HashMap<String, Task>();
        appContext = context;
        defaultDirectory = DownloadUtils.getDefaultDownloadDir(appContext);
        notifications = AndroidDownloadNotifications.get(appContext);
        ApkNotificationReceiver.ensureRegistered(appContext);
    }

    private static ExecutorService createExecutor() {
        // Keep-alive only affects threads above the core size, and core equals maximum here, so
        // the three threads are not reaped.
        return new ThreadPoolExecutor(MAX_CONCURRENT_TRANSFERS, MAX_CONCURRENT_TRANSFERS, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    private final AtomicInteger sequence = new AtomicInteger(1);

                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread t = new Thread(runnable, "DirichletTransfer-" + sequence.getAndIncrement());
                        // Transfer threads run one step below normal priority.
                        t.setPriority(Thread.NORM_PRIORITY - 1);
                        return t;
                    }
                });
    }

    /**
     * The first caller's context builds the instance; later calls ignore their context argument.
     */
    public static AndroidDownloadHost get(Context context) {
        if (instance == null) {
            synchronized (AndroidDownloadHost.class) {
                if (instance == null) {
                    instance = new AndroidDownloadHost(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public File getDefaultDirectory() {
        return defaultDirectory;
    }

    public int start(String url, int callbackToken, Observer observer) {
        return start(url, callbackToken, null, observer);
    }

    /**
     * Builds a request for the default directory; a RuntimeException from the builder or the next
     * overload yields -1 instead of propagating.
     */
    public int start(String url, int callbackToken, NotificationSpec notification, Observer observer) {
        try {
            AndroidDownloadRequest request = new AndroidDownloadRequest.Builder()
                    .url(url)
                    .targetDirectory(defaultDirectory.getAbsolutePath())
                    .build();
            return start(request, callbackToken, notification, observer);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Returns the task id, or -1 when the request is empty, the target cannot be resolved, the
     * existing task refuses attachment, or the executor rejects the transfer. Network and storage
     * failures still return the id, because the task is registered and then failed through
     * onError.
     */
    public int start(AndroidDownloadRequest request, int callbackToken, NotificationSpec notification, Observer observer) {
        if (request == null || request.getUrlCount() == 0) {
            return -1;
        }

        File targetFile = resolveTargetFile(request);
        if (targetFile == null) {
            return -1;
        }
        String targetPath = targetFile.getPath();
        // An anonymous Observer with no overrides, so every event is a no-op delivered on the main
        // thread.
        Observer safeObserver = observer != null ? observer : new Observer() {
        };

        final Task task;
        final boolean joined;
        // Lookup and insert share one lock so two concurrent starts for the same path cannot both
        // create a task.
        synchronized (taskLock) {
            Task existing = tasksByTarget.get(targetPath);
            if (existing != null) {
                if (!existing.transfer.canAttach()) {
                    return -1;
                }
                // The joining observer replaces the previous subscription; the earlier observer
                // gets no further events.
                existing.subscribe(callbackToken, safeObserver);
                task = existing;
                joined = true;
            } else {
                int id = nextId.getAndIncrement();
                AndroidFileTransfer transfer = new AndroidFileTransfer(request);
                Task created = new Task(id, targetPath, callbackToken, transfer, safeObserver, notification);
                // The callback is bound to this id; each callback method also checks the
                // transfer's identity against the registered task.
                transfer.setCallback(new TransferCallback(id));
                tasks.put(id, created);
                tasksByTarget.put(targetPath, created);
                task = created;
                joined = false;
            }
        }
        if (joined) {
            if (task.transfer.isPausedOrPausing()) {
                resume(task.id);
            }
            return task.id;
        }

        // The task is already in both maps here, so fail removes it again and reports error 1001
        // to the observer.
        if (!DownloadUtils.isNetworkAvailable(appContext)) {
            fail(task, 1001, "Network unavailable");
            return task.id;
        }

        File parent = targetFile.getParentFile();
        // The length of a file already at the target path is passed to the storage check along
        // with the expected size.
        long reuse = targetFile.isFile() ? targetFile.length() : 0L;
        if (!DownloadUtils.hasEnoughStorage(parent, request.getExpectedSize(), reuse)) {
            fail(task, -504, "Insufficient storage for download");
            return task.id;
        }

        if (notification != null) {
            notifications.prepare(task.id, notification.title, notification.iconUrl);
        }
        // On rejection the task is removed silently with take, so the observer gets no onError
        // here, only the -1.
        if (!schedule(task)) {
            take(task.id, task.transfer);
            if (notification != null) {
                notifications.cancel(task.id);
            }
            return -1;
        }
        return task.id;
    }

    /**
     * Returns the target file only when validateFile reports 0; otherwise null, including when the
     * target cannot be resolved.
     */
    public File findCompletedFile(AndroidDownloadRequest request) {
        File file = resolveTargetFile(request);
        return isCompletedFileValid(request, file) ? file : null;
    }

    public boolean isCompletedFileValid(AndroidDownloadRequest request, File file) {
        return DownloadUtils.validateFile(request, file) == 0;
    }

    /**
     * Only signals the transfer; the notification and onPaused event come later through
     * TransferCallback.onPaused.
     */
    public void pause(int id) {
        Task task = find(id);
        if (task != null) {
            task.transfer.pause();
        }
    }

    /**
     * When requestResume returns false nothing is scheduled here; onPaused calls scheduleResumed
     * itself if completePauseCallbackAndConsumePendingResume reports a pending resume.
     */
    public void resume(int id) {
        Task task = find(id);
        if (task != null && task.transfer.requestResume()) {
            scheduleResumed(task);
        }
    }

    /**
     * The notification is removed at once, but the task stays registered until the transfer
     * reports onCanceled and take runs.
     */
    public void cancel(int id) {
        Task task = find(id);
        if (task == null) {
            return;
        }
        if (task.notification != null) {
            notifications.cancel(id);
        }
        task.transfer.cancel();
    }

    private boolean schedule(Task task) {
        try {
            executor.execute(task.transfer);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private void scheduleResumed(Task task) {
        // Removes the pending paused-TTL drop, which was posted with the task as its token, before
        // the same transfer runnable is executed again.
        mainHandler.removeCallbacksAndMessages(task);
        if (!schedule(task)) {
            fail(task, 1099, "Unable to resume transfer");
            return;
        }
        // Progress is scaled to a whole percent for the notification, e.g. 0.457f becomes 45.
        float progress = task.transfer.getProgress();
        if (task.notification != null) {
            notifications.showProgress(task.id, (int) (progress * 100f), 0L, 0L, 0L);
        }
        Subscription subscription = task.subscription;
        deliverActive(task, subscription,
                () -> subscription.observer.onResumed(task.id, subscription.callbackToken, progress));
    }

    /**
     * Uses deliver rather than deliverActive because the task has just been removed; the guarded
     * form would drop the error.
     */
    private void fail(Task task, int errorCode, String errorMessage) {
        Task current = take(task.id, task.transfer);
        if (current == null) {
            return;
        }
        if (current.notification != null) {
            notifications.showFailed(current.id, errorMessage);
        }
        Subscription subscription = current.subscription;
        deliver(subscription,
                () -> subscription.observer.onError(current.id, subscription.callbackToken, errorCode, safeMessage(errorMessage)));
    }

    /**
     * A null transfer matches any task with this id; otherwise the registered transfer must be the
     * same object. The target entry is removed only if it still maps to this task.
     */
    private Task take(int id, AndroidFileTransfer transfer) {
        Task task;
        synchronized (taskLock) {
            task = tasks.get(id);
            if (task == null || transfer != null && task.transfer != transfer) {
                return null;
            }
            tasks.remove(id);
            if (tasksByTarget.get(task.targetKey) == task) {
                tasksByTarget.remove(task.targetKey);
            }
        }
        // Clears main-thread callbacks posted with this task as token, which cancels the
        // paused-TTL drop.
        mainHandler.removeCallbacksAndMessages(task);
        return task;
    }

    private Task find(int id) {
        synchronized (taskLock) {
            return tasks.get(id);
        }
    }

    /**
     * When the observer opts out of the main thread, work runs inline on the calling thread,
     * usually a transfer thread.
     */
    private void deliver(Subscription subscription, Runnable work) {
        if (subscription.observer.deliverOnMainThread()) {
            mainHandler.post(work);
        } else {
            work.run();
        }
    }

    /**
     * The registration check runs when the work executes, not when it is posted. For example, a
     * progress event posted to the main thread just before onComplete calls take is skipped, while
     * the completion, sent through deliver, still arrives.
     */
    private void deliverActive(Task task, Subscription subscription, Runnable work) {
        Runnable guarded = () -> {
            if (find(task.id) == task) {
                work.run();
            }
        };
        if (subscription.observer.deliverOnMainThread()) {
            mainHandler.post(guarded);
        } else {
            guarded.run();
        }
    }

    /**
     * Falls back to the file name taken from the primary URL. After canonicalizing, the file must
     * sit directly in the directory, so a name containing a separator or resolving through ".."
     * yields null, as does any exception.
     */
    private File resolveTargetFile(AndroidDownloadRequest request) {
        if (request == null) {
            return null;
        }
        String fileName = request.getFileName();
        if (fileName == null || fileName.isEmpty()) {
            fileName = DownloadUtils.extractFileName(request.getPrimaryUrl());
        }
        File directory = request.getTargetDirectory() == null ? defaultDirectory : new File(request.getTargetDirectory());
        try {
            File canonicalDirectory = directory.getCanonicalFile();
            File file = new File(canonicalDirectory, fileName).getCanonicalFile();
            return canonicalDirectory.equals(file.getParentFile()) ? file : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces a null or empty message with a fixed default so observers always receive text.
     */
    private static String safeMessage(String message) {
        return message == null || message.isEmpty() ? "Android file transfer failed" : message;
    }

    public static final class NotificationSpec {
        final String title;
        final String iconUrl;

        /**
         * Passes an empty icon URL to the two-argument constructor.
         */
        public NotificationSpec(String title) {
            this(title, "");
        }

        public NotificationSpec(String title, String iconUrl) {
            this.title = title;
            this.iconUrl = iconUrl;
        }
    }

    /**
     * Every event is a no-op by default; subclasses override only what they need. Events go to the
     * main thread unless deliverOnMainThread returns false.
     */
    public static abstract class Observer {

        public void onStarted(int id, int callbackToken) {
        }

        public void onProgress(int id, int callbackToken, float progress, long downloadedBytes, long totalBytes) {
        }

        public void onPaused(int id, int callbackToken, float progress) {
        }

        public void onResumed(int id, int callbackToken, float progress) {
        }

        public void onComplete(int id, int callbackToken, File file) {
        }

        public void onError(int id, int callbackToken, int errorCode, String errorMessage) {
        }

        public void onCanceled(int id, int callbackToken) {
        }

        public boolean deliverOnMainThread() {
            return true;
        }
    }

    public static final class Task {
        final int id;
        final String targetKey;
        final AndroidFileTransfer transfer;
        final NotificationSpec notification;
        /**
         * Volatile because start replaces it on the caller's thread while transfer threads read
         * it; each event reads it once into a local, so token and observer stay a matched pair.
         */
        volatile Subscription subscription;

        public Task(
                int id,
                String targetKey,
                int callbackToken,
                AndroidFileTransfer transfer,
                Observer observer,
                NotificationSpec notification
        ) {
            this.id = id;
            this.targetKey = targetKey;
            this.transfer = transfer;
            this.notification = notification;
            this.subscription = new Subscription(callbackToken, observer);
        }

        public void subscribe(int callbackToken, Observer observer) {
            subscription = new Subscription(callbackToken, observer);
        }
    }

    public static final class Subscription {
        final int callbackToken;
        final Observer observer;

        public Subscription(int callbackToken, Observer observer) {
            this.callbackToken = callbackToken;
            this.observer = observer;
        }
    }

    /**
     * Inner class so it can reach the host's maps, handler and notifications; one instance per
     * task, fixed to that task's id.
     */
    public final class TransferCallback implements AndroidFileTransfer.Callback {
        private final int id;

        public TransferCallback(int id) {
            this.id = id;
        }

        @Override
        public void onStart(AndroidFileTransfer transfer) {
            // Uses find rather than take because starting does not end the task.
            Task task = find(id);
            if (task == null || task.transfer != transfer) {
                return;
            }
            if (task.notification != null) {
                notifications.showStarted(task.id);
            }
            Subscription subscription = task.subscription;
            deliverActive(task, subscription,
                    () -> subscription.observer.onStarted(task.id, subscription.callbackToken));
        }

        @Override
        public void onProgress(
                AndroidFileTransfer transfer,
                float progress,
                long downloadedBytes,
                long totalBytes,
                long bytesPerSecond
        ) {
            Task task = find(id);
            if (task == null || task.transfer != transfer) {
                return;
            }
            if (task.notification != null) {
                // The notification also gets bytes per second, which observers do not receive.
                notifications.showProgress(task.id, (int) (progress * 100f), downloadedBytes, totalBytes, bytesPerSecond);
            }
            Subscription subscription = task.subscription;
            deliverActive(task, subscription,
                    () -> subscription.observer.onProgress(task.id, subscription.callbackToken, progress, downloadedBytes, totalBytes));
        }

        @Override
        public void onPaused(AndroidFileTransfer transfer) {
            Task task = find(id);
            if (task == null || task.transfer != transfer) {
                return;
            }
            float progress = transfer.getProgress();
            if (task.notification != null) {
                notifications.showPaused(task.id, (int) (progress * 100f));
            }
            Subscription subscription = task.subscription;
            deliverActive(task, subscription,
                    () -> subscription.observer.onPaused(task.id, subscription.callbackToken, progress));
            // A paused task that is never resumed is dropped after the TTL, along with its partial file.
            mainHandler.postAtTime(() -> {
                if (find(task.id) == task) {
                    cancel(task.id);
                    task.transfer.discardPartialFile();
                }
            }, task, SystemClock.uptimeMillis() + PAUSED_TASK_TTL_MS);
            // A resume requested while the pause was in flight is applied only after the paused
            // event has been sent.
            if (transfer.completePauseCallbackAndConsumePendingResume()) {
                scheduleResumed(task);
            }
        }

        @Override
        public void onComplete(AndroidFileTransfer transfer, File file) {
            // take ends the task, so a repeated completion or one from a replaced transfer returns
            // null and is ignored.
            Task task = take(id, transfer);
            if (task == null) {
                return;
            }
            if (task.notification != null) {
                notifications.showComplete(task.id, file);
            }
            Subscription subscription = task.subscription;
            deliver(subscription, () -> subscription.observer.onComplete(task.id, subscription.callbackToken, file));
        }

        @Override
        public void onCanceled(AndroidFileTransfer transfer) {
            Task task = take(id, transfer);
            if (task == null) {
                return;
            }
            if (task.notification != null) {
                notifications.cancel(task.id);
            }
            Subscription subscription = task.subscription;
            deliver(subscription, () -> subscription.observer.onCanceled(task.id, subscription.callbackToken));
        }

        @Override
        public void onError(AndroidFileTransfer transfer, int errorCode, String errorMessage) {
            // fail runs take again, so only the first terminal event for this task reaches the
            // observer.
            Task task = find(id);
            if (task == null || task.transfer != transfer) {
                return;
            }
            fail(task, errorCode, errorMessage);
        }
    }
}
