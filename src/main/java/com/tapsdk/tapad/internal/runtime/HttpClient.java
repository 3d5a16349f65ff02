/*
 * Sends asynchronous HTTP requests through OkHttp and delivers each result on the Android main
 * thread. Requests with a positive id are tracked in mCalls on the current "controlled" client and
 * reported through the single ResponseCallback. Requests with other ids go through a separate
 * retrying client and report nothing. Cancelling or superseding a tracked call swaps in a fresh
 * controlled client with a new connection pool and evicts idle connections from the old one. Every
 * request carries a RequestTiming tag, which TimingEventListener fills from OkHttp events and
 * which is finalized only once. A separate binary post reports through its own Callback.
 */
package com.tapsdk.tapad.internal.runtime;

import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.ConnectionPool;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class HttpClient {

    private static final String TAG = "HttpClient";
    /**
     * Used only by the binary post overload, which sends on the fire-and-forget client.
     */
    private static final MediaType BINARY =
            MediaType.parse("application/octet-stream");

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed instance.
     */
    private static volatile HttpClient sInstance;

    public static HttpClient getInstance() {
        if (sInstance == null) {
            synchronized (HttpClient.class) {
                if (sInstance == null) sInstance = new HttpClient();
            }
        }
        return sInstance;
    }

    /**
     * Replaced only by rotateControlledClientLocked while holding mControlledClientLock. It is
     * volatile because evictRetiredClientIfIdle, cancelAll and shutdown read it without the lock.
     */
    private volatile OkHttpClient mClient;
    private final OkHttpClient mFireAndForgetClient;
    /**
     * Maps a positive request id to its single live call. An entry leaves the map on cancel, on
     * supersession by the same id, or when its own completion wins completePhysicalCall.
     */
    private final ConcurrentHashMap<Integer, ActiveCall> mCalls = new ConcurrentHashMap<>();
    /**
     * Makes changes to mCalls and replacement of mClient one atomic step, so a new call is never
     * registered on a client that is being retired.
     */
    private final Object mControlledClientLock = new Object();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Not synchronized. postComplete reads it once into a local, so the null check and the
     * dispatch always use the same callback.
     */
    private ResponseCallback mCallback;

    public HttpClient() {
        // Redirects are not followed, so a 3xx reaches the callback together with its Location
        // header, and failed connections are not retried. The factory attaches a
        // TimingEventListener only when the request tag is a RequestTiming; any other call gets a
        // no-op listener.
        mClient = new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool(5, 5, TimeUnit.MINUTES))
                .eventListenerFactory(new EventListener.Factory() {
                    @Override
                    public EventListener create(Call call) {
                        Object tag = call.request().tag();
                        if (tag instanceof RequestTiming) {
                            return new TimingEventListener((RequestTiming) tag);
                        }
                        return new EventListener() {
                        };
                    }
                })
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(25, TimeUnit.SECONDS)
                .writeTimeout(25, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
        // Fire-and-forget requests use their own connection pool, retry and follow redirects.
        mFireAndForgetClient = mClient.newBuilder()
                .connectionPool(new ConnectionPool(5, 5, TimeUnit.MINUTES))
                .callTimeout(35, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
    }

    /**
     * Applies to tracked requests only. A callback replaced while a result is queued on the main
     * thread does not affect that result, because postComplete captured the old one.
     */
    public void setCallback(ResponseCallback cb) { mCallback = cb; }
    // requestId <= 0 is the fire-and-forget mode: no callback is dispatched and the call
    // is not tracked in mCalls.

    public void get(int requestId, String url, String headersJson) {
        // A GET has no body, so null is passed.
        request(requestId, DirichletProtocol.HttpMethod.GET, url, headersJson, null);
    }

    public void post(int requestId, String url, String headersJson, String body) {
        // A null body becomes an empty UTF-8 payload rather than an error.
        byte[] bodyBytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
        request(requestId, DirichletProtocol.HttpMethod.POST, url, headersJson, bodyBytes);
    }

    /**
     * A malformed URL, where Request.Builder.url throws, is reported as INVALID_REQUEST before any
     * call exists. postComplete still drops this report for non-positive ids or when no callback
     * is set.
     */
    public void request(
            int requestId,
            int method,
            String url,
            String headersJson,
            byte[] bodyBytes) {
        RequestTiming timing = new RequestTiming(requestId, url);
        Request.Builder builder;
        try {
            builder = new Request.Builder().url(url);
        } catch (IllegalArgumentException e) {
            postComplete(requestId, DirichletProtocol.HttpTransport.INVALID_REQUEST,
                    0, "", new byte[0], timing, e.getMessage());
            return;
        }
        // The tag must be set before the request is built, because the listener factory reads it
        // when newCall is made.
        builder.tag(timing);
        switch (method) {
            case DirichletProtocol.HttpMethod.GET:
                builder.get();
                break;
            case DirichletProtocol.HttpMethod.POST:
                // The header name is matched case-insensitively in the JSON. A missing or empty
                // Content-Type falls back to application/octet-stream.
                String contentType = getHeaderValue(headersJson, "Content-Type");
                MediaType mediaType = MediaType.parse(
                        contentType == null || contentType.isEmpty()
                                ? "application/octet-stream"
                                : contentType);
                builder.post(RequestBody.create(mediaType,
                        bodyBytes != null ? bodyBytes : new byte[0]));
                break;
            default:
                // An unknown method is reported as INVALID_REQUEST, and only for tracked ids while
                // a callback is set. No call is created.
                if (shouldDispatchResponse(requestId) && mCallback != null) {
                    postComplete(requestId, DirichletProtocol.HttpTransport.INVALID_REQUEST,
                            0, "", new byte[0], timing,
                            "Unsupported HTTP method: " + method);
                }
                return;
        }
        // Headers are added after the method, so the Content-Type from the JSON is also sent as an
        // explicit header.
        addHeaders(builder, headersJson);
        executeRequest(requestId, builder.build(), timing);
    }

    /**
     * Returns 1 if a tracked call was removed and 0 if the id was unknown or already complete.
     * Because the entry is gone, the call's own failure path fails completePhysicalCall, so a
     * cancelled id never gets onComplete. For example, cancel(7) on a live call removes it,
     * rotates mClient if call 7 used it, then cancels the call outside the lock.
     */
    public int cancel(int requestId) {
        ActiveCall activeCall;
        OkHttpClient retiredClient;
        synchronized (mControlledClientLock) {
            activeCall = mCalls.remove(requestId);
            if (activeCall == null) return 0;
            // Rotation happens only when the cancelled call used the current client. New requests
            // then start on fresh connections instead of sharing a pool with the cancelled call.
            retiredClient = rotateControlledClientLocked(activeCall.client);
        }
        cancelActiveCall(activeCall, "core_cancel");
        evictRetiredClientIfIdle(retiredClient);
        return 1;
    }

    /**
     * The map is copied and cleared under the lock, so later completions of these calls find no
     * entry and stay silent. Each copied call is marked cancelled with "client_shutdown" and then
     * cancelled.
     */
    public void cancelAll() {
        ArrayList<ActiveCall> calls;
        synchronized (mControlledClientLock) {
            calls = new ArrayList<>(mCalls.values());
            mCalls.clear();
        }
        for (ActiveCall activeCall : calls) {
            cancelActiveCall(activeCall, "client_shutdown");
        }
        // Dispatcher-wide cancellation also reaches untracked fire-and-forget and binary-post
        // calls, which mCalls never holds. It does not rotate mClient.
        mClient.dispatcher().cancelAll();
        mFireAndForgetClient.dispatcher().cancelAll();
    }

    public void shutdown() {
        cancelAll();
        // Only idle pooled connections are closed; calls are cancelled first so their connections
        // can become idle.
        mClient.connectionPool().evictAll();
        mFireAndForgetClient.connectionPool().evictAll();
    }

    /**
     * statusCode is 0 and location is "" for every non-RESPONSE error type. The body passed is
     * never null.
     */
    public interface ResponseCallback {
        void onComplete(int requestId, int errorType, int statusCode,
                        String location, byte[] body);
    }

    /**
     * Positive ids are tracked and answered. Zero and negative ids are fire-and-forget.
     */
    private static boolean shouldDispatchResponse(int requestId) {
        return requestId > 0;
    }

    private void executeRequest(
            int requestId,
            Request request,
            RequestTiming timing) {
        // Marked before newCall so that queueMs, set at callStart, covers the time spent waiting
        // in OkHttp's dispatcher.
        timing.markEnqueued();
        final Call call;
        final ActiveCall activeCall;
        final OkHttpClient retiredClient;
        if (shouldDispatchResponse(requestId)) {
            OkHttpClient client;
            ActiveCall previousCall;
            synchronized (mControlledClientLock) {
                // Reusing an id supersedes the earlier call. It is removed and its client possibly
                // rotated in the same locked step that registers the new call on the resulting
                // current client.
                previousCall = mCalls.remove(requestId);
                retiredClient = previousCall != null
                        ? rotateControlledClientLocked(previousCall.client)
                        : null;
                client = mClient;
                call = client.newCall(request);
                activeCall = new ActiveCall(call, client, timing);
                mCalls.put(requestId, activeCall);
            }
            if (previousCall != null) {
                // Cancelled outside the lock. Its completion no longer matches the map entry, so
                // only the newer call can report.
                cancelActiveCall(previousCall, "superseded_callback_token");
            }
            if (retiredClient != null) {
                evictRetiredClientIfIdle(retiredClient);
            }
        } else {
            retiredClient = null;
            activeCall = null;
            // Untracked calls cannot be cancelled by cancel(id); only cancelAll's dispatcher
            // cancellation reaches them.
            call = mFireAndForgetClient.newCall(request);
        }

        call.enqueue(new okhttp3.Callback() {
            @Override public void onFailure(Call call, IOException e) {
                try {
                    // For tracked ids, only the call still registered may report. A cancelled or
                    // superseded call returns here silently.
                    if (!completePhysicalCall(requestId, activeCall)) return;
                    // The result of call.isCanceled() is passed in so that a cancelled call is
                    // classified as CANCELLED before the cause chain is examined.
                    postComplete(requestId,
                            classifyTransportError(e, call.isCanceled()),
                            0, "", new byte[0], timing, e.getMessage());
                } finally {
                    // If this call's client was retired while it ran, its now-idle connections are
                    // evicted. Fire-and-forget calls pass null, which does nothing.
                    evictRetiredClientIfIdle(activeCall != null ? activeCall.client : null);
                }
            }

            @Override public void onResponse(Call call, Response response) {
                try {
                    int statusCode = response.code();
                    // Fire-and-forget responses are neither read nor reported; the finally block
                    // still closes them.
                    if (!shouldDispatchResponse(requestId)) {
                        return;
                    }
                    // The body is read on the OkHttp callback thread before the ownership check,
                    // so an IOException during the read is handled by the catch below and
                    // classified.
                    long bodyReadStartNs = System.nanoTime();
                    byte[] body = response.body() != null
                            ? response.body().bytes() : new byte[0];
                    timing.bodyReadMs = elapsedMs(bodyReadStartNs, System.nanoTime());
                    if (!completePhysicalCall(requestId, activeCall)) {
                        return;
                    }
                    // Defaults to "" when absent. Because redirects are not followed, a 3xx's
                    // target reaches the callback here.
                    String location = response.header("Location", "");
                    postComplete(requestId, DirichletProtocol.HttpTransport.RESPONSE,
                            statusCode, location, body, timing, null);
                } catch (IOException e) {
                    // Covers a body read that fails after the headers arrived. It is reported as a
                    // transport error with status 0.
                    if (!completePhysicalCall(requestId, activeCall)) return;
                    postComplete(requestId,
                            classifyTransportError(e, call.isCanceled()),
                            0, "", new byte[0], timing, e.getMessage());
                } finally {
                    // Closing in every path releases the connection back to the pool, or lets a
                    // retired pool evict it next.
                    response.close();
                    evictRetiredClientIfIdle(activeCall != null ? activeCall.client : null);
                }
            }
        });
    }

    private void postComplete(
            int requestId,
            int errorType,
            int statusCode,
            String location,
            byte[] body,
            RequestTiming timing,
            String errorMessage) {
        // The callback is read once. A missing callback means no main-thread post and no timing
        // finalization for this request.
        ResponseCallback callback = mCallback;
        if (!shouldDispatchResponse(requestId) || callback == null) return;
        final byte[] callbackBody = body != null ? body : new byte[0];
        final long postedNs = System.nanoTime();
        // mainDelayMs measures how long the posted task waited in the main looper.
        // callbackDispatchMs measures how long onComplete ran. Timing is finalized only after the
        // callback returns.
        mMainHandler.post(() -> {
            long callbackStartNs = System.nanoTime();
            timing.mainDelayMs = elapsedMs(postedNs, callbackStartNs);
            callback.onComplete(requestId, errorType, statusCode,
                    location != null ? location : "", callbackBody);
            timing.callbackDispatchMs = elapsedMs(
                    callbackStartNs,
                    System.nanoTime());
            timing.log(errorType == DirichletProtocol.HttpTransport.RESPONSE
                    ? "response" : "error", statusCode, callbackBody.length,
                    errorMessage);
        });
    }

    /**
     * Each key is appended with addHeader, so these headers add to any already on the builder. If
     * parsing or a getString call throws, headers added before the exception remain.
     */
    private void addHeaders(Request.Builder builder, String headersJson) {
        if (headersJson == null || headersJson.isEmpty()) return;
        try {
            JSONObject headers = new JSONObject(headersJson);
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                builder.addHeader(key, headers.getString(key));
            }
        } catch (Exception e) {
            // Malformed header JSON is ignored.
        }
    }

    /**
     * Returns the value of the first key, in iteration order, that matches the name
     * case-insensitively. Returns null for empty or malformed JSON or when no key matches.
     */
    private static String getHeaderValue(String headersJson, String name) {
        if (headersJson == null || headersJson.isEmpty()) return null;
        try {
            JSONObject headers = new JSONObject(headersJson);
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.equalsIgnoreCase(name)) return headers.optString(key, null);
            }
        } catch (Exception e) {
            // Malformed header JSON is ignored.
        }
        return null;
    }

    /**
     * Always true for fire-and-forget ids. For tracked ids, the two-argument remove succeeds only
     * if this exact ActiveCall is still mapped, so a completion and a cancel or supersession
     * cannot both claim the same id.
     */
    private boolean completePhysicalCall(int requestId, ActiveCall activeCall) {
        if (!shouldDispatchResponse(requestId)) return true;
        return activeCall != null && mCalls.remove(requestId, activeCall);
    }

    // Evicts the connections of a client that is no longer the current controlled client.
    private void evictRetiredClientIfIdle(OkHttpClient client) {
        // A null client or the current controlled client is left alone. Any other client has been
        // retired, and evictAll closes only its idle connections.
        if (client == null || client == mClient) return;
        client.connectionPool().evictAll();
    }

    /**
     * Must be called while holding mControlledClientLock. If the given client is the current one,
     * it is replaced by a copy with the same settings but a new pool, and the old client is
     * returned for eviction; otherwise null is returned. For example, if calls A and B run on C1
     * and A is cancelled, mClient becomes C2 and C1 is returned. Cancelling B afterwards finds C1
     * is not current, so nothing rotates.
     */
    private OkHttpClient rotateControlledClientLocked(OkHttpClient retiredClient) {
        if (retiredClient == null || retiredClient != mClient) return null;
        OkHttpClient previous = mClient;
        mClient = previous.newBuilder()
                .connectionPool(new ConnectionPool(5, 5, TimeUnit.MINUTES))
                .build();
        return previous;
    }

    private void cancelActiveCall(ActiveCall activeCall, String reason) {
        if (activeCall == null) return;
        // The cancellation is logged first, so it claims the single timing log and any later
        // completion's log call is ignored.
        activeCall.timing.logCancelled(reason);
        activeCall.call.cancel();
        // Evicts the cancelled call's client if it is no longer current, releasing connections
        // that are already idle.
        evictRetiredClientIfIdle(activeCall.client);
    }

    /**
     * Always uses the fire-and-forget client, so redirects are followed and connection failures
     * retried. Callback results arrive on the main thread: onSuccess only for a successful status
     * with a body, onError with the HTTP code and message otherwise, -1 for a transport failure,
     * and -2 for a failed body read. The timing uses id 0 and is logged after the callback.
     */
    public void post(String url, byte[] payload, Callback cb) {
        RequestBody body = RequestBody.create(BINARY,
                payload != null ? payload : new byte[0]);
        RequestTiming timing = new RequestTiming(0, url);
        Request req = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Content-Type", "application/octet-stream")
                .addHeader("Content-Encoding", "tap_cryptor")
                .tag(timing)
                .build();
        timing.markEnqueued();
        mFireAndForgetClient.newCall(req).enqueue(new okhttp3.Callback() {
            @Override public void onFailure(Call call, IOException e) {
                if (cb != null) mMainHandler.post(() -> {
                    cb.onError(-1, e.getMessage());
                    timing.log("error", -1, 0, e.getMessage());
                });
            }
            @Override public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        long bodyReadStartNs = System.nanoTime();
                        byte[] b = response.body().bytes();
                        timing.bodyReadMs = elapsedMs(bodyReadStartNs, System.nanoTime());
                        if (cb != null) mMainHandler.post(() -> {
                            cb.onSuccess(b);
                            timing.log("success", response.code(), b.length, null);
                        });
                    } else if (cb != null) {
                        mMainHandler.post(() -> {
                            cb.onError(response.code(), response.message());
                            timing.log("error", response.code(), 0,
                                    response.message());
                        });
                    }
                } catch (IOException e) {
                    if (cb != null) mMainHandler.post(() -> {
                        cb.onError(-2, e.getMessage());
                        timing.log("error", -2, 0, e.getMessage());
                    });
                } finally {
                    response.close();
                }
            }
        });
    }

    public interface Callback {
        void onSuccess(byte[] body);
        void onError(int code, String msg);
    }

    /**
     * A cancelled call is CANCELLED regardless of the exception. Otherwise the cause chain is
     * walked and the first exception matching timeout, DNS or TLS decides the type, in that order
     * for each link. For example, an IOException whose cause is an UnknownHostException gives DNS.
     * A chain with no match gives NETWORK.
     */
    public static int classifyTransportError(IOException exception, boolean canceled) {
        if (canceled) return DirichletProtocol.HttpTransport.CANCELLED;
        Throwable current = exception;
        while (current != null) {
            if (current instanceof SocketTimeoutException
                    || (current instanceof InterruptedIOException
                    && containsTimeout(current.getMessage()))) {
                return DirichletProtocol.HttpTransport.TIMEOUT;
            }
            if (current instanceof UnknownHostException) {
                return DirichletProtocol.HttpTransport.DNS;
            }
            if (current instanceof SSLException) {
                return DirichletProtocol.HttpTransport.TLS;
            }
            current = current.getCause();
        }
        return DirichletProtocol.HttpTransport.NETWORK;
    }

    private static boolean containsTimeout(String message) {
        // Locale.US keeps the lowercase conversion independent of the device locale.
        return message != null && message.toLowerCase(Locale.US).contains("timeout");
    }

    /**
     * Writes phase start times and durations into the request's RequestTiming. The fields are
     * volatile because these events run on OkHttp threads while the log and callback timings are
     * written on the main thread.
     */
    public static final class TimingEventListener extends EventListener {
        private final RequestTiming timing;
        public TimingEventListener(RequestTiming timing) { this.timing = timing; }
        @Override public void callStart(Call call) {
            timing.callStartNs = System.nanoTime();
            timing.queueMs = elapsedMs(timing.enqueuedNs, timing.callStartNs);
        }
        @Override public void dnsStart(Call call, String domainName) {
            timing.dnsStartNs = System.nanoTime();
        }
        @Override public void dnsEnd(Call call, String domainName,
                List<InetAddress> inetAddressList) {
            timing.dnsMs = elapsedMs(timing.dnsStartNs, System.nanoTime());
        }
        @Override public void connectStart(Call call, InetSocketAddress inetSocketAddress,
                Proxy proxy) {
            timing.connectStartNs = System.nanoTime();
        }
        @Override public void connectEnd(Call call, InetSocketAddress inetSocketAddress,
                Proxy proxy, Protocol protocol) {
            timing.connectMs = elapsedMs(timing.connectStartNs, System.nanoTime());
        }
        @Override public void connectFailed(Call call, InetSocketAddress inetSocketAddress,
                Proxy proxy, Protocol protocol, IOException ioe) {
            // Each connect attempt overwrites connectStartNs, so after retries connectMs reflects
            // the last attempt, whether it failed or succeeded.
            timing.connectMs = elapsedMs(timing.connectStartNs, System.nanoTime());
        }
        @Override public void secureConnectStart(Call call) {
            timing.secureConnectStartNs = System.nanoTime();
        }
        @Override public void secureConnectEnd(Call call, Handshake handshake) {
            timing.tlsMs = elapsedMs(timing.secureConnectStartNs, System.nanoTime());
        }
        @Override public void connectionAcquired(Call call, Connection connection) {
            timing.connectionAcquired = true;
            // The identity hash in hex lets log entries show when two requests reused the same
            // connection.
            timing.connectionId = Integer.toHexString(System.identityHashCode(connection));
            timing.protocol = connection.protocol().toString();
        }
        @Override public void requestHeadersStart(Call call) {
            timing.requestHeadersStartNs = System.nanoTime();
        }
        @Override public void requestHeadersEnd(Call call, Request request) {
            timing.requestHeadersEndNs = System.nanoTime();
            timing.requestHeadersMs = elapsedMs(timing.requestHeadersStartNs,
                    timing.requestHeadersEndNs);
        }
        @Override public void requestBodyStart(Call call) {
            timing.requestBodyStartNs = System.nanoTime();
        }
        @Override public void requestBodyEnd(Call call, long byteCount) {
            timing.requestBodyEndNs = System.nanoTime();
            timing.requestBodyMs = elapsedMs(timing.requestBodyStartNs, timing.requestBodyEndNs);
        }
        @Override public void responseHeadersStart(Call call) {
            timing.responseHeadersStartNs = System.nanoTime();
        }
        @Override public void responseHeadersEnd(Call call, Response response) {
            long end = System.nanoTime();
            // Server wait starts at the end of the request body, or at the end of the headers when
            // no body was sent. For a GET, requestBodyEndNs stays 0, so the headers end is used.
            long requestSendEnd = timing.requestBodyEndNs > 0L
                    ? timing.requestBodyEndNs : timing.requestHeadersEndNs;
            timing.serverWaitMs = elapsedMs(requestSendEnd, end);
            timing.responseHeadersMs = elapsedMs(timing.responseHeadersStartNs, end);
        }
        @Override public void responseBodyStart(Call call) {
            timing.responseBodyStartNs = System.nanoTime();
        }
        @Override public void responseBodyEnd(Call call, long byteCount) {
            timing.responseBodyMs = elapsedMs(timing.responseBodyStartNs, System.nanoTime());
        }
        @Override public void callEnd(Call call) { finishCallTiming(call); }
        @Override public void callFailed(Call call, IOException ioe) {
            finishCallTiming(call);
        }
        private void finishCallTiming(Call call) {
            // Set at either callEnd or callFailed. If neither fires, finishInFlightTiming fills it
            // in at log time.
            timing.totalCallMs = elapsedMs(timing.callStartNs, System.nanoTime());
        }
    }

    /**
     * Records the client a call was created on, so cancellation can tell whether that client is
     * still current and must be rotated or evicted.
     */
    public static final class ActiveCall {
        final Call call;
        final OkHttpClient client;
        final RequestTiming timing;

        public ActiveCall(Call call, OkHttpClient client, RequestTiming timing) {
            this.call = call;
            this.client = client;
            this.timing = timing;
        }
    }

    /**
     * A start time of 0 means the phase never began, and a duration of -1 means it was not
     * measured.
     */
    public static final class RequestTiming {
        final int requestId;
        final String url;
        final AtomicBoolean logEmitted = new AtomicBoolean(false);
        volatile long enqueuedNs;
        volatile long callStartNs;
        volatile long dnsStartNs;
        volatile long connectStartNs;
        volatile long secureConnectStartNs;
        volatile long requestHeadersStartNs;
        volatile long requestHeadersEndNs;
        volatile long requestBodyStartNs;
        volatile long requestBodyEndNs;
        volatile long responseHeadersStartNs;
        volatile long responseBodyStartNs;
        volatile long queueMs = -1L;
        volatile long dnsMs = -1L;
        volatile long connectMs = -1L;
        volatile long tlsMs = -1L;
        volatile long requestHeadersMs = -1L;
        volatile long requestBodyMs = -1L;
        volatile long serverWaitMs = -1L;
        volatile long responseHeadersMs = -1L;
        volatile long responseBodyMs = -1L;
        volatile long bodyReadMs = -1L;
        volatile long mainDelayMs = -1L;
        volatile long callbackDispatchMs = -1L;
        volatile long totalCallMs = -1L;
        volatile boolean connectionAcquired;
        volatile String connectionId = "na";
        volatile String protocol = "na";

        public RequestTiming(int requestId, String url) {
            this.requestId = requestId;
            this.url = url;
        }

        public void markEnqueued() { enqueuedNs = System.nanoTime(); }

        public void logCancelled(String reason) { log("cancelled", 0, 0, reason); }

        public void log(
                String outcome,
                int statusCode,
                int bodyBytes,
                String errorMessage) {
            // Whichever comes first, cancellation or completion, finalizes the timing; later calls
            // return here.
            if (!logEmitted.compareAndSet(false, true)) return;
            long finishNs = System.nanoTime();
            finishInFlightTiming(finishNs);
        }

        /**
         * If callEnd or callFailed did not run, totalCallMs is measured up to finishNs. The phases
         * are then checked from latest to earliest, and the first one that started but has no
         * duration is measured up to finishNs. Earlier phases are left as they are. For example,
         * if a call is cancelled during TLS, the header and body starts are still 0, so only tlsMs
         * is set.
         */
        private void finishInFlightTiming(long finishNs) {
            if (totalCallMs < 0L) totalCallMs = elapsedMs(callStartNs, finishNs);
            if (responseHeadersStartNs > 0L && responseHeadersMs < 0L) {
                responseHeadersMs = elapsedMs(responseHeadersStartNs, finishNs);
                long latencyStart = requestBodyEndNs > 0L
                        ? requestBodyEndNs : requestHeadersEndNs;
                serverWaitMs = elapsedMs(latencyStart, finishNs);
            } else if (requestBodyStartNs > 0L && requestBodyMs < 0L) {
                requestBodyMs = elapsedMs(requestBodyStartNs, finishNs);
            } else if (requestHeadersStartNs > 0L && requestHeadersMs < 0L) {
                requestHeadersMs = elapsedMs(requestHeadersStartNs, finishNs);
            } else if (secureConnectStartNs > 0L && tlsMs < 0L) {
                tlsMs = elapsedMs(secureConnectStartNs, finishNs);
            } else if (connectStartNs > 0L && connectMs < 0L) {
                connectMs = elapsedMs(connectStartNs, finishNs);
            } else if (dnsStartNs > 0L && dnsMs < 0L) {
                dnsMs = elapsedMs(dnsStartNs, finishNs);
            }
        }
    }

    private static long elapsedMs(long startNs, long endNs) {
        // Returns -1 when either mark is unset (0 or less) or the end comes before the start.
        // Otherwise it truncates to milliseconds; for example, 2,500,000 ns gives 2 ms.
        if (startNs <= 0L || endNs <= 0L || endNs < startNs) return -1L;
        return TimeUnit.NANOSECONDS.toMillis(endNs - startNs);
    }
}
