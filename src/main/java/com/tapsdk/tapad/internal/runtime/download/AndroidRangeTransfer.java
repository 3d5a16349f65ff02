/*
 * Downloads one HTTP resource as several parallel byte ranges into a preallocated temporary file,
 * and keeps a checkpoint so a resumable request can continue later. execute first probes with a
 * one-byte Range request to learn the total size, the final URL and a validator. It then picks a
 * segment count, loads or creates a Plan, and runs one SegmentWorker per unfinished segment on its
 * own thread pool. Workers share stopWorkers, rangeRejected and firstFailure, so the first
 * recorded failure stops all of them, and every loop also polls the caller's paused and canceled
 * flags. The checkpoint stores only byte counts that have been fsynced, and it is rewritten under
 * checkpointLock through a ".new" file that is then renamed.
 */
package com.tapsdk.tapad.internal.runtime.download;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

final class AndroidRangeTransfer {

    private static final String TAG = "AndroidRangeTransfer";
    /**
     * Together with CHECKPOINT_VERSION this opens every checkpoint file; loadCheckpoint ignores a
     * file whose first two ints differ, and loadOrCreatePlan then starts a fresh plan.
     */
    private static final int CHECKPOINT_MAGIC = 1146242865;
    private static final int CHECKPOINT_VERSION = 2;
    /**
     * A longer ETag or Last-Modified is never stored as the validator, and a longer header on a
     * segment response counts as a validator mismatch.
     */
    private static final int MAX_VALIDATOR_LENGTH = 1024;
    /**
     * Files under 2 MiB or over 2048 MiB get one segment from segmentCount, which execute reports
     * as UNSUPPORTED.
     */
    private static final long MIN_PARALLEL_SIZE = 2L * 1024L * 1024L;
    private static final long MAX_PARALLEL_SIZE = 2048L * 1024L * 1024L;
    /**
     * Divisor for the size-based segment count: a 3 MiB file allows at most 3 segments.
     */
    private static final long MIN_SEGMENT_SIZE = 1024L * 1024L;
    private static final int MAX_SEGMENT_COUNT = 5;
    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * Both callers pass a tracker that answers true only while shouldStop is false; the validator
     * argument is null for the probe and the plan's validator for segments.
     */
    public interface ConnectionFactory {
        HttpURLConnection open(String url, String rangeHeader, String validator,
                               ConnectionTracker tracker) throws IOException;
    }

    public interface ConnectionTracker {
        boolean track(HttpURLConnection connection);
    }

    /**
     * onBytesDownloaded is called from several pool threads at once, one call per buffer written,
     * so an implementation must tolerate concurrent calls.
     */
    public interface Listener {
        void onConnected();

        void onPrepared(long downloadedBytes, long totalBytes, int segmentCount);

        void onBytesDownloaded(long bytes);
    }

    public enum Outcome {
        COMPLETED,
        UNSUPPORTED,
        INTERRUPTED,
        FAILED
    }

    /**
     * totalBytes is -1 when the size is unknown, and errorCode is 0 for every outcome except
     * FAILED.
     */
    public static final class Result {
        final Outcome outcome;
        final long totalBytes;
        final int errorCode;
        final String errorMessage;

        private Result(Outcome outcome, long totalBytes, int errorCode, String errorMessage) {
            this.outcome = outcome;
            this.totalBytes = totalBytes;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public static Result completed(long totalBytes) {
            return new Result(Outcome.COMPLETED, totalBytes, 0, null);
        }

        public static Result unsupported(long totalBytes) {
            return new Result(Outcome.UNSUPPORTED, totalBytes, 0, null);
        }

        public static Result interrupted(long totalBytes) {
            return new Result(Outcome.INTERRUPTED, totalBytes, 0, null);
        }

        public static Result failed(long totalBytes, int errorCode, String message) {
            return new Result(Outcome.FAILED, totalBytes, errorCode, message);
        }
    }

    public enum ProbeOutcome {
        SUPPORTED,
        UNSUPPORTED,
        INTERRUPTED
    }

    /**
     * validator is "" when the response gave none usable; finalUrl is the URL the connection ended
     * on, which can differ from sourceUrl after redirects.
     */
    public static final class Probe {
        final ProbeOutcome outcome;
        final String finalUrl;
        final long totalBytes;
        final String validator;

        public Probe(ProbeOutcome outcome, String finalUrl, long totalBytes, String validator) {
            this.outcome = outcome;
            this.finalUrl = finalUrl;
            this.totalBytes = totalBytes;
            this.validator = validator;
        }
    }

