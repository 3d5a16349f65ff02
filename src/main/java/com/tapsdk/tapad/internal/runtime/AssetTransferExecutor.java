/*
 * Decodes little-endian binary action records, runs each transfer or probe on a pool of four
 * daemon threads, and sends one encoded result record per task to the FactSink. execute() handles
 * cancel and decoded-image drops inline. Every other action is registered in the tasks map under
 * its transfer token, then handed to run(), which dispatches to an HTTPS fetch staged to disk, a
 * local file probe, or a one-byte stream preflight. Each TaskState holds whatever call, thread,
 * retriever, WebView or latch is currently blocking, so a cancel from any thread can stop it. The
 * cancelled and terminal flags allow at most one fact per task and skip it once cancellation is
 * seen.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol.AssetKind;
import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol.AssetTransferOperation;
import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol.AssetTransferOutcome;
import com.tapsdk.tapad.internal.runtime.image.MechanicalImageLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Executes decoded asset transfer actions (HTTPS fetch, local probe, stream
 * preflight, cancel) and reports each outcome as a compact encoded fact.
 */
final class AssetTransferExecutor {

    /**
     * Receives each encoded result record; it is called on a worker thread from run() or
     * submitFailure().
     */
    public interface FactSink { void submit(byte[] bytes); }

    /**
     * Bytes in an action before its two strings: 4 magic, 2 version, 1 operation, 1 kind, four
     * 8-byte longs and two 4-byte lengths, so 4+2+1+1+32+8 = 48.
     */
    private static final int ACTION_HEADER_BYTES = 48;
    /**
     * Bytes in a fact before its strings: 4 magic, 2 version, 1 outcome, 1 zero byte, 8 token,
     * three 4-byte ints, two 8-byte longs and two 4-byte lengths, so 52 in total.
     */
    private static final int FACT_HEADER_BYTES = 52;
    /**
     * Upper limit in UTF-8 bytes for the source and for the staging string, each checked on its
     * own in Action.decode.
     */
    private static final int MAX_URI_BYTES = 8192;
    /**
     * A MIME type longer than this after canonicalisation is reported as an empty string.
     */
    private static final int MAX_MIME_BYTES = 128;
    /**
     * A Location header longer than this is treated as absent, so the redirect is reported as an
     * HTTP failure.
     */
    private static final int MAX_LOCATION_BYTES = 4096;
    private static final int BUFFER_BYTES = 32 * 1024;

    private static final String TAG = "AssetTransferExecutor";

    /**
     * Ceiling for every timeout derived from an action deadline (five minutes).
     */
    private static final long MAX_PLATFORM_TIMEOUT_MS = 300_000L;

    private final Context context;
    private final FactSink factSink;
    private final ExecutorService workers;
    private final OkHttpClient baseClient;
    /**
     * WebView work is posted here because a WebView must be created and driven on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One entry per transfer token in flight. putIfAbsent rejects a duplicate token. An entry
     * leaves through cancel(), release() or the end of run().
     */
    private final ConcurrentHashMap<Long, TaskState> tasks = new ConcurrentHashMap<>();
    /**
     * Read and written only inside the synchronized execute() and release().
     */
    private boolean released;

