/*
 * Downloads one file from the request's list of mirror URLs into a temporary file, then moves it
 * to the target name and reports start, progress, pause, cancel, completion and errors through a
 * Callback. run() walks the URL indices and skips any URL that is not valid at the current time.
 * It retries a URL on transient error codes, then moves on to the next valid mirror and clears the
 * partial data. Each attempt goes through downloadFromUrl. A fresh or checkpointed start is handed
 * to AndroidRangeTransfer; otherwise the method issues a plain or single-Range GET through
 * openConnectionWithRedirects. pause, cancel and the resume methods change shared state under
 * lifecycleLock and flip atomic flags that the worker polls. A resume only resets the task to
 * IDLE, so run must be invoked again to continue.
 */
package com.tapsdk.tapad.internal.runtime.download;

import com.tapsdk.tapad.CorrelationKeys;
import com.tapsdk.tapad.MessageConcatenator;
import com.tapsdk.tapad.internal.network.utils.SecureConnectionUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

final class AndroidFileTransfer implements Runnable {

    private static final String TAG = "AndroidFileTransfer";
    /**
     * Shared by all instances; each constructor call takes the next value, so the first task gets
     * id 1.
     */
    private static final AtomicLong TASK_INSTANCE_SEQUENCE = new AtomicLong();
    /**
     * Generated once when the class loads and combined with the task id into the token passed to
     * each range transfer.
     */
    private static final String PROCESS_INSTANCE_TOKEN = UUID.randomUUID().toString();
    private static final int BUFFER_SIZE = 8 * 1024;
    /**
     * Redirect hops are counted after each 3xx response, so ten hops succeed and the eleventh
     * throws.
     */
    private static final int MAX_REDIRECTS = 10;
    private final AndroidDownloadRequest request;
    /**
     * Index into the request's URL list. A value equal to the URL count means every mirror is
     * exhausted. It survives across run() calls, so a resumed resumable task stays on the same
     * mirror.
     */
    private final AtomicInteger currentUrlIndex;
    /**
     * Bytes believed valid in the temporary file. It is also the offset for a single-Range resume
     * and the numerator of progress.
     */
    private final AtomicLong downloadedBytes = new AtomicLong(0);
    /**
     * -1 (or any value <= 0) means the length is unknown, and progress then reports 0.
     */
    private volatile long totalBytes = -1;

    /**
     * May be null; every use checks it first. It is not volatile, so it is expected to be set
     * before the worker starts.
     */
    private Callback callback;
    /**
     * These three stay null until prepareFiles resolves them on the first attempt, and they are
     * recomputed on every attempt.
     */
    private File targetFile;
    private File tempFile;
    private File rangeCheckpointFile;

    // Speed calculation
    private long speedStartTime = 0;
    /**
     * Baseline for the speed estimate. It is read and written under progressCallbackLock, except
     * in resetPartialDownloadForMirrorSwitch.
     */
    private long speedStartBytes = 0;
    private volatile long currentSpeed = 0;
    /**
     * Time of the last onProgress; used to throttle callbacks to one per 200 ms.
     */
    private long lastProgressCallbackTime = 0;
    private final Object progressCallbackLock = new Object();

    /**
     * IDLE is the initial state and the state after a resume is prepared. RUNNING lasts while
     * run() owns the worker. PAUSED is the only end state that can go back to IDLE.
     */
    public enum State {
        IDLE,
        RUNNING,
        PAUSED,
        COMPLETED,
        FAILED,
        CANCELED
    }

    /**
     * Transitions are made under lifecycleLock; the volatile read lets the unsynchronized getters
     * see them.
     */
    private volatile State state = State.IDLE;
    /**
     * Polled by the worker and shared with the range transfer. It can be true while state is still
     * RUNNING, which is the "pausing" window.
     */
    private final AtomicBoolean paused = new AtomicBoolean(false);
    /**
     * Set only by cancel() and never cleared, so a canceled instance cannot run again.
     */
    private final AtomicBoolean canceled = new AtomicBoolean(false);
    private final long taskInstanceId = TASK_INSTANCE_SEQUENCE.incrementAndGet();
    /**
     * Hex of the task id; for example, id 26 gives ".1a" and a temp name like "app.apk.1a.tmp".
     */
    private final String nonResumableTempSuffix = "." + Long.toHexString(taskInstanceId);
    /**
     * Guards workerRunning, resumeRequested, pauseCallbackPending and the state changes that must
     * agree with them.
     */
    private final Object lifecycleLock = new Object();
    private boolean workerRunning = false;
    private boolean resumeRequested = false;
    /**
     * True from the moment run() reports PAUSED until completePauseCallbackAndConsumePendingResume
     * is called. While it is true, requestResume only records the request.
     */
    private boolean pauseCallbackPending = false;