    /**
     * start and end are inclusive byte offsets taken from a "bytes start-end/total" header;
     * parseContentRange guarantees 0 <= start <= end < total.
     */
    public static final class ContentRange {
        final long start;
        final long end;
        final long total;

        public ContentRange(long start, long end, long total) {
            this.start = start;
            this.end = end;
            this.total = total;
        }
    }

    /**
     * start and end are inclusive, so 0..1048575 has length 1048576. downloaded counts bytes
     * written to the file, while durableDownloaded counts only bytes known to be fsynced, and only
     * that value goes into the checkpoint.
     */
    public static final class Segment {
        final long start;
        final long end;
        final AtomicLong downloaded;
        final AtomicLong durableDownloaded;

        public Segment(long start, long end, long downloaded) {
            this.start = start;
            this.end = end;
            this.downloaded = new AtomicLong(downloaded);
            this.durableDownloaded = new AtomicLong(downloaded);
        }

        public boolean isComplete() {
            return downloaded.get() == length();
        }

        public long length() {
            return end - start + 1L;
        }
    }

    /**
     * Segments are contiguous, start at offset 0 and end at totalBytes - 1; both createPlan and
     * loadCheckpoint build them that way.
     */
    public static final class Plan {
        final String sourceFingerprint;
        final String ownerToken;
        final long totalBytes;
        final String validator;
        final List<Segment> segments;

        public Plan(String sourceFingerprint, String ownerToken, long totalBytes,
             String validator, List<Segment> segments) {
            this.sourceFingerprint = sourceFingerprint;
            this.ownerToken = ownerToken;
            this.totalBytes = totalBytes;
            this.validator = validator;
            this.segments = segments;
        }

        /**
         * Sums the written counts rather than the synced ones, which gives execute the progress
         * figure it passes to onPrepared.
         */
        public long downloadedBytes() {
            long total = 0L;
            for (Segment segment : segments) {
                total += segment.downloaded.get();
            }
            return total;
        }

        public boolean isComplete() {
            for (Segment segment : segments) {
                if (!segment.isComplete()) {
                    return false;
                }
            }
            return true;
        }
    }

    public static final class Failure {
        final int errorCode;
        final String message;

        public Failure(int errorCode, String message) {
            this.errorCode = errorCode;
            this.message = message;
        }
    }

    private final AndroidDownloadRequest request;
    private final String sourceUrl;
    private final File tempFile;
    private final File checkpointFile;
    private final String ownerToken;
    private final String threadLabel;
    /**
     * The caller owns paused and canceled; this class only reads them.
     */
    private final AtomicBoolean paused;
    private final AtomicBoolean canceled;
    private final ConnectionFactory connectionFactory;
    private final Listener listener;
    /**
     * Set by requestStop, by any recorded failure or by an interrupt of the waiting thread, and
     * never cleared, so once set every later shouldStop check returns true.
     */
    private final AtomicBoolean stopWorkers = new AtomicBoolean(false);
    /**
     * Marks a response that breaks the range contract, such as HTTP 200, a content encoding or a
     * mismatched header; it turns the result into UNSUPPORTED instead of FAILED.
     */
    private final AtomicBoolean rangeRejected = new AtomicBoolean(false);
    /**
     * Only the first failure survives, because recordFailure uses compareAndSet from null.
     */
    private final AtomicReference<Failure> firstFailure = new AtomicReference<>();
    /**
     * Workers save checkpoints concurrently after each segment, so writes to the ".new" file and
     * the rename must not interleave.
     */
    private final Object checkpointLock = new Object();

    /**
     * Set for the whole of downloadSegments; workers read the validator and totalBytes from it to
     * check each response.
     */
    private volatile Plan activePlan;
    /**
     * A snapshot used by interruptWorkers; it is replaced by an empty array once the pool has
     * terminated.
     */
    private volatile SegmentWorker[] activeWorkers = new SegmentWorker[0];
    /**
     * Lets requestStop interrupt a thread that is blocked inside probe.
     */
    private volatile Thread probeThread;

    public AndroidRangeTransfer(AndroidDownloadRequest request,
                          String sourceUrl,
                          File tempFile,
                          File checkpointFile,
                          AtomicBoolean paused,
                          AtomicBoolean canceled,
                          ConnectionFactory connectionFactory,
                          Listener listener,
                          String ownerToken,
                          String threadLabel) {
        this.request = request;
        this.sourceUrl = sourceUrl;
        this.tempFile = tempFile;
        this.checkpointFile = checkpointFile;
        this.paused = paused;
        this.canceled = canceled;
        this.connectionFactory = connectionFactory;
        this.listener = listener;
        this.ownerToken = ownerToken;
        this.threadLabel = threadLabel;
    }