    public AssetTransferExecutor(Context context, FactSink factSink) {
        // Holds the application context, which outlives any single Activity, for creating WebViews
        // later.
        this.context = context.getApplicationContext();
        this.factSink = factSink;
        AtomicInteger index = new AtomicInteger(1);
        // Daemon threads, so pending transfers do not keep the process alive. The shared counter
        // numbers them 1, 2, 3 and so on.
        this.workers = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "DirichletAsset-" + index.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        });
        // With retries and redirect following turned off, each call sends exactly one request. A
        // 3xx response then comes back to the caller and is reported as a redirect fact.
        this.baseClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
    }

    /**
     * Clamps a deadline into 1..300000 ms. For example, 0 gives 1, 5000 stays 5000 and 900000
     * gives 300000.
     */
    private static long boundedTimeout(long timeoutMs) {
        return Math.max(1L, Math.min(timeoutMs, MAX_PLATFORM_TIMEOUT_MS));
    }

    /**
     * Decodes the action and then dispatches on its operation. Malformed bytes and actions
     * arriving after release() are dropped without any fact. Being synchronized, this cannot
     * interleave with release().
     */
    public synchronized void execute(byte[] bytes) {
        if (released) return;
        final Action action;
        try {
            action = Action.decode(bytes);
        } catch (RuntimeException error) {
            return; // Malformed actions are ignored.
        }
        // Cancel and decoded-image drops finish here on the caller's thread and never create a
        // TaskState or a fact.
        if (action.operation == AssetTransferOperation.CANCEL) {
            cancel(action.transferToken);
            return;
        }
        if (action.operation == AssetTransferOperation.DROP_DECODED) {
            // Drops cached decoded images for the source.
            MechanicalImageLoader.dropDecoded(action.sourceUri);
            return;
        }
        TaskState task = new TaskState(action.transferToken);
        // A second action carrying a token that is still registered is ignored. The running task
        // keeps the entry.
        if (tasks.putIfAbsent(action.transferToken, task) != null) return;
        workers.execute(() -> run(action, task));
    }

    /**
     * Cancels every registered task and then shutdownNow() interrupts the workers. Runnables still
     * queued never start, so those tasks submit no fact.
     */
    public synchronized void release() {
        if (released) return;
        released = true;
        for (TaskState task : tasks.values()) task.cancel();
        tasks.clear();
        workers.shutdownNow();
    }

    /**
     * Removing the entry before cancelling means a token that is unknown or already finished is a
     * no-op.
     */
    private void cancel(long transferToken) {
        TaskState task = tasks.remove(transferToken);
        if (task != null) task.cancel();
    }

    private void run(Action action, TaskState task) {
        // If a cancel arrived before this thread picked the task up, it returns at once without
        // any fact.
        if (!task.installWorker(Thread.currentThread())) return;
        try {
            Fact fact;
            switch (action.operation) {
                case AssetTransferOperation.FETCH_AND_PROBE -> fact = fetchAndProbe(action, task);
                case AssetTransferOperation.PROBE_LOCAL -> fact = probeLocal(action, task);
                case AssetTransferOperation.PROBE_STREAM -> fact = probeStream(action, task);
                default -> fact = Fact.failed(action.transferToken,
                        AssetTransferOutcome.PROBE_FAILED, 0);
            }
            // The fact is sent only if the task is not cancelled and this is the first terminal
            // result for it.
            if (!task.cancelled.get() && task.terminal.compareAndSet(false, true)) {
                factSink.submit(fact.encode());
            }
        } catch (TooLargeException size) {
            submitFailure(task, action.transferToken, AssetTransferOutcome.TOO_LARGE, 0);
        } catch (Throwable failure) {
            int outcome = isDiskFull(failure)
                    ? AssetTransferOutcome.DISK_FULL : AssetTransferOutcome.TRANSPORT_FAILED;
            submitFailure(task, action.transferToken, outcome, 0);
        } finally {
            // Dropping the thread reference means a late cancel() will not interrupt this pool
            // thread while it runs another task.
            task.clearWorker(Thread.currentThread());
            // A cancelled task's staging file is removed even if streaming finished and the cancel
            // came during probing. A failure to resolve the path is ignored.
            if (task.cancelled.get() && !action.stagingUri.isEmpty()) {
                try { fileFromUri(action.stagingUri).delete(); } catch (IOException ignored) {}
            }
            // The two-argument remove deletes only this task's entry. A newer task registered
            // under the same token after a cancel stays in place.
            tasks.remove(action.transferToken, task);
        }
    }

    private Fact fetchAndProbe(Action action, TaskState task)
            throws TooLargeException, IOException, InterruptedException {
        // A non-HTTPS source is refused before any network use.
        if (!isHttpsUri(action.sourceUri)) {
            return Fact.failed(action.transferToken, AssetTransferOutcome.TRANSPORT_FAILED, 0);
        }
        // Example: a 45000 ms deadline gives a 45000 ms call timeout, a 20000 ms connect timeout
        // and a 45000 ms read timeout.
        long timeout = boundedTimeout(action.remainingDeadlineMs);
        OkHttpClient client = baseClient.newBuilder()
                .callTimeout(timeout, TimeUnit.MILLISECONDS)
                .connectTimeout(Math.min(timeout, 20_000L), TimeUnit.MILLISECONDS)
                .readTimeout(Math.min(timeout, 60_000L), TimeUnit.MILLISECONDS)
                .build();
        Call call = client.newCall(new Request.Builder().url(action.sourceUri).get().build());
        // If a cancel got in first, the call is cancelled unexecuted and a CANCELLED fact is
        // returned. run() will not submit it because the task is cancelled.
        if (!task.installCall(call)) {
            call.cancel();
            return Fact.failed(action.transferToken, AssetTransferOutcome.CANCELLED, 0);
        }
        // try-with-resources closes the response on every return and on every throw.
        try (Response response = call.execute()) {
            int status = response.code();
            // Redirects are reported, not followed. A missing or rejected Location turns into
            // HTTP_FAILED carrying the status.
            if (isRedirect(status)) {
                String location = canonicalLocation(response.header("Location", ""));
                return location.isEmpty()
                        ? Fact.failed(action.transferToken, AssetTransferOutcome.HTTP_FAILED,
                                status)
                        : Fact.redirect(action.transferToken, status, location);
            }
            if (status < 200 || status > 299) {
                return Fact.failed(action.transferToken, AssetTransferOutcome.HTTP_FAILED, status);
            }
            ResponseBody body = response.body();
            if (body == null) {
                return Fact.failed(action.transferToken, AssetTransferOutcome.TRANSPORT_FAILED,
                        status);
            }
            long declared = body.contentLength();
            // OkHttp reports -1 for an unknown length, which passes here. streamToFile still
            // enforces the limit while copying.
            if (declared > action.maximumBytes) throw new TooLargeException();
            File output = fileFromUri(action.stagingUri);
            // length is the number of bytes actually written to the staging file.
            long length = streamToFile(body.byteStream(), output, action.maximumBytes, task);
            // The probe reads the staged copy on disk, not the network stream.
            Probe probe = probeFile(action.kind, output, action.sourceUri,
                    action.remainingDeadlineMs, task);
            if (!probe.ready) {
                return Fact.failed(action.transferToken, AssetTransferOutcome.PROBE_FAILED, status);
            }
            // The Content-Type header wins over the probed MIME type, which is used only when the
            // header is absent. For example, "Image/PNG; q=1" becomes "image/png".
            String mime = canonicalMime(response.header("Content-Type", probe.mime));
            return Fact.ready(action.transferToken, status, probe.width, probe.height,
                    length, probe.durationMs, mime);
        } finally {
            // Clearing the call means a later cancel() will not touch a call that has already
            // completed.
            task.clearCall(call);
        }
    }

    private Fact probeLocal(Action action, TaskState task)
            throws IOException, InterruptedException {
        File file = fileFromUri(action.sourceUri);
        // The file is probed in place. Empty files and files larger than maximumBytes are rejected
        // before any decoding.
        if (!file.isFile() || file.length() <= 0 || file.length() > action.maximumBytes) {
            return Fact.failed(action.transferToken, AssetTransferOutcome.PROBE_FAILED, 0);
        }
        Probe probe = probeFile(action.kind, file, action.sourceUri,
                action.remainingDeadlineMs, task);
        if (!probe.ready) {
            return Fact.failed(action.transferToken, AssetTransferOutcome.PROBE_FAILED, 0);
        }
        // A local probe reports status 0 and observed bytes 0 because nothing was transferred.
        return Fact.ready(action.transferToken, 0, probe.width, probe.height, 0L,
                probe.durationMs, probe.mime);
    }

    private Fact probeStream(Action action, TaskState task) throws IOException {
        // Unlike fetchAndProbe, a non-HTTPS source is reported here as PROBE_FAILED.
        if (!isHttpsUri(action.sourceUri)) {
            return Fact.failed(action.transferToken, AssetTransferOutcome.PROBE_FAILED, 0);
        }
        long timeout = boundedTimeout(action.remainingDeadlineMs);
        OkHttpClient client = baseClient.newBuilder()
                .callTimeout(timeout, TimeUnit.MILLISECONDS)
                .connectTimeout(Math.min(timeout, 20_000L), TimeUnit.MILLISECONDS)
                .readTimeout(Math.min(timeout, 60_000L), TimeUnit.MILLISECONDS)
                .build();
        // The request asks only for byte 0. Both 200 and 206 fall within the accepted 2xx range.
        Call call = client.newCall(streamPreflightRequest(action.sourceUri));
        if (!task.installCall(call)) {
            call.cancel();
            return Fact.failed(action.transferToken, AssetTransferOutcome.CANCELLED, 0);
        }
        int status;
        String mime;
        try (Response response = call.execute()) {
            status = response.code();
            if (isRedirect(status)) {
                String location = canonicalLocation(response.header("Location", ""));
                return location.isEmpty()
                        ? Fact.failed(action.transferToken, AssetTransferOutcome.HTTP_FAILED,
                                status)
                        : Fact.redirect(action.transferToken, status, location);
            }
            if (status < 200 || status > 299) {
                return Fact.failed(action.transferToken, AssetTransferOutcome.HTTP_FAILED, status);
            }
            // An absent or unusable Content-Type yields an empty MIME type.
            mime = canonicalMime(response.header("Content-Type", ""));
        } finally {
            task.clearCall(call);
        }
        // Rechecked after the response is closed, so a cancel during the call yields CANCELLED.
        // run() still suppresses that fact.
        if (task.cancelled.get()) {
            return Fact.failed(action.transferToken, AssetTransferOutcome.CANCELLED, status);
        }
        // A preflight carries only status and MIME type; dimensions, size and duration stay zero.
        return Fact.ready(action.transferToken, status, 0, 0, 0L, 0L, mime);
    }

    /** Requests only the first byte, so a stream preflight never downloads
     *  the whole media resource. */
    private static Request streamPreflightRequest(String uri) {
        // The status and headers are enough for the preflight.
        return new Request.Builder()
                .url(uri)
                .header("Range", "bytes=0-0")
                .get()
                .build();
    }

    /**
     * Exposes the exact preflight request so tests can check its Range header.
     */
    public static Request streamPreflightRequestForTesting(String uri) {
        return streamPreflightRequest(uri);
    }

    private Probe probeFile(int kind, File output, String uri, long deadline, TaskState task)
            throws IOException, InterruptedException {
        // Dispatches on the action's kind. Each branch returns ready=false instead of throwing for
        // content it cannot read, except HTML, which can throw I/O or decoding errors.
        return switch (kind) {
            case AssetKind.IMAGE -> {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the image header is parsed. On failure BitmapFactory sets outWidth and
                // outHeight to -1, which Math.max turns into 0 with ready false.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(output.getAbsolutePath(), options);
                yield new Probe(options.outWidth > 0 && options.outHeight > 0,
                        Math.max(0, options.outWidth),
                        Math.max(0, options.outHeight),
                        0L, canonicalMime(options.outMimeType));
            }
            case AssetKind.VIDEO_FILE -> probeVideo(output.getAbsolutePath(), task);
            case AssetKind.LOTTIE_JSON -> probeLottie(output);
            case AssetKind.HTML -> probeHtml(output, uri, deadline, task);
            // Archives are accepted without inspection and get a fixed MIME type.
            case AssetKind.PLAYABLE_ARCHIVE -> new Probe(true, 0, 0, 0L, "application/zip");
            // Any other kind, including the stream kind, is reported as not ready.
            default -> new Probe(false, 0, 0, 0L, "");
        };
    }

    /**
     * Extracts width, height and duration. A result is ready only when all three are positive. Any
     * runtime failure from the retriever gives a not-ready probe.
     */
    private Probe probeVideo(String uri, TaskState task) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Registering the retriever lets cancel() release it from another thread to stop a long
        // extraction.
        if (!task.installRetriever(retriever)) {
            try { retriever.release(); } catch (Exception ignored) {}
            return new Probe(false, 0, 0, 0L, "");
        }
        try {
            if (uri.startsWith("https://")) retriever.setDataSource(uri, new HashMap<>());
            else retriever.setDataSource(uri);
            int width = parsePositiveInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = parsePositiveInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            long duration = parsePositiveLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            return new Probe(width > 0 && height > 0 && duration > 0, width, height,
                    duration, "video/*");
        } catch (RuntimeException error) {
            return new Probe(false, 0, 0, 0L, "");
        } finally {
            task.clearRetriever(retriever);
            // Always released. Exceptions are ignored because cancel() may already have released
            // this retriever.
            try { retriever.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * Reads at most 4 MiB as strict UTF-8, parses it as a JSON object and requires positive
     * integer w and h fields. Any failure gives ready=false.
     */
    private Probe probeLottie(File output) {
        try {
            byte[] data = readBounded(output, 4 * 1024 * 1024);
            JSONObject json = new JSONObject(decodeUtf8(data));
            int width = json.optInt("w", 0);
            int height = json.optInt("h", 0);
            return new Probe(width > 0 && height > 0, width, height, 0L, "application/json");
        } catch (Exception error) {
            return new Probe(false, 0, 0, 0L, "");
        }
    }

    /**
     * Renders the HTML in an off-screen WebView on the main thread while the worker waits on a
     * latch. Success means the page finished before any main-frame error. The wait is capped at
     * min(deadline, 15000) ms, so 40000 gives 15000 and 5000 stays 5000.
     */
    private Probe probeHtml(File output, String baseUri, long deadline, TaskState task)
            throws IOException, InterruptedException {
        // Files over 32 MiB or with invalid UTF-8 throw here. CharacterCodingException is an
        // IOException, so run() reports TRANSPORT_FAILED or DISK_FULL.
        String html = decodeUtf8(readBounded(output, 32 * 1024 * 1024));
        CountDownLatch done = new CountDownLatch(1);
        java.util.concurrent.atomic.AtomicBoolean ready = new java.util.concurrent.atomic.AtomicBoolean(false);
        mainHandler.post(() -> {
            // Cancelled before the posted runnable ran: the worker is released without creating a
            // WebView.
            if (task.cancelled.get()) { done.countDown(); return; }
            WebView web = new WebView(context);
            // Fails if a cancel raced in after the check above. The new WebView is then destroyed
            // here.
            if (!task.installWebView(web)) { web.destroy(); done.countDown(); return; }
            web.getSettings().setJavaScriptEnabled(true);
            // File access is switched off. Script runs, and relative URLs resolve against the
            // source URI passed as the base.
            web.getSettings().setAllowFileAccess(false);
            web.getSettings().setAllowFileAccessFromFileURLs(false);
            web.getSettings().setAllowUniversalAccessFromFileURLs(false);
            web.setWebViewClient(new WebViewClient() {
                private void finish(boolean success) {
                    // Only the first callback counts. All callbacks run on the main thread, so
                    // this check and the countdown cannot interleave.
                    if (done.getCount() == 0) return;
                    ready.set(success);
                    done.countDown();
                    mainHandler.post(() -> {
                        // clearWebView returns false if cancel() or the timeout path already took
                        // the WebView. That path then owns destroying it, so destroy runs once.
                        if (!task.clearWebView(web)) return;
                        web.stopLoading();
                        web.destroy();
                    });
                }
                // A finished load counts as success unless a main-frame error was reported first.
                @Override public void onPageFinished(WebView view, String loadedUrl) { finish(true); }
                // The older error callback carries no frame information, so any error it reports
                // counts as failure.
                @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { finish(false); }
                @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Subresource failures belong to the bounded page content.
                    // Only a main-frame error must reject the primary HTML input.
                    if (request != null && !request.isForMainFrame()) return;
                    finish(false);
                }
            });
            web.loadDataWithBaseURL(baseUri, html, "text/html", "UTF-8", null);
        });
        long timeout = Math.min(boundedTimeout(deadline), 15_000L);
        boolean ok;
        try {
            // Registering the latch lets cancel() count it down to wake this wait early. If
            // already cancelled, ok is false without waiting.
            ok = task.installWaitLatch(done)
                    && done.await(timeout, TimeUnit.MILLISECONDS);
        } finally {
            task.clearWaitLatch(done);
        }
        // On timeout the WebView may still be loading. It is destroyed on the main thread if no
        // other path has claimed it.
        if (!ok) {
            WebView stalled = task.webView;
            if (stalled != null) {
                mainHandler.post(() -> {
                    if (!task.clearWebView(stalled)) return;
                    stalled.stopLoading();
                    stalled.destroy();
                });
            }
        }
        // Needs both the latch released in time and a recorded success. A cancel wakes the latch
        // with ready still false.
        return new Probe(ok && ready.get(), 0, 0, 0L, "text/html");
    }

    /**
     * Copies the body into the staging file, checking the cancel flag before each chunk. Returns
     * the byte count, or deletes the file and throws.
     */
    private static long streamToFile(InputStream input, File output, long maximum, TaskState task)
            throws TooLargeException, IOException {
        File parent = output.getParentFile();
        // The staging directory must already exist. It is never created here.
        if (parent == null || !parent.isDirectory()) throw new IOException("missing staging root");
        long total = 0L;
        try (InputStream source = new BufferedInputStream(input);
             FileOutputStream sink = new FileOutputStream(output, false)) {
            byte[] buffer = new byte[BUFFER_BYTES];
            boolean finished = false;
            while (!task.cancelled.get()) {
                int read = source.read(buffer);
                if (read < 0) { finished = true; break; }
                total += read;
                // The limit is checked before a chunk is written. With maximum 100000 and full
                // 32768-byte reads, the fourth read brings total to 131072 and throws before
                // writing, so at most 98304 bytes ever reach disk.
                if (total > maximum) throw new TooLargeException();
                sink.write(buffer, 0, read);
            }
            // Leaving the loop without end-of-stream means the task was cancelled.
            if (!finished) throw new IOException("cancelled");
            // A zero-byte body fails too, and the catch below removes the empty file.
            if (total <= 0) throw new IOException("empty asset");
            sink.flush();
            // Forces the written bytes to the storage device before the probe and later readers
            // use the file.
            sink.getFD().sync();
        } catch (IOException | TooLargeException error) {
            output.delete();
            throw error;
        }
        return total;
    }

    private static File fileFromUri(String uri) throws IOException {
        return RustResolvedAsset.requireLocalFile(uri);
    }

    /**
     * Reads a whole file of 1..maximum bytes. Because read may return fewer bytes than asked, it
     * loops. A file that shrinks mid-read throws, and bytes added after the size check are not
     * read.
     */
    static byte[] readBounded(File file, int maximum) throws IOException {
        if (!file.isFile() || file.length() <= 0 || file.length() > maximum) {
            throw new IOException("invalid local asset");
        }
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream input = new FileInputStream(file)) {
            int offset = 0;
            while (offset < data.length) {
                int read = input.read(data, offset, data.length - offset);
                if (read < 0) throw new IOException("truncated local asset");
                offset += read;
            }
        }
        return data;
    }

    /**
     * True for C0 control characters 0x00-0x1F and DEL. Callers use it to reject strings
     * containing CR, LF, NUL and similar.
     */
    private static boolean hasControl(String value) {
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            if (ch <= 0x1F || ch == 0x7F) return true;
        }
        return false;
    }

    /**
     * Other 3xx codes such as 300 or 304 are not redirects here, and callers report them as HTTP
     * failures because they fall outside 2xx.
     */
    private static boolean isRedirect(int status) {
        return status == 301 || status == 302 || status == 303
                || status == 307 || status == 308;
    }

    /**
     * Walks the whole cause chain. The errno name is matched case-sensitively and the phrase
     * case-insensitively.
     */
    private static boolean isDiskFull(Throwable failure) {
        for (Throwable current = failure; current != null; current = current.getCause()) {
            String message = current.getMessage();
            if (message == null) continue;
            String normalized = message.toLowerCase(Locale.US);
            if (message.contains("ENOSPC") || normalized.contains("no space left")) return true;
        }
        return false;
    }

    private static boolean isHttpsUri(String value) {
        // Relative or unparsable strings have a null scheme, which equalsIgnoreCase treats as a
        // mismatch.
        return "https".equalsIgnoreCase(Uri.parse(value).getScheme());
    }

    /**
     * True exactly when Action.decode accepts the bytes, so tests can use the runtime's own
     * validation.
     */
    public static boolean isCanonicalActionForTesting(byte[] actionBytes) {
        try {
            Action.decode(actionBytes);
            return true;
        } catch (RuntimeException error) {
            return false;
        }
    }

    /**
     * Unlike new String(bytes, UTF_8), which substitutes replacement characters, this decoder
     * throws on malformed input.
     */
    static String decodeUtf8(byte[] input) throws CharacterCodingException {
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
        decoder.onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        return decoder.decode(ByteBuffer.wrap(input)).toString();
    }

    private static int parsePositiveInt(String value) {
        // Null, non-numeric and negative values all become 0.
        try { return Math.max(0, Integer.parseInt(value)); } catch (Exception ignored) { return 0; }
    }

    private static long parsePositiveLong(String value) {
        try { return Math.max(0L, Long.parseLong(value)); } catch (Exception ignored) { return 0L; }
    }

    /**
     * Drops parameters, trims and lowercases. For example, " Text/HTML ; charset=UTF-8" becomes
     * "text/html". The result is empty if it contains control characters or exceeds 128 bytes.
     */
    private static String canonicalMime(String value) {
        if (value == null) return "";
        String mime = value.split(";", 2)[0].trim().toLowerCase(Locale.US);
        return mime.isEmpty() || hasControl(mime)
                || mime.getBytes(StandardCharsets.UTF_8).length > MAX_MIME_BYTES ? "" : mime;
    }

    /**
     * A valid value is returned unchanged. It is not resolved against the request URL.
     */
    private static String canonicalLocation(String value) {
        if (value == null || value.isEmpty()
                || value.getBytes(StandardCharsets.UTF_8).length > MAX_LOCATION_BYTES
                || hasControl(value)) return "";
        return value;
    }

    /**
     * Follows the same rule as run(): nothing after cancellation, and at most one terminal fact
     * per task.
     */
    private void submitFailure(TaskState task, long token, int outcome, int status) {
        if (!task.cancelled.get() && task.terminal.compareAndSet(false, true)) {
            factSink.submit(Fact.failed(token, outcome, status).encode());
        }
    }

    /** Strict decoder for a single DRAA action, shared by runtime and tests. */
    public static final class Action {
        /**
         * The auxiliary identifier is validated in decode but not kept in this object.
         */
        final int operation;
        final int kind;
        final long transferToken;
        final long maximumBytes;
        final long remainingDeadlineMs;
        final String sourceUri;
        final String stagingUri;

        public Action(int operation, int kind, long transferToken,
                      long maximumBytes, long remainingDeadlineMs,
                      String sourceUri, String stagingUri) {
            this.operation = operation;
            this.kind = kind;
            this.transferToken = transferToken;
            this.maximumBytes = maximumBytes;
            this.remainingDeadlineMs = remainingDeadlineMs;
            this.sourceUri = sourceUri;
            this.stagingUri = stagingUri;
        }

        /**
         * Parses the 48-byte header, checks the magic, version 1, ranges and the exact total
         * length, then decodes both strings and checks the per-operation layout. Every rejection
         * throws IllegalArgumentException. Example: source length 20 and staging length 30 require
         * exactly 98 bytes.
         */
        public static Action decode(byte[] bytes) {
            if (bytes == null || bytes.length < ACTION_HEADER_BYTES
                    || bytes[0] != 'D' || bytes[1] != 'R' || bytes[2] != 'A' || bytes[3] != 'A') {
                throw new IllegalArgumentException("bad DRAA");
            }
            ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            in.position(4);
            // Fields are read in header order, and position 4 skips the magic bytes.
            if (Short.toUnsignedInt(in.getShort()) != 1) throw new IllegalArgumentException("bad DRAA version");
            int operation = Byte.toUnsignedInt(in.get());
            int kind = Byte.toUnsignedInt(in.get());
            long token = in.getLong();
            // Second identifier; must be non-zero for every operation except 5.
            long auxiliaryId = in.getLong();
            long maximum = in.getLong();
            long deadline = in.getLong();
            // Lengths are read as unsigned, so values with the top bit set become large positive
            // numbers and fail the size checks instead of going negative.
            long sourceLength = Integer.toUnsignedLong(in.getInt());
            long stagingLength = Integer.toUnsignedLong(in.getInt());
            boolean tokenless = operation == AssetTransferOperation.DROP_DECODED;
            if (operation < AssetTransferOperation.FETCH_AND_PROBE
                    || operation > AssetTransferOperation.DROP_DECODED
                    || kind < AssetKind.IMAGE || kind > AssetKind.PLAYABLE_ARCHIVE
                    || sourceLength > MAX_URI_BYTES
                    || stagingLength > MAX_URI_BYTES
                    || (long) ACTION_HEADER_BYTES + sourceLength + stagingLength != bytes.length
                    || (!tokenless && (token == 0L || auxiliaryId == 0L))
                    || (tokenless && token != 0L)
                    || maximum < 0 || deadline < 0) {
                throw new IllegalArgumentException("invalid DRAA shape");
            }
            // The cast cannot overflow because sourceLength is at most 8192 by this point.
            int sourceEnd = ACTION_HEADER_BYTES + (int) sourceLength;
            String source = decode(bytes, ACTION_HEADER_BYTES, sourceEnd);
            String staging = decode(bytes, sourceEnd, bytes.length);
            // Control characters are rejected in both strings, which keeps CR and LF out of URLs
            // and paths.
            if (hasControl(source) || hasControl(staging)) {
                throw new IllegalArgumentException("invalid DRAA operation shape");
            }
            if (!validOperationShape(operation, kind, token, maximum, deadline, source, staging)) {
                throw new IllegalArgumentException("invalid DRAA operation shape");
            }
            return new Action(operation, kind, token, maximum, deadline, source, staging);
        }

        /** Each operation uses a subset of the action layout; every field it
         *  does not use must be zero or empty. */
        private static boolean validOperationShape(int operation, int kind,
                                                   long token, long maximum,
                                                   long deadline,
                                                   String source,
                                                   String staging) {
            return switch (operation) {
                // Full transfer: needs a byte budget, a deadline, a source and
                // a staging target; kind 3 is not allowed.
                case AssetTransferOperation.FETCH_AND_PROBE -> token != 0L && maximum > 0L
                        && deadline > 0L && !source.isEmpty() && !staging.isEmpty()
                        && kind != AssetKind.VIDEO_STREAM;
                // Local probe: like a transfer, but without a staging target.
                case AssetTransferOperation.PROBE_LOCAL -> token != 0L && maximum > 0L
                        && deadline > 0L && !source.isEmpty() && staging.isEmpty()
                        && kind != AssetKind.VIDEO_STREAM;
                // Stream preflight: kind 3 only, no byte budget, but a deadline
                // because it performs network I/O.
                case AssetTransferOperation.PROBE_STREAM -> token != 0L && maximum == 0L
                        && deadline > 0L && !source.isEmpty() && staging.isEmpty()
                        && kind == AssetKind.VIDEO_STREAM;
                // Cancel: carries only the token.
                case AssetTransferOperation.CANCEL -> token != 0L && maximum == 0L && deadline == 0L
                        && source.isEmpty() && staging.isEmpty();
                // Decoded-image cache drop: tokenless, carries only a source.
                case AssetTransferOperation.DROP_DECODED -> token == 0L && maximum == 0L
                        && deadline == 0L
                        && !source.isEmpty() && staging.isEmpty();
                default -> false;
            };
        }

        /**
         * Strictly decodes bytes[start, end) as UTF-8 and turns a coding error into
         * IllegalArgumentException so decode has a single failure type.
         */
        private static String decode(byte[] bytes, int start, int end) {
            try {
                CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
                decoder.onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT);
                return decoder.decode(ByteBuffer.wrap(bytes, start, end - start)).toString();
            } catch (CharacterCodingException error) {
                throw new IllegalArgumentException("invalid DRAA UTF-8", error);
            }
        }
    }

    /**
     * Result record for one task, encoded by encode() into the bytes passed to the FactSink.
     */
    public static final class Fact {
        final int outcome;
        final long token;
        final int httpStatus;
        final int width;
        final int height;
        final long observedBytes;
        final long durationMs;
        final String location;
        final String mime;

        public Fact(int outcome, long token, int httpStatus, int width, int height,
                     long observedBytes, long durationMs,
                     String location, String mime) {
            this.outcome = outcome;
            this.token = token;
            // A negative status is stored as 0, and every non-HTTP result uses 0 as well.
            this.httpStatus = Math.max(0, httpStatus);
            this.width = width;
            this.height = height;
            this.observedBytes = observedBytes;
            this.durationMs = durationMs;
            this.location = location;
            this.mime = mime;
        }

        public static Fact failed(long token, int outcome, int status) {
            return new Fact(outcome, token, status, 0, 0, 0L, 0L, "", "");
        }

        public static Fact ready(long token, int status, int width, int height,
                                 long bytes, long durationMs, String mime) {
            return new Fact(AssetTransferOutcome.READY, token, status, width, height, bytes,
                    durationMs, "", canonicalMime(mime));
        }

        public static Fact redirect(long token, int status, String location) {
            return new Fact(AssetTransferOutcome.REDIRECT, token, status, 0, 0, 0L, 0L,
                    location, "");
        }

        /**
         * Writes magic, version 1, outcome, a zero byte, token, status, width, height, size,
         * duration, the two string lengths and then the strings, all little-endian. Example: no
         * location and mime "image/png" give 52 + 0 + 9 = 61 bytes.
         */
        public byte[] encode() {
            byte[] location = this.location.getBytes(StandardCharsets.UTF_8);
            byte[] mime = this.mime.getBytes(StandardCharsets.UTF_8);
            ByteBuffer out = ByteBuffer.allocate(FACT_HEADER_BYTES + location.length + mime.length)
                    .order(ByteOrder.LITTLE_ENDIAN);
            out.put((byte) 'D').put((byte) 'R').put((byte) 'A').put((byte) 'F');
            out.putShort((short) 1);
            // Only the low 8 bits of outcome are written.
            out.put((byte) outcome).put((byte) 0);
            out.putLong(token).putInt(httpStatus).putInt(width).putInt(height);
            out.putLong(observedBytes).putLong(durationMs);
            out.putInt(location.length).putInt(mime.length);
            out.put(location).put(mime);
            return out.array();
        }
    }

    /**
     * Per-task cancellation state shared between the worker, the main thread and any thread
     * calling cancel(). Each install method refuses once the task is cancelled. Each clear method
     * only drops a handle that is still the same object, so a late clear cannot erase a newer one.
     */
    public static final class TaskState {
        final long token;
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        final AtomicBoolean terminal = new AtomicBoolean(false);
        volatile Call call;
        volatile Thread worker;
        volatile WebView webView;
        volatile CountDownLatch waitLatch;
        volatile MediaMetadataRetriever retriever;

        public TaskState(long token) { this.token = token; }

        public void cancel() {
            Call activeCall;
            Thread activeWorker;
            WebView activeWebView;
            CountDownLatch activeWait;
            MediaMetadataRetriever activeRetriever;
            // Handles are taken and nulled under the lock, then acted on outside it, so the
            // install and clear methods, which take the same lock, are not held up by slow
            // cancels.
            synchronized (this) {
                cancelled.set(true);
                activeCall = call; call = null;
                activeWorker = worker; worker = null;
                activeWait = waitLatch; waitLatch = null;
                activeRetriever = retriever; retriever = null;
                activeWebView = webView; webView = null;
            }
            if (activeCall != null) activeCall.cancel();
            // Interrupting the worker breaks blocking waits such as the HTML latch and
            // interruptible I/O.
            if (activeWorker != null) activeWorker.interrupt();
            if (activeWait != null) activeWait.countDown();
            if (activeRetriever != null) {
                try { activeRetriever.release(); } catch (Exception ignored) {}
            }
            if (activeWebView != null) {
                // The WebView must be stopped and destroyed on the main thread. Because the field
                // was nulled above, clearWebView elsewhere returns false and will not destroy it a
                // second time.
                new Handler(Looper.getMainLooper()).post(() -> {
                    activeWebView.stopLoading();
                    activeWebView.destroy();
                });
            }
        }

        public synchronized boolean installWorker(Thread value) {
            if (cancelled.get()) return false;
            worker = value;
            return true;
        }

        public synchronized void clearWorker(Thread value) {
            if (worker == value) worker = null;
        }

        public synchronized boolean installCall(Call value) {
            if (cancelled.get()) return false;
            call = value;
            return true;
        }

        public synchronized void clearCall(Call value) {
            if (call == value) call = null;
        }

        public synchronized boolean installRetriever(MediaMetadataRetriever value) {
            if (cancelled.get()) return false;
            retriever = value;
            return true;
        }

        public synchronized void clearRetriever(MediaMetadataRetriever value) {
            if (retriever == value) retriever = null;
        }

        public synchronized boolean installWebView(WebView value) {
            if (cancelled.get()) return false;
            webView = value;
            return true;
        }

        /**
         * Returns true when the caller now owns destroying this WebView.
         */
        public synchronized boolean clearWebView(WebView value) {
            if (webView != value) return false;
            webView = null;
            return true;
        }

        public synchronized boolean installWaitLatch(CountDownLatch value) {
            if (cancelled.get()) return false;
            waitLatch = value;
            return true;
        }

        public synchronized void clearWaitLatch(CountDownLatch value) {
            if (waitLatch == value) waitLatch = null;
        }
    }

    /**
     * Result of inspecting a file. width, height and durationMs are zero when the kind does not
     * provide them.
     */
    public static final class Probe {
        final boolean ready;
        final int width;
        final int height;
        final long durationMs;
        final String mime;

        public Probe(boolean ready, int width, int height, long durationMs, String mime) {
            this.ready = ready;
            this.width = width;
            this.height = height;
            this.durationMs = durationMs;
            this.mime = mime;
        }
    }

    public static final class TooLargeException extends Exception {
        /**
         * The private constructor means only code inside AssetTransferExecutor can throw this.
         */
        private TooLargeException() {}
    }
}