    // Error tracking
    private volatile int lastErrorCode = 0;
    /**
     * Together with lastErrorCode (0 meaning none), this is written by the failing attempt. run()
     * reads it to decide whether to retry and what to pass to onError.
     */
    private volatile String lastErrorMessage = null;
    /**
     * Keeps onStart to a single call per instance, including across pause and resume.
     */
    private final AtomicBoolean startCallbackFired = new AtomicBoolean(false);
    /**
     * Held so that requestStop can interrupt the worker from another thread.
     */
    private volatile Thread workerThread;
    /**
     * Non-null only while transfer.execute() runs, so requestStop can reach the transfer in
     * progress.
     */
    private volatile AndroidRangeTransfer activeRangeTransfer;

    /**
     * Progress, completion, pause and error calls come from the worker thread. cancel() calls
     * onCanceled on the caller's thread when no worker is running.
     */
    public interface Callback {
        /**
         * Called once, when the first download connection has responded.
         */
        void onStart(AndroidFileTransfer task);

        /**
         * Called on progress update
         *
         * @param progress        Progress fraction (0-1)
         * @param downloadedBytes Bytes downloaded so far
         * @param totalBytes      Total bytes
         * @param speedBytesPerSec Current download speed in bytes/sec
         */
        void onProgress(AndroidFileTransfer task, float progress, long downloadedBytes,
                long totalBytes, long speedBytesPerSec);

        /**
         * Called when download is completed
         */
        void onComplete(AndroidFileTransfer task, File file);

        /**
         * Called when an unrecoverable error occurs
         * @param errorCode Internal error code
         * @param message Error description
         */
        void onError(AndroidFileTransfer task, int errorCode, String message);

        /**
         * Called when download is paused
         */
        void onPaused(AndroidFileTransfer task);

        /**
         * Called when download is canceled
         */
        void onCanceled(AndroidFileTransfer task);
    }