    /**
     * Each step checks for a stop after any blocking call, so a pause or cancel during the probe
     * or the preparation returns INTERRUPTED before any worker starts.
     */
    public Result execute() {
        Probe probe = probe();
        if (probe.outcome == ProbeOutcome.UNSUPPORTED) {
            return Result.unsupported(probe.totalBytes);
        }
        if (probe.outcome == ProbeOutcome.INTERRUPTED) {
            return Result.interrupted(probe.totalBytes);
        }
        if (shouldStop()) {
            return Result.interrupted(probe.totalBytes);
        }

        // For example, 30 MiB gives 3 segments; a count of 1 means the file is too small or too
        // large to split.
        int segmentCount = segmentCount(probe.totalBytes);
        if (segmentCount <= 1) {
            return Result.unsupported(probe.totalBytes);
        }

        Plan plan;
        try {
            // The checkpoint is written before the file is sized, so that a resumable request
            // records the plan before any segment bytes arrive.
            plan = loadOrCreatePlan(probe, segmentCount);
            saveCheckpoint(plan);
            prepareSparseFile(plan.totalBytes);
        } catch (IOException e) {
            return Result.unsupported(probe.totalBytes);
        }
        if (shouldStop()) {
            return Result.interrupted(plan.totalBytes);
        }

        activePlan = plan;
        try {
            listener.onPrepared(plan.downloadedBytes(), plan.totalBytes, plan.segments.size());
            return downloadSegments(plan, probe.finalUrl);
        } finally {
            activePlan = null;
        }
    }

    /**
     * Removes the committed checkpoint and any half-written ".new" file, then deletes or empties
     * the temporary file; the stop flags are left untouched.
     */
    public void discardPartialState() {
        deleteQuietly(checkpointFile);
        deleteQuietly(checkpointTempFile());
        truncateOrDelete(tempFile);
    }

    /**
     * Meant to be called from another thread. stopWorkers is set before the interrupts, so
     * interrupted threads see the stop when they check; a worker that is also the caller is not
     * interrupted.
     */
    public void requestStop() {
        stopWorkers.set(true);
        Thread probe = probeThread;
        if (probe != null) {
            probe.interrupt();
        }
        interruptWorkers(Thread.currentThread());
    }

    /**
     * Worked values: 3 MiB gives bySize 3 and reliable 2, so 2 segments; 60 MiB gives bySize
     * capped at 5 and reliable 4, so 4; 200 MiB gives 5.
     */
    public static int segmentCount(long totalBytes) {
        if (totalBytes < MIN_PARALLEL_SIZE || totalBytes > MAX_PARALLEL_SIZE) {
            return 1;
        }
        // The cast cannot overflow because the value is capped at MAX_SEGMENT_COUNT first.
        int bySize = (int) Math.min(MAX_SEGMENT_COUNT,
                Math.max(1L, totalBytes / MIN_SEGMENT_SIZE));
        int reliable;
        if (totalBytes < 5L * 1024L * 1024L) {
            reliable = 2;
        } else if (totalBytes < 50L * 1024L * 1024L) {
            reliable = 3;
        } else if (totalBytes < 100L * 1024L * 1024L) {
            reliable = 4;
        } else {
            reliable = MAX_SEGMENT_COUNT;
        }
        return Math.max(1, Math.min(reliable, bySize));
    }

    // Requests the first byte only to find out whether the server honours Range requests.
    private Probe probe() {
        // Published before the blocking open so that requestStop can interrupt this thread.
        probeThread = Thread.currentThread();
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            connection = connectionFactory.open(sourceUrl, "bytes=0-0", null,
                    connectionValue -> !shouldStop());
            // Checked again after open, because open may block and a stop can arrive meanwhile.
            if (shouldStop()) {
                return interruptedOrUnsupported();
            }
            int responseCode = connection.getResponseCode();
            listener.onConnected();
            // HTTP 200 means the server ignored the Range header; its Content-Length is still
            // passed back as the total size.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return new Probe(ProbeOutcome.UNSUPPORTED, sourceUrl,
                        positiveContentLength(connection), "");
            }
            if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
                return new Probe(ProbeOutcome.UNSUPPORTED, sourceUrl, -1L, "");
            }
            // A compressed body would make stream offsets differ from file offsets, so any
            // encoding other than identity rules out ranges.
            if (!hasIdentityEncoding(connection)) {
                return new Probe(ProbeOutcome.UNSUPPORTED, sourceUrl, -1L, "");
            }
            ContentRange range = parseContentRange(connection.getHeaderField("Content-Range"));
            // The header must describe exactly the first byte with a positive total, as in "bytes
            // 0-0/5242880".
            if (range == null || range.start != 0L || range.end != 0L || range.total <= 0L) {
                return new Probe(ProbeOutcome.UNSUPPORTED, sourceUrl, -1L, "");
            }
            long probeLength = positiveContentLength(connection);
            // A missing Content-Length is accepted, but one that is present must be exactly 1.
            if (probeLength > 0L && probeLength != 1L) {
                return new Probe(ProbeOutcome.UNSUPPORTED, sourceUrl, range.total, "");
            }
            input = connection.getInputStream();
            // The body must hold exactly one byte: the first read returns a byte and the second
            // returns -1; anything else means the range was not honoured.
            if (input.read() < 0 || input.read() != -1) {
                return new Probe(ProbeOutcome.UNSUPPORTED, sourceUrl, range.total, "");
            }
            String finalUrl = connection.getURL() == null
                    ? sourceUrl : connection.getURL().toExternalForm();
            return new Probe(ProbeOutcome.SUPPORTED, finalUrl, range.total,
                    responseValidator(connection));
        } catch (SocketTimeoutException e) {
            return interruptedOrUnsupported();
        } catch (IOException | RuntimeException e) {
            return interruptedOrUnsupported();
        } finally {
            try {
                closeQuietly(input);
                if (connection != null) {
                    connection.disconnect();
                }
            } finally {
                probeThread = null;
            }
        }
    }

    /**
     * stopWorkers alone does not make the result INTERRUPTED; only the caller's own flags do.
     */
    private Probe interruptedOrUnsupported() {
        return paused.get() || canceled.get()
                ? new Probe(ProbeOutcome.INTERRUPTED, sourceUrl, -1L, "")
                : new Probe(ProbeOutcome.UNSUPPORTED, sourceUrl, -1L, "");
    }

    private Plan loadOrCreatePlan(Probe probe, int targetSegmentCount) throws IOException {
        // The checkpoint is bound to the original sourceUrl, not the redirected finalUrl.
        String fingerprint = fingerprint(sourceUrl);
        Plan plan = request.isResumable()
                ? loadCheckpoint(fingerprint, probe.totalBytes, probe.validator, targetSegmentCount)
                : null;
        // A checkpoint is only reused together with a temporary file of the expected length.
        if (plan == null || !tempFile.isFile() || tempFile.length() != probe.totalBytes) {
            // Any stale checkpoint, ".new" file or temporary bytes are removed, and the new plan
            // starts every segment at zero.
            deleteQuietly(checkpointFile);
            deleteQuietly(checkpointTempFile());
            truncateOrDelete(tempFile);
            plan = createPlan(fingerprint, ownerToken, probe.totalBytes, probe.validator,
                    targetSegmentCount);
        }
        return plan;
    }

    private Result downloadSegments(Plan plan, String finalUrl) {
        // Workers keep their plan index, so failure messages name the segment's position in the
        // plan even when earlier segments are skipped.
        SegmentWorker[] workers = new SegmentWorker[plan.segments.size()];
        for (int i = 0; i < workers.length; i++) {
            Segment segment = plan.segments.get(i);
            if (!segment.isComplete()) {
                workers[i] = new SegmentWorker(i, segment, finalUrl);
            }
        }
        ArrayList<SegmentWorker> pending = new ArrayList<>();
        for (SegmentWorker worker : workers) {
            if (worker != null) {
                pending.add(worker);
            }
        }
        // Happens when a resumed checkpoint already covers every byte; no thread pool is created.
        if (pending.isEmpty()) {
            return Result.completed(plan.totalBytes);
        }
        activeWorkers = pending.toArray(new SegmentWorker[0]);

        // One thread per pending worker, so every segment downloads at the same time.
        ExecutorService executor = Executors.newFixedThreadPool(
                pending.size(), new SegmentThreadFactory(threadLabel));
        ArrayList<Future<Boolean>> futures = new ArrayList<>(pending.size());
        for (final SegmentWorker worker : pending) {
            futures.add(executor.submit(worker::download));
        }
        boolean allSucceeded = true;
        boolean interrupted = false;
        // Futures are awaited in order. An interrupt of this thread stops the workers but keeps
        // waiting on the same future, so no worker is left running when the method returns.
        for (Future<Boolean> future : futures) {
            boolean terminal = false;
            while (!terminal) {
                try {
                    if (!Boolean.TRUE.equals(future.get())) {
                        allSucceeded = false;
                    }
                    terminal = true;
                } catch (InterruptedException e) {
                    interrupted = true;
                    allSucceeded = false;
                    stopWorkers.set(true);
                    interruptWorkers(Thread.currentThread());
                } catch (CancellationException | ExecutionException e) {
                    // A CancellationException normally has no cause, so the exception itself
                    // supplies the message.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    recordFailure(1006, safeMessage(cause.getMessage()), false);
                    allSucceeded = false;
                    terminal = true;
                }
            }
        }
        // shutdown followed by a polling wait makes sure every pool thread has finished before the
        // final checkpoint and the result.
        executor.shutdown();
        while (!executor.isTerminated()) {
            try {
                //noinspection ResultOfMethodCallIgnored
                executor.awaitTermination(1L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                interrupted = true;
                allSucceeded = false;
                stopWorkers.set(true);
                interruptWorkers(Thread.currentThread());
            }
        }
        activeWorkers = new SegmentWorker[0];
        if (interrupted) {
            // The interrupt is swallowed while waiting and restored here for the caller.
            Thread.currentThread().interrupt();
        }

        // Persists the durable counts left by workers that stopped mid-segment, since those
        // workers sync in their finally block but do not save a checkpoint there.
        saveCheckpointBestEffort(plan);
        // Order decides the result: a pause or cancel wins over range rejection, which wins over
        // completion, and a failure comes last.
        if (paused.get() || canceled.get()) {
            return Result.interrupted(plan.totalBytes);
        }
        if (rangeRejected.get()) {
            return Result.unsupported(plan.totalBytes);
        }
        if (allSucceeded && plan.isComplete()) {
            return Result.completed(plan.totalBytes);
        }
        Failure failure = firstFailure.get();
        // Code 1006 with the generic message is used when workers returned false without recording
        // a failure, for example after an interrupt of the waiting thread.
        return Result.failed(plan.totalBytes,
                failure == null ? 1006 : failure.errorCode,
                failure == null ? "Segmented transfer did not complete" : failure.message);
    }

    /**
     * ownerThread is set only while download runs, so requestStop can interrupt the thread that is
     * blocked in network I/O.
     */
    public final class SegmentWorker {
        private final int index;
        private final Segment segment;
        private final String url;
        private volatile Thread ownerThread;

        public SegmentWorker(int index, Segment segment, String url) {
            this.index = index;
            this.segment = segment;
            this.url = url;
        }

        public boolean download() {
            if (segment.isComplete()) {
                return true;
            }
            ownerThread = Thread.currentThread();
            HttpURLConnection connection = null;
            InputStream input = null;
            RandomAccessFile output = null;
            boolean fileSynced = false;
            try {
                if (shouldStop()) {
                    return false;
                }
                // Resumes right after the bytes already counted: for segment 0..1048575 with
                // 524288 downloaded, this requests "bytes=524288-1048575" with 524288 bytes
                // remaining.
                long start = segment.start + segment.downloaded.get();
                long end = segment.end;
                long remaining = end - start + 1L;
                connection = connectionFactory.open(url, "bytes=" + start + "-" + end,
                        activePlan == null ? "" : activePlan.validator,
                        connectionValue -> !shouldStop());
                if (shouldStop()) {
                    return false;
                }
                int status = connection.getResponseCode();
                // A 200 means the full body was sent and is flagged as a range violation; any
                // other status is recorded as an ordinary failure.
                if (status != HttpURLConnection.HTTP_PARTIAL) {
                    recordFailure(1007,
                            "Range segment " + index + " returned HTTP " + status,
                            status == HttpURLConnection.HTTP_OK);
                    return false;
                }
                if (!hasIdentityEncoding(connection)) {
                    recordFailure(1007,
                            "Range segment " + index + " used content encoding", true);
                    return false;
                }
                ContentRange range = parseContentRange(connection.getHeaderField("Content-Range"));
                // The response must echo exactly the requested range and the planned total, or its
                // bytes would land at the wrong offsets.
                if (range == null || range.start != start || range.end != end
                        || range.total != activePlan.totalBytes) {
                    recordFailure(1007,
                            "Range segment " + index + " returned mismatched Content-Range", true);
                    return false;
                }
                // A missing validator header is accepted; only a different or oversized one fails
                // the segment.
                if (hasExplicitValidatorMismatch(connection, activePlan.validator)) {
                    recordFailure(1007,
                            "Range segment " + index + " changed representation validator", true);
                    return false;
                }
                long contentLength = positiveContentLength(connection);
                if (contentLength > 0L && contentLength != remaining) {
                    recordFailure(1007,
                            "Range segment " + index + " returned mismatched Content-Length", true);
                    return false;
                }
                input = connection.getInputStream();
                // Each worker opens its own handle on the shared temporary file and writes only to
                // its own disjoint byte range.
                output = new RandomAccessFile(tempFile, "rw");
                output.seek(start);
                byte[] buffer = new byte[BUFFER_SIZE];
                while (remaining > 0L) {
                    if (shouldStop()) {
                        return false;
                    }
                    // The read length is capped at remaining, so a worker never writes past its
                    // segment's end.
                    int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    if (read < 0) {
                        recordFailure(1006,
                                "Range segment " + index + " ended early", false);
                        return false;
                    }
                    // Checked again after the blocking read, so bytes read after a stop are
                    // neither written nor counted.
                    if (shouldStop()) {
                        return false;
                    }
                    // Only durableDownloaded, advanced after an fsync, is written to the checkpoint.
                    output.write(buffer, 0, read);
                    segment.downloaded.addAndGet(read);
                    remaining -= read;
                    listener.onBytesDownloaded(read);
                }
                // Sync, then advance durableDownloaded, then save, so the checkpoint never claims
                // bytes that are not on disk.
                output.getFD().sync();
                fileSynced = true;
                segment.durableDownloaded.set(segment.downloaded.get());
                saveCheckpointBestEffort(activePlan);
                return segment.isComplete();
            } catch (SocketTimeoutException e) {
                // Exceptions caused by a stop, usually an interrupt during I/O, are not recorded,
                // so they do not overwrite the real first failure or add a new one.
                if (!shouldStop()) {
                    recordFailure(1008, safeMessage(e.getMessage()), false);
                }
                return false;
            } catch (IOException e) {
                if (!shouldStop()) {
                    recordFailure(1006, safeMessage(e.getMessage()), false);
                }
                return false;
            } catch (RuntimeException e) {
                if (!shouldStop()) {
                    recordFailure(1099, safeMessage(e.getMessage()), false);
                }
                return false;
            } finally {
                try {
                    closeQuietly(input);
                    if (connection != null) {
                        connection.disconnect();
                    }
                } finally {
                    if (output != null) {
                        try {
                            // A worker that left the loop early still tries to sync, so bytes it
                            // already wrote can count toward the next resume.
                            if (!fileSynced) {
                                try {
                                    output.getFD().sync();
                                    segment.durableDownloaded.set(segment.downloaded.get());
                                } catch (IOException ignored) {
                                    // An unsynced byte count stays out of the checkpoint
                                    // and is downloaded again on resume.
                                }
                            }
                            output.close();
                        } catch (IOException ignored) {
                            // Nothing useful to report for a failed cleanup close.
                        }
                    }
                    ownerThread = null;
                }
            }
        }

        /**
         * The calling thread is skipped, so a worker that records a failure does not interrupt
         * itself.
         */
        public void requestStop(Thread callingThread) {
            Thread owner = ownerThread;
            if (owner != null && owner != callingThread) {
                owner.interrupt();
            }
        }
    }

    private void interruptWorkers(Thread callingThread) {
        for (SegmentWorker worker : activeWorkers) {
            worker.requestStop(callingThread);
        }
    }

    private boolean shouldStop() {
        return stopWorkers.get() || paused.get() || canceled.get();
    }

    /**
     * Any failure stops every worker, whether or not it is a range violation; the flag only
     * affects which Outcome downloadSegments reports.
     */
    private void recordFailure(int errorCode, String message, boolean rangeViolation) {
        firstFailure.compareAndSet(null, new Failure(errorCode, safeMessage(message)));
        if (rangeViolation) {
            rangeRejected.set(true);
        }
        stopWorkers.set(true);
        interruptWorkers(Thread.currentThread());
    }

    /**
     * Reads the same field order saveCheckpoint writes: magic, version, fingerprint, owner, total,
     * validator, count, then start, end and durable count for each segment.
     */
    private Plan loadCheckpoint(String fingerprint, long totalBytes,
                                String validator, int targetSegmentCount) {
        if (!checkpointFile.isFile()) {
            return null;
        }
        try (DataInputStream input = new DataInputStream(new FileInputStream(checkpointFile))) {
            if (input.readInt() != CHECKPOINT_MAGIC || input.readInt() != CHECKPOINT_VERSION) {
                return null;
            }
            String savedFingerprint = input.readUTF();
            String savedOwner = input.readUTF();
            long savedTotal = input.readLong();
            String savedValidator = input.readUTF();
            int count = input.readInt();
            // Without a validator, only the same owner token may resume; with one, the matching
            // validator ties the checkpoint to the same representation.
            if (!fingerprint.equals(savedFingerprint) || savedTotal != totalBytes
                    || !validator.equals(savedValidator)
                    || (validator.isEmpty() && !ownerToken.equals(savedOwner))
                    || count != targetSegmentCount
                    || count <= 1 || count > MAX_SEGMENT_COUNT) {
                return null;
            }
            ArrayList<Segment> loaded = new ArrayList<>(count);
            long expectedStart = 0L;
            for (int i = 0; i < count; i++) {
                long start = input.readLong();
                long end = input.readLong();
                long downloaded = input.readLong();
                // Segments must follow each other with no gap from offset 0, stay inside the file
                // and not claim more bytes than their length.
                if (start != expectedStart || end < start || end >= totalBytes
                        || downloaded < 0L || downloaded > end - start + 1L) {
                    return null;
                }
                loaded.add(new Segment(start, end, downloaded));
                expectedStart = end + 1L;
            }
            // The last segment must end at totalBytes - 1 and no bytes may follow it, so a
            // truncated or padded file is rejected.
            if (expectedStart != totalBytes || input.read() != -1) {
                return null;
            }
            return new Plan(fingerprint, ownerToken, totalBytes, validator, loaded);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The remainder goes one byte each to the first segments: 10 bytes in 3 gives lengths 4, 3, 3,
     * that is 0..3, 4..6 and 7..9.
     */
    private static Plan createPlan(String fingerprint, String owner, long totalBytes,
                             String validator, int targetSegmentCount) {
        ArrayList<Segment> segments = new ArrayList<>(targetSegmentCount);
        long segmentLength = totalBytes / targetSegmentCount;
        long remainder = totalBytes % targetSegmentCount;
        long start = 0L;
        for (int i = 0; i < targetSegmentCount; i++) {
            long length = segmentLength + (i < remainder ? 1L : 0L);
            long end = start + length - 1L;
            segments.add(new Segment(start, end, 0L));
            start = end + 1L;
        }
        return new Plan(fingerprint, owner, totalBytes, validator, segments);
    }

    /**
     * Does nothing for non-resumable requests. The ".new" file is flushed and fsynced before it
     * replaces the committed checkpoint.
     */
    private void saveCheckpoint(Plan plan) throws IOException {
        if (!request.isResumable() || plan == null) {
            return;
        }
        synchronized (checkpointLock) {
            File temporary = checkpointTempFile();
            try (FileOutputStream stream = new FileOutputStream(temporary);
                 DataOutputStream output = new DataOutputStream(stream)) {
                output.writeInt(CHECKPOINT_MAGIC);
                output.writeInt(CHECKPOINT_VERSION);
                output.writeUTF(plan.sourceFingerprint);
                output.writeUTF(plan.ownerToken);
                output.writeLong(plan.totalBytes);
                output.writeUTF(plan.validator);
                output.writeInt(plan.segments.size());
                for (Segment segment : plan.segments) {
                    output.writeLong(segment.start);
                    output.writeLong(segment.end);
                    // Only bytes already synced to the temporary file are recorded.
                    output.writeLong(segment.durableDownloaded.get());
                }
                output.flush();
                stream.getFD().sync();
            }
            // The old file is deleted first because File.renameTo is not guaranteed to replace an
            // existing target; if the process dies between the two steps, no checkpoint is found
            // and the next run starts fresh.
            if (checkpointFile.exists() && !checkpointFile.delete()) {
                throw new IOException("Unable to replace Range checkpoint");
            }
            if (!temporary.renameTo(checkpointFile)) {
                throw new IOException("Unable to commit Range checkpoint");
            }
        }
    }

    private void saveCheckpointBestEffort(Plan plan) {
        try {
            saveCheckpoint(plan);
        } catch (IOException ignored) {
            // A failed checkpoint write leaves the previous checkpoint in place.
        }
    }

    private File checkpointTempFile() {
        return new File(checkpointFile.getPath() + ".new");
    }

    /**
     * The file gets the full length up front so every worker can seek to its own offset; a file
     * that already has that length is left alone, which keeps resumed bytes.
     */
    private void prepareSparseFile(long totalBytes) throws IOException {
        File parent = tempFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Unable to create segmented transfer directory");
        }
        try (RandomAccessFile file = new RandomAccessFile(tempFile, "rw")) {
            if (file.length() != totalBytes) {
                file.setLength(totalBytes);
            }
        }
    }

    public static ContentRange parseContentRange(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        if (text.length() < 10 || !text.regionMatches(true, 0, "bytes ", 0, 6)) {
            return null;
        }
        // Trace for "bytes 0-0/100": dash is at 7 and slash at 9, so start 0, end 0 and total 100
        // parse.
        int dash = text.indexOf('-', 6);
        int slash = dash < 0 ? -1 : text.indexOf('/', dash + 1);
        if (dash <= 6 || slash <= dash + 1 || slash >= text.length() - 1) {
            return null;
        }
        try {
            long start = Long.parseLong(text.substring(6, dash).trim());
            long end = Long.parseLong(text.substring(dash + 1, slash).trim());
            long total = Long.parseLong(text.substring(slash + 1).trim());
            if (start < 0L || end < start || total <= end) {
                return null;
            }
            return new ContentRange(start, end, total);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Returns -1 for a missing, non-numeric, zero or negative header, and callers treat -1 as
     * unknown.
     */
    private static long positiveContentLength(HttpURLConnection connection) {
        String value = trim(connection.getHeaderField("Content-Length"));
        if (value.isEmpty()) {
            return -1L;
        }
        try {
            long length = Long.parseLong(value);
            return length > 0L ? length : -1L;
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    public static boolean hasIdentityEncoding(HttpURLConnection connection) {
        String value = trim(connection.getHeaderField("Content-Encoding"));
        return value.isEmpty() || "identity".equalsIgnoreCase(value);
    }

    /**
     * A quoted validator is compared with ETag, anything else with Last-Modified, matching how
     * responseValidator chose it.
     */
    private static boolean hasExplicitValidatorMismatch(HttpURLConnection connection,
                                                        String expected) {
        if (expected.isEmpty()) {
            return false;
        }
        String header = isStrongEtag(expected) ? "ETag" : "Last-Modified";
        String actual = trim(connection.getHeaderField(header));
        // A missing validator is tolerated; a different or oversized one is not.
        return !actual.isEmpty()
                && (actual.length() > MAX_VALIDATOR_LENGTH || !expected.equals(actual));
    }

    /**
     * Prefers a quoted ETag within the length limit; a weak ETag does not begin with a quote, so
     * it falls through to Last-Modified, and the result is "" when neither fits.
     */
    private static String responseValidator(HttpURLConnection connection) {
        String etag = trim(connection.getHeaderField("ETag"));
        if (etag.length() <= MAX_VALIDATOR_LENGTH && isStrongEtag(etag)) {
            return etag;
        }
        String lastModified = trim(connection.getHeaderField("Last-Modified"));
        return lastModified.length() <= MAX_VALIDATOR_LENGTH ? lastModified : "";
    }

    private static boolean isStrongEtag(String value) {
        return value.length() >= 2 && value.charAt(0) == '"'
                && value.charAt(value.length() - 1) == '"';
    }

    /**
     * Produces 64 lowercase hex digits from the SHA-256 of the UTF-8 URL; a missing digest
     * algorithm surfaces as an IOException, which execute reports as UNSUPPORTED.
     */
    private static String fingerprint(String value) throws IOException {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                result.append(Character.forDigit((b >>> 4) & 0xF, 16));
                result.append(Character.forDigit(b & 0xF, 16));
            }
            return result.toString();
        } catch (Exception e) {
            throw new IOException("Unable to bind Range checkpoint", e);
        }
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    private static String safeMessage(String value) {
        return value == null || value.isEmpty() ? "Segmented transfer failed" : value;
    }

    private static void closeQuietly(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
                // Nothing useful to report for a failed cleanup close.
            }
        }
    }

    /**
     * If deletion fails, the file is emptied instead, so its length no longer matches and
     * loadOrCreatePlan cannot reuse stale bytes.
     */
    private static void truncateOrDelete(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (!file.delete()) {
            try (RandomAccessFile random = new RandomAccessFile(file, "rw")) {
                random.setLength(0L);
            } catch (IOException suppressed) {
                // Best effort cleanup; failures are ignored.
            }
        }
    }

    private static void deleteQuietly(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Threads are named from the label and a sequence starting at 1, and run one step below normal
     * priority.
     */
    public static final class SegmentThreadFactory implements ThreadFactory {
        private final String label;
        private final AtomicLong sequence = new AtomicLong(1L);

        public SegmentThreadFactory(String label) {
            this.label = label;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable,
                    "DirichletSegment-" + label + "-" + sequence.getAndIncrement());
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        }
    }
}