    /**
     * Does no I/O; the file locations are resolved later by prepareFiles.
     */
    public AndroidFileTransfer(AndroidDownloadRequest request) {
        this.request = request;
        this.currentUrlIndex = new AtomicInteger(0);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * True for IDLE, RUNNING and PAUSED, as long as the task was not canceled.
     */
    public boolean canAttach() {
        State currentState = state;
        return !canceled.get()
            && currentState != State.COMPLETED
            && currentState != State.FAILED
            && currentState != State.CANCELED;
    }

    /**
     * Counts the window where the flag is set but the worker has not yet reached PAUSED.
     */
    public boolean isPausedOrPausing() {
        return !canceled.get() && (paused.get() || state == State.PAUSED);
    }

    /**
     * Only acts on a RUNNING task. The flag is set under the lock, but the stop and interrupt
     * happen after the lock is released. The worker then sees the flag, returns, and run() moves
     * to PAUSED and calls onPaused.
     */
    public void pause() {
        boolean shouldStopActiveTransfer = false;
        synchronized (lifecycleLock) {
            if (state != State.RUNNING || canceled.get()) {
                return;
            }
            paused.set(true);
            // Drops any resume that was requested before this pause.
            resumeRequested = false;
            shouldStopActiveTransfer = true;
        }
        if (shouldStopActiveTransfer) {
            requestStop();
        }
    }

    /**
     * Records the request and returns true only when the worker has stopped, the state is PAUSED
     * and the pause callback is done. The task is then reset to IDLE, and the caller must run it
     * again. A request made while onPaused is pending is remembered for
     * completePauseCallbackAndConsumePendingResume.
     */
    public boolean requestResume() {
        synchronized (lifecycleLock) {
            if (canceled.get()
                || state == State.COMPLETED
                || state == State.FAILED
                || state == State.CANCELED) {
                return false;
            }
            resumeRequested = true;
            if (workerRunning || state != State.PAUSED || pauseCallbackPending) {
                return false;
            }
            prepareResumeLocked();
            return true;
        }
    }

    /**
     * Called once onPaused handling has finished. It clears the pending flag and, if a resume
     * arrived in the meantime, prepares it and returns true so the caller can restart the task.
     */
    public boolean completePauseCallbackAndConsumePendingResume() {
        synchronized (lifecycleLock) {
            pauseCallbackPending = false;
            if (workerRunning || !resumeRequested || canceled.get() || state != State.PAUSED) {
                return false;
            }
            prepareResumeLocked();
            return true;
        }
    }

    /**
     * Terminal states are ignored. The flag and state are set before stopping. If a worker is
     * running, the tail of run() cleans up and calls onCanceled; otherwise that happens here, so
     * the callback comes from one place.
     */
    public void cancel() {
        boolean wasRunning;
        synchronized (lifecycleLock) {
            if (state == State.COMPLETED || state == State.FAILED || state == State.CANCELED) {
                return;
            }
            canceled.set(true);
            resumeRequested = false;
            state = State.CANCELED;
            wasRunning = workerRunning;
        }
        requestStop();
        if (!wasRunning) {
            // Resumable partial files are kept for a later task; non-resumable ones are dropped.
            if (!request.isResumable()) {
                deleteOrTruncateTempFile();
            }
            if (callback != null) {
                callback.onCanceled(this);
            }
        }
    }

    public long getDownloadedBytes() {
        return downloadedBytes.get();
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    /**
     * Not clamped: 512 of 2048 bytes gives 0.25, but an oversized body could exceed 1, unlike the
     * value passed to onProgress.
     */
    public float getProgress() {
        if (totalBytes <= 0) return 0;
        return (float) downloadedBytes.get() / totalBytes;
    }

    /**
     * A canceled task never starts, and workerRunning prevents two threads from running the same
     * task at once.
     */
    @Override
    public void run() {
        synchronized (lifecycleLock) {
            if (canceled.get() || workerRunning) {
                return;
            }
            workerRunning = true;
            workerThread = Thread.currentThread();
            state = State.RUNNING;
        }

        int numUrls = request.getUrlCount();
        boolean success = false;

        while (!success && currentUrlIndex.get() < numUrls && !canceled.get() && !paused.get()) {
            int currentIndex = currentUrlIndex.get();
            // Skips URLs that are invalid now. For example, if index 0 has expired and index 1 is
            // valid, the index moves to 1 and the partial bytes from index 0 are discarded.
            int nextValidIndex = nextValidUrlIndex(currentIndex, numUrls);
            if (nextValidIndex != currentIndex) {
                currentUrlIndex.set(nextValidIndex);
                if (!resetPartialDownloadForMirrorSwitch()) {
                    currentUrlIndex.set(numUrls);
                    break;
                }
            }
            // No valid URL remains, so the list is marked exhausted.
            if (nextValidIndex >= numUrls) {
                currentUrlIndex.set(numUrls);
                break;
            }

            currentIndex = nextValidIndex;
            currentUrlIndex.set(currentIndex);
            String currentUrl = request.getUrl(currentIndex);

            // One first attempt plus up to getMaxRetries retries, taken only for transient codes
            // 1008, 1006 and 1099; a max of 2 allows at most 3 attempts per URL.
            int retryCount = 0;
            do {
                try {
                    success = downloadFromUrl(currentUrl);
                } catch (Exception ignored) {
                }

                if (success || canceled.get() || paused.get()) {
                    break;
                }

                if (!isTransientFailure(lastErrorCode)
                    || retryCount >= request.getMaxRetries()) {
                    break;
                }
                retryCount++;

                // A non-resumable retry starts from an empty temp file. A resumable retry keeps
                // the bytes so the next attempt continues from them.
                if (!request.isResumable() && !resetPartialDownloadForMirrorSwitch()) {
                    break;
                }
            } while (true);

            // After the last attempt on this mirror fails, the next valid mirror starts from zero,
            // because the partial bytes came from a different server.
            if (!success && !canceled.get() && !paused.get()) {
                currentIndex = nextValidUrlIndex(currentIndex + 1, numUrls);
                currentUrlIndex.set(currentIndex);
                if (currentIndex < numUrls) {
                    if (!resetPartialDownloadForMirrorSwitch()) {
                        currentUrlIndex.set(numUrls);
                        break;
                    }
                }
            } else if (paused.get()) {
                break;
            }
        }

        boolean completed;
        // Shadows the field; inside this method the flag is reached through this.paused.
        boolean paused;
        boolean canceledSnapshot;
        boolean failed;
        boolean discardPartial;
        // The outcome is decided under the lock, with cancellation winning over success. The
        // callbacks are made after the lock is released.
        synchronized (lifecycleLock) {
            workerRunning = false;
            workerThread = null;
            completed = false;
            paused = false;
            canceledSnapshot = false;
            failed = false;
            discardPartial = false;

            if (canceled.get()) {
                pauseCallbackPending = false;
                // A canceled non-resumable task drops its partial file.
                discardPartial = !request.isResumable();
                canceledSnapshot = true;
                state = State.CANCELED;
            } else if (success) {
                resumeRequested = false;
                this.paused.set(false);
                completed = true;
                state = State.COMPLETED;
            } else if (this.paused.get()) {
                paused = true;
                // Makes requestResume wait until the owner calls
                // completePauseCallbackAndConsumePendingResume.
                pauseCallbackPending = true;
                state = State.PAUSED;
            } else {
                // With several mirrors or a non-resumable request, the partial file is dropped. A
                // single resumable URL keeps it for a later task.
                discardPartial = numUrls > 1 || !request.isResumable();
                failed = true;
                state = State.FAILED;
            }
        }

        if (discardPartial) {
            resetPartialDownloadForMirrorSwitch();
        }

        if (completed) {
            if (callback != null) {
                callback.onComplete(this, targetFile);
            }
        } else if (paused) {
            if (callback != null) {
                callback.onPaused(this);
            }
        } else if (failed) {
            // Falls back to 1099 and a generic message when no attempt recorded an error.
            int errorCode = lastErrorCode != 0 ? lastErrorCode : 1099;
            String errorMessage = lastErrorMessage != null ? lastErrorMessage : "All URLs failed";
            if (callback != null) {
                callback.onError(this, errorCode, errorMessage);
            }
        } else if (canceledSnapshot) {
            if (callback != null) {
                callback.onCanceled(this);
            }
        }
    }

    /**
     * Returns true only after the file is committed to the target name. SocketTimeoutException
     * maps to 1008, other IOException to 1006, and anything else to 1099; interruptions return
     * false without recording an error.
     */
    private boolean downloadFromUrl(String url) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        RandomAccessFile outputFile = null;

        try {
            prepareFiles();

            // A resumable file with a checkpoint gets offset 0 from prepareFiles. A non-zero
            // offset without a checkpoint means an older partial file, which resumes through the
            // single-Range path below.
            long startOffset = downloadedBytes.get();
            // A fresh start or a checkpointed partial file goes through the range transfer.
            if (startOffset == 0 || hasRangeCheckpoint()) {
                // The per-task token is the task id in hex, and the second token prefixes it with
                // the process token.
                String instanceToken = Long.toHexString(taskInstanceId);
                AndroidRangeTransfer transfer = new AndroidRangeTransfer(
                    request,
                    url,
                    tempFile,
                    rangeCheckpointFile,
                    paused,
                    canceled,
                    this::openConnectionWithRedirects,
                    new AndroidRangeTransfer.Listener() {
                        // Fires onStart when the range transfer's connection responds, the same as
                        // on the plain path.
                        @Override
                        public void onConnected() {
                            fireStartCallbackOnce();
                        }

                        // Sets the counters to the prefix already on disk and restarts the speed
                        // window, so speed counts only newly fetched bytes.
                        @Override
                        public void onPrepared(long prefixLength, long totalBytes, int disposition) {
                            downloadedBytes.set(prefixLength);
                            AndroidFileTransfer.this.totalBytes = totalBytes;
                            resetSpeedWindow(prefixLength);
                        }

                        @Override
                        public void onBytesDownloaded(long bytes) {
                            recordDownloadedBytes(bytes);
                        }
                    },
                    PROCESS_INSTANCE_TOKEN + ":" + instanceToken,
                    instanceToken
                );
                // Published for requestStop and cleared in finally, even if execute throws.
                activeRangeTransfer = transfer;
                AndroidRangeTransfer.Result rangeResult;
                try {
                    rangeResult = transfer.execute();
                } finally {
                    activeRangeTransfer = null;
                }
                // Takes the transfer's total as authoritative, then validates and commits.
                if (rangeResult.outcome == AndroidRangeTransfer.Outcome.COMPLETED) {
                    downloadedBytes.set(rangeResult.totalBytes);
                    totalBytes = rangeResult.totalBytes;
                    return finishDownloadedCandidate();
                }
                // A pause or cancel that returns without an error; run() sees the flags and stops.
                if (rangeResult.outcome == AndroidRangeTransfer.Outcome.INTERRUPTED) {
                    return false;
                }
                if (rangeResult.outcome == AndroidRangeTransfer.Outcome.FAILED) {
                    lastErrorCode = rangeResult.errorCode;
                    lastErrorMessage = rangeResult.errorMessage;
                    return false;
                }
                // Any other outcome: drop the partial state and fetch the whole body
                // without a Range header from the same URL.
                transfer.discardPartialState();
                // The counters go back to zero so the plain request below fetches from byte 0.
                downloadedBytes.set(0);
                totalBytes = -1;
                startOffset = 0;
            }

            // An offset of 4096 gives "bytes=4096-"; an offset of 0 sends no Range header and asks
            // for the whole body.
            String rangeHeader = startOffset > 0 ? "bytes=" + startOffset + "-" : null;
            // The tracker refuses each new hop once pause or cancel is set.
            connection = openConnectionWithRedirects(
                url,
                rangeHeader,
                null,
                tracked -> !paused.get() && !canceled.get()
            );

            // A stop may arrive while connecting; this returns before touching the file.
            if (paused.get() || canceled.get()) {
                return false;
            }

            int responseCode = connection.getResponseCode();
            // onStart fires on any response, including an error status that is rejected just
            // below.
            fireStartCallbackOnce();

            // Only identity-encoded bodies are written to the file.
            if (!AndroidRangeTransfer.hasIdentityEncoding(connection)) {
                lastErrorCode = 1007;
                lastErrorMessage = "Download response used content encoding";
                return false;
            }

            if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                AndroidRangeTransfer.ContentRange parsedRange = AndroidRangeTransfer.parseContentRange(
                    connection.getHeaderField("Content-Range")
                );
                // A 206 must start exactly at the offset and run to the end. For offset 4096 and
                // length 10000, only "4096-9999/10000" is accepted, and Content-Length, if
                // present, must be 5904.
                if (parsedRange == null || parsedRange.start != startOffset
                    || parsedRange.end != parsedRange.total - 1) {
                    lastErrorCode = 1007;
                    lastErrorMessage = "Mismatched Content-Range for resumed transfer";
                    return false;
                }
                totalBytes = parsedRange.total;
                long contentLength = contentLength(connection);
                if (contentLength > 0 && contentLength != totalBytes - startOffset) {
                    lastErrorCode = 1007;
                    lastErrorMessage = "Mismatched Content-Length for resumed transfer";
                    return false;
                }
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                // On a 200 the server ignored the Range, so the body restarts at zero and the temp
                // file is truncated below.
                downloadedBytes.set(0);
                totalBytes = contentLength(connection);
            } else {
                lastErrorCode = 1007;
                lastErrorMessage = "HTTP error: " + responseCode;
                return false;
            }

            // A missing or malformed Content-Length falls back to the size the request expects.
            if (totalBytes <= 0 && request.getExpectedSize() > 0) {
                totalBytes = request.getExpectedSize();
            }

            inputStream = connection.getInputStream();
            outputFile = new RandomAccessFile(tempFile, "rw");

            // A 200 truncates the file; a 206 seeks to the offset and appends.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                outputFile.setLength(0);
                outputFile.seek(0);
            } else {
                outputFile.seek(downloadedBytes.get());
            }

            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;

            resetSpeedWindow(downloadedBytes.get());

            // The flags are checked after each read, so on a stop the buffer just read is not
            // written. Earlier bytes stay, and downloadedBytes still matches the file.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                if (canceled.get()) {
                    return false;
                }

                if (paused.get()) {
                    return false;
                }

                outputFile.write(buffer, 0, bytesRead);
                recordDownloadedBytes(bytesRead);
            }

            // Closed before the length check and commit so the file is complete on disk; set to
            // null so finally does not close it again.
            outputFile.close();
            outputFile = null;

            // With an unknown total (<= 0), this check is skipped and any end of stream is
            // accepted.
            if (totalBytes > 0 && downloadedBytes.get() != totalBytes) {
                // The stream ended before the declared length; the partial file is kept.
                lastErrorCode = 1006;
                lastErrorMessage = "Download ended before the declared representation length";
                return false;
            }

            return finishDownloadedCandidate();

        } catch (SocketTimeoutException e) {
            lastErrorCode = 1008;
            lastErrorMessage = e.getMessage();
            return false;
        } catch (java.io.IOException e) {
            lastErrorCode = 1006;
            lastErrorMessage = e.getMessage();
            return false;
        } catch (Exception e) {
            lastErrorCode = 1099;
            lastErrorMessage = e.getMessage();
            return false;
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (Exception e) {
                // Ignore
            }
            try {
                if (outputFile != null) outputFile.close();
            } catch (Exception e) {
                // Ignore
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Follows redirects by hand so every hop is checked for scheme, loops, count and https
     * downgrade, and gets the headers again. It returns a connected non-redirect connection, which
     * the caller must disconnect.
     */
    private HttpURLConnection openConnectionWithRedirects(
            String initialUrl,
            String rangeHeader,
            String ifRangeHeader,
            AndroidRangeTransfer.ConnectionTracker tracker) throws IOException {
        URL url = new URL(initialUrl);
        // Any URL seen twice, including the starting one, counts as a loop.
        HashSet<String> visited = new HashSet<>();
        int redirects = 0;
        while (true) {
            if (paused.get() || canceled.get()) {
                throw new IOException("Download interrupted");
            }
            String protocol = url.getProtocol();
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                throw new ProtocolException(
                    MessageConcatenator.concat("Unsupported download URL scheme: ", protocol)
                );
            }
            if (!visited.add(url.toExternalForm())) {
                throw new ProtocolException("Download redirect loop");
            }
            HttpURLConnection connection = SecureConnectionUtil.openConnection(url);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(request.getConnectTimeout());
            connection.setReadTimeout(request.getReadTimeout());

            // Caller headers are copied, except Range, If-Range and Accept-Encoding, which this
            // method controls.
            Map<String, List<String>> headers = request.getHeaders();
            if (headers != null) {
                for (Map.Entry<String, List<String>> headerPair : headers.entrySet()) {
                    if (isTransferControlledHeader(headerPair.getKey())) {
                        continue;
                    }
                    for (String value : headerPair.getValue()) {
                        connection.addRequestProperty(headerPair.getKey(), value);
                    }
                }
            }
            // Always request an identity-encoded body.
            connection.setRequestProperty("Accept-Encoding", "identity");
            // Range and If-Range are sent on every hop, not only the first.
            if (rangeHeader != null && !rangeHeader.isEmpty()) {
                connection.setRequestProperty("Range", rangeHeader);
            }
            if (ifRangeHeader != null && !ifRangeHeader.isEmpty()) {
                connection.setRequestProperty("If-Range", ifRangeHeader);
            }
            // The tracker runs before connect, so a stop requested meanwhile aborts without
            // network traffic.
            if (!tracker.track(connection)) {
                connection.disconnect();
                throw new IOException("Download interrupted");
            }
            connection.connect();
            if (!isRedirect(connection.getResponseCode())) {
                return connection;
            }

            // Location is read before the body is drained and the connection is released.
            String location = connection.getHeaderField("Location");
            try {
                connection.getInputStream().close();
            } catch (Exception ignored) {
            }
            connection.disconnect();

            redirects++;
            if (redirects > MAX_REDIRECTS) {
                throw new ProtocolException("Too many redirects: " + redirects);
            }
            if (location == null || location.isEmpty()) {
                throw new IOException("Redirect without Location header");
            }
            // A relative Location is resolved against the current hop's URL.
            URL redirected = new URL(url, location);
            String redirectedProtocol = redirected.getProtocol();
            if (!"http".equalsIgnoreCase(redirectedProtocol)
                && !"https".equalsIgnoreCase(redirectedProtocol)) {
                throw new ProtocolException(
                    MessageConcatenator.concat("Unsupported download redirect scheme: ", redirectedProtocol)
                );
            }
            // https to http is rejected, while http to https is allowed.
            if ("https".equalsIgnoreCase(url.getProtocol())
                && !"https".equalsIgnoreCase(redirectedProtocol)) {
                throw new ProtocolException("Download redirect downgraded transport security");
            }
            url = redirected;
        }
    }

    /**
     * Covers 301, 302, 303, 307 and 308; any other status, including 304, is returned to the
     * caller.
     */
    private static boolean isRedirect(int responseCode) {
        return responseCode == HttpURLConnection.HTTP_MOVED_PERM
            || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
            || responseCode == HttpURLConnection.HTTP_SEE_OTHER
            || responseCode == 307
            || responseCode == 308;
    }

    /**
     * A null header name is never treated as controlled.
     */
    private static boolean isTransferControlledHeader(String name) {
        return name != null && (
            "Range".equalsIgnoreCase(name)
                || "If-Range".equalsIgnoreCase(name)
                || "Accept-Encoding".equalsIgnoreCase(name)
        );
    }

    /**
     * Returns -1 for a missing, blank or non-numeric header.
     */
    private static long contentLength(HttpURLConnection connection) {
        String raw = connection.getHeaderField("Content-Length");
        if (raw == null || raw.trim().isEmpty()) {
            return -1;
        }
        try {
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            // Malformed header: length unknown.
            return -1;
        }
    }

    /**
     * Checks each index against a freshly read current second and returns numUrls when none is
     * valid.
     */
    private int nextValidUrlIndex(int startIndex, int numUrls) {
        for (int index = Math.max(0, startIndex); index < numUrls; index++) {
            long currentTimestampSeconds = System.currentTimeMillis() / 1000L;
            if (request.isUrlValidAt(index, currentTimestampSeconds)) {
                return index;
            }
        }
        return numUrls;
    }

    /**
     * Runs at the start of every attempt. The directory is the request's target directory, or
     * otherwise the parent of the previous temp file; having neither is an error.
     */
    private void prepareFiles() throws IOException {
        String savePath = request.getTargetDirectory();
        File dir;
        if (savePath != null && !savePath.isEmpty()) {
            dir = new File(savePath);
        } else if (tempFile != null) {
            dir = tempFile.getParentFile();
        } else {
            dir = null;
        }
        if (dir == null) {
            throw new IllegalStateException("Target directory not set");
        }

        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Unable to create target directory");
        }
        // After canonicalizing, each derived file must sit directly in the directory. A name like
        // "../x.apk" gets a different parent and is refused.
        dir = dir.getCanonicalFile();

        String fileName = request.getFileName();
        if (fileName == null || fileName.isEmpty()) {
            fileName = DownloadUtils.extractFileName(request.getPrimaryUrl());
        }

        targetFile = new File(dir, fileName).getCanonicalFile();
        tempFile = new File(dir, temporaryFileName(fileName)).getCanonicalFile();
        rangeCheckpointFile = new File(dir, tempFile.getName() + ".ranges")
            .getCanonicalFile();
        if (!dir.equals(targetFile.getParentFile())
            || !dir.equals(tempFile.getParentFile())
            || !dir.equals(rangeCheckpointFile.getParentFile())) {
            throw new IOException("Unsafe target file name");
        }

        // A checkpoint forces offset 0 so the range transfer can restore from it. Otherwise an
        // existing resumable temp file's length becomes the offset. A non-resumable task always
        // starts empty.
        if (request.isResumable()
            && tempFile.exists()) {
            downloadedBytes.set(hasRangeCheckpoint() ? 0 : tempFile.length());
        } else {
            downloadedBytes.set(0);
            if (!deleteOrTruncateTempFile()) {
                throw new IllegalStateException("Unable to clear non-resumable partial download");
            }
        }
    }

    /**
     * Resumable names are stable, so a later task finds the partial file; non-resumable names are
     * unique to this instance.
     */
    private String temporaryFileName(String fileName) {
        if (request.isResumable()) {
            return CorrelationKeys.join(fileName, ".tmp");
        }
        // Non-resumable downloads use a per-task temporary file name.
        return fileName + nonResumableTempSuffix + ".tmp";
    }

    /**
     * A checkpoint counts as present if either the file or its ".new" replacement exists.
     */
    private boolean hasRangeCheckpoint() {
        return rangeCheckpointFile != null
            && (rangeCheckpointFile.isFile()
                || new File(rangeCheckpointFile.getPath() + ".new").isFile());
    }

    /**
     * Validation runs first; the commit happens under the lock. A pause or cancel that lands first
     * prevents the rename, and once the rename has happened the state is already COMPLETED.
     */
    private boolean finishDownloadedCandidate() {
        if (!validateDownloadedCandidate()) {
            return false;
        }
        synchronized (lifecycleLock) {
            if (canceled.get() || paused.get()) {
                return false;
            }
            if (!tempFile.renameTo(targetFile)) {
                // Fall back to copying when the rename fails.
                if (!DownloadUtils.copyFile(tempFile, targetFile)) {
                    lastErrorCode = 1006;
                    lastErrorMessage = "Failed to commit downloaded file";
                    return false;
                }
                // The copy succeeded, so the temp file is removed; the result of the delete is not
                // checked.
                tempFile.delete();
            }
            deleteRangeCheckpoint();
            state = State.COMPLETED;
            return true;
        }
    }

    /**
     * validateFile returns 0 on a pass. 1005 is reported as an MD5 failure and any other non-zero
     * code as a size failure.
     */
    private boolean validateDownloadedCandidate() {
        int verificationErrorCode = DownloadUtils.validateFile(request, tempFile);
        if (verificationErrorCode == 0) {
            return true;
        }
        String message = verificationErrorCode == 1005
            ? "MD5 verification failed"
            : "APK size verification failed";
        return rejectDownloadedCandidate(verificationErrorCode, message);
    }

    /**
     * Clears the counters and the temp file so a later attempt starts from zero. Since 1005 is not
     * transient, run() moves to the next mirror; if the cleanup fails, the code becomes 1006 and
     * the same URL is retried.
     */
    private boolean rejectDownloadedCandidate(int errorCode, String message) {
        lastErrorCode = errorCode;
        lastErrorMessage = message;
        downloadedBytes.set(0);
        totalBytes = -1;
        if (!deleteOrTruncateTempFile()) {
            lastErrorCode = 1006;
            lastErrorMessage = "Failed to remove invalid partial download";
        }
        return false;
    }

    /**
     * Bytes are always counted, but callbacks are throttled to one per 200 ms. Speed is the bytes
     * since the baseline times 1000 over the elapsed ms: 1,048,576 bytes in 2000 ms gives 524,288
     * B/s. The callback runs under progressCallbackLock, so onProgress calls never overlap.
     */
    private void recordDownloadedBytes(long bytes) {
        long totalDownloaded = downloadedBytes.addAndGet(bytes);
        long now = System.currentTimeMillis();

        synchronized (progressCallbackLock) {
            if (now - lastProgressCallbackTime < 200) {
                return;
            }
            lastProgressCallbackTime = now;

            long elapsed = now - speedStartTime;
            if (elapsed > 0) {
                currentSpeed = Math.max(0L, totalDownloaded - speedStartBytes) * 1000L
                    / elapsed;
            }

            float progress = totalBytes > 0
                ? Math.min(1f, (float) totalDownloaded / totalBytes)
                : 0f;
            if (callback != null) {
                callback.onProgress(
                    this,
                    progress,
                    totalDownloaded,
                    totalBytes,
                    currentSpeed
                );
            }
        }
    }

    /**
     * With no callback set, the flag stays false, so a callback set later can still receive
     * onStart.
     */
    private void fireStartCallbackOnce() {
        if (callback != null && startCallbackFired.compareAndSet(false, true)) {
            callback.onStart(this);
        }
    }

    /**
     * Zeroing the last callback time makes the next recorded chunk report at once.
     */
    private void resetSpeedWindow(long baselineBytes) {
        synchronized (progressCallbackLock) {
            speedStartTime = System.currentTimeMillis();
            speedStartBytes = baselineBytes;
            lastProgressCallbackTime = 0;
            currentSpeed = 0;
        }
    }

    /**
     * Also used between retries, after a final failure and on a non-resumable resume. It returns
     * false, with code 1006, if the temp file can be neither deleted nor truncated.
     */
    private boolean resetPartialDownloadForMirrorSwitch() {
        downloadedBytes.set(0);
        totalBytes = -1;
        currentSpeed = 0;
        speedStartTime = 0;
        speedStartBytes = 0;
        lastProgressCallbackTime = 0;
        if (!deleteOrTruncateTempFile()) {
            lastErrorCode = 1006;
            lastErrorMessage = "Failed to reset partial download before mirror fallback";
            return false;
        }
        return true;
    }

    /**
     * Only these codes lead to a retry on the same URL; 1005, 1007 and the validation codes move
     * to the next mirror.
     */
    private static boolean isTransientFailure(int errorCode) {
        return errorCode == 1008
            || errorCode == 1006
            || errorCode == 1099;
    }

    /**
     * Deletes the checkpoint first. If the temp file cannot be deleted, it is truncated to zero.
     * It returns true when the file is absent, deleted or emptied.
     */
    private boolean deleteOrTruncateTempFile() {
        deleteRangeCheckpoint();
        if (tempFile != null && tempFile.exists() && !tempFile.delete()) {
            try (RandomAccessFile randomAccessFile = new RandomAccessFile(tempFile, "rw")) {
                randomAccessFile.setLength(0);
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
        return true;
    }

    /**
     * The results of the deletes are ignored; leftovers are caught by hasRangeCheckpoint on the
     * next attempt.
     */
    private void deleteRangeCheckpoint() {
        if (rangeCheckpointFile != null) {
            if (rangeCheckpointFile.exists()) {
                rangeCheckpointFile.delete();
            }
            File replacement = new File(rangeCheckpointFile.getPath() + ".new");
            if (replacement.exists()) {
                replacement.delete();
            }
        }
    }

    /**
     * The caller must hold lifecycleLock. A non-resumable task restarts from the first URL with an
     * empty file, while a resumable one keeps its index and bytes. IDLE lets the next run()
     * proceed.
     */
    private void prepareResumeLocked() {
        resumeRequested = false;
        paused.set(false);
        if (!request.isResumable()) {
            currentUrlIndex.set(0);
            resetPartialDownloadForMirrorSwitch();
        }
        state = State.IDLE;
    }

    /**
     * Stops the active range transfer and interrupts the worker, skipping the interrupt when the
     * worker itself calls this, for example from a callback.
     */
    private void requestStop() {
        AndroidRangeTransfer transfer = activeRangeTransfer;
        if (transfer != null) {
            transfer.requestStop();
        }
        Thread thread = workerThread;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
        }
    }

    /**
     * Does nothing while a worker runs. Before the first attempt, no file paths are known, so
     * nothing is deleted.
     */
    public void discardPartialFile() {
        synchronized (lifecycleLock) {
            if (workerRunning) {
                return;
            }
        }
        deleteOrTruncateTempFile();
    }

}
