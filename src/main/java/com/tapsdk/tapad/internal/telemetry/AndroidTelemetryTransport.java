/*
 * Queues telemetry events in RustTelemetryBridge and delivers them by HTTP POST from one
 * background thread. Track calls turn fields into JSON and hand them to the bridge, then save the
 * bridge's queue snapshot to SharedPreferences and schedule delivery. A delivery run keeps asking
 * the bridge for a request, posts it, and passes the transport result back through finishDelivery,
 * which yields either a retry delay or permission to continue. Flags guarded by the instance lock
 * keep one run active at a time, remember requests that arrive mid-run, and hold back runs that
 * are not allowed during retry backoff. Deadline and retry timers start later runs, and any bridge
 * failure clears configured, after which tracking returns false.
 */
package com.tapsdk.tapad.internal.telemetry;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.tapsdk.tapad.internal.network.utils.SecureConnectionUtil;
import com.tapsdk.tapad.internal.runtime.AndroidDeviceFacts;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.utils.FinstallIdManager;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AndroidTelemetryTransport {
    /**
     * String field values longer than this many UTF-16 chars are truncated by normalizeValue; the
     * screenshot field is the one exception.
     */
    static final int MAX_TELEMETRY_STRING_LENGTH = 4096;
    /**
     * Used by createAndroid; buildNativeConfiguration raises any batch size below 1 to 1.
     */
    private static final int DEFAULT_BATCH_SIZE = 20;
    /**
     * Both timeouts apply to each POST; when either fires, the SocketTimeoutException is reported
     * as a timeout fact instead of a network error.
     */
    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final String TAG = "AndroidTelemetryTransport";
    /**
     * One SharedPreferences file holds a queue snapshot per client, under QUEUE_KEY_PREFIX plus
     * the sanitized client id.
     */
    private static final String QUEUE_PREFS_NAME = "tapad_rust_telemetry_queue";
    private static final String QUEUE_KEY_PREFIX = "queue_";
    /**
     * Only events with exactly this hash may carry SCREENSHOT_BASE64_FIELD past the normal string
     * limit.
     */
    private static final String SCREENSHOT_EVENT_HASH = "bff5f677";
    private static final String SCREENSHOT_BASE64_FIELD = "ss_base64";
    /**
     * 2 * 1024 * 1024 = 2,097,152 chars; a longer screenshot value is dropped entirely, not
     * truncated.
     */
    private static final int MAX_SCREENSHOT_BASE64_LENGTH = 2 * 1024 * 1024;

    private final String clientId;
    private final boolean debugMode;
    private final String deviceId;
    /**
     * Immutable copy; it is resent to the bridge on every configuration, including
     * updateConfiguration.
     */
    private final Map<String, Object> commonFields;
    private final Context appContext;
    /**
     * A single thread runs delivery runs, deadline and retry timers, and executeBestEffort
     * commands, so none of these overlap.
     */
    private final ScheduledExecutorService deliveryExecutor;

    /**
     * Becomes true only when configure succeeds; set false when a bridge call throws or
     * finishDelivery yields no directive. Track paths read it without the lock.
     */
    private volatile boolean configured;
    /**
     * True from the moment a run is queued until it finishes; changed only under the instance
     * lock.
     */
    private volatile boolean deliveryRunning;
    /**
     * Together with forceDeliveryRequested, records scheduleDelivery calls made while a run is
     * active; the run then reschedules once, forced if any of those calls was forced.
     */
    private volatile boolean deliveryRequested;
    private volatile boolean forceDeliveryRequested;
    /**
     * Delay from the bridge policy after which an accepted event forces delivery; finishDelivery
     * replaces it whenever the bridge returns a positive value.
     */
    private volatile long deliveryDeadlineMillis;
    /**
     * Set when a run ends with a positive retry delay; it blocks scheduleDelivery calls that do
     * not pass allowDuringBackoff and stops deadline timers from being armed.
     */
    private volatile boolean retryBackoffActive;
    /**
     * Both futures are guarded by the instance lock; at most one of each is pending, and each
     * runnable clears its own reference before scheduling delivery.
     */
    private ScheduledFuture<?> deliveryRetryFuture;
    private ScheduledFuture<?> deliveryDeadlineFuture;

    private AndroidTelemetryTransport(
        Context context,
        String clientId,
        String serverUrl,
        String deviceId,
        int batchSize,
        List<String> allowedEvents,
        List<String> blockedEvents,
        Map<String, Object> commonFields,
        boolean debugMode
    ) {
        // A null client id becomes "", which sanitizeStorageKey maps to the storage key
        // "queue_default".
        this.clientId = clientId == null ? "" : clientId;
        this.appContext = context != null ? context.getApplicationContext() : null;
        this.deviceId = deviceId != null ? deviceId : "";
        this.commonFields = commonFields == null
            ? Collections.<String, Object>emptyMap()
            : Collections.unmodifiableMap(new HashMap<String, Object>(commonFields));
        this.debugMode = debugMode;
        this.deliveryExecutor = Executors.newSingleThreadScheduledExecutor();
        // The bridge must accept the configuration before a persisted snapshot is restored into
        // it.
        this.configured = configure(serverUrl, this.deviceId, batchSize, allowedEvents, blockedEvents, this.commonFields, true);
        if (configured) {
            boolean restored = restorePersistedQueue();
            if (restored) {
                // Restored events are flushed with force, so they are sent even if the bridge
                // would not yet consider the batch due.
                scheduleDelivery(true);
            }
        }
    }

    public static AndroidTelemetryTransport createAndroid(
        Context context,
        String clientId,
        boolean debugMode
    ) {
        if (context == null) {
            return null;
        }
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            return null;
        }
        // Starts network type tracking before construction, because every track call reads its
        // current value.
        AndroidTelemetryNetworkType.getInstance().start(appContext);
        AndroidTelemetryTransport transport = new AndroidTelemetryTransport(
            appContext,
            clientId,
            "",
            FinstallIdManager.getInstance(appContext).getFinstallId(),
            DEFAULT_BATCH_SIZE,
            Collections.<String>emptyList(),
            Collections.<String>emptyList(),
            AndroidDeviceFacts.telemetryPlatformFacts(appContext),
            debugMode
        );
        // Returns null instead of an instance whose bridge configuration failed.
        return transport.isConfigured() ? transport : null;
    }

    /**
     * Builds the JSON configuration for the bridge: a null URL or device id becomes "", list
     * entries are trimmed with blanks removed, and a batch size of 0 is sent as 1.
     */
    private static JSONObject buildNativeConfiguration(
        String clientId,
        String serverUrl,
        String deviceId,
        int batchSize,
        List<String> allowedEvents,
        List<String> blockedEvents,
        Map<String, Object> commonFields,
        boolean enabled) throws JSONException {
        JSONObject config = new JSONObject();
        config.put("enabled", enabled);
        config.put("client_id", clientId);
        config.put("server_url", serverUrl == null ? "" : serverUrl);
        config.put("device_id", deviceId == null ? "" : deviceId);
        config.put("batch_size", Math.max(batchSize, 1));
        // Captured at configuration time; for example, a zone at UTC+8 gives 28800000 / 60000 =
        // 480.
        config.put("timezone_offset_minutes", currentTimezoneOffsetMinutes());
        config.put("allowed_events", listToJson(allowedEvents));
        config.put("blocked_events", listToJson(blockedEvents));
        config.put("common_fields", mapToJson(commonFields));
        return config;
    }

    /**
     * Returns the bridge result, but a successful configuration whose policy lacks a positive
     * delivery_deadline_ms becomes false through the exception caught below. The local configured
     * shadows the field, which this method never writes.
     */
    private boolean configure(
        String serverUrl,
        String deviceId,
        int batchSize,
        List<String> allowedEvents,
        List<String> blockedEvents,
        Map<String, Object> commonFields,
        boolean enabled) {
        try {
            boolean configured = RustTelemetryBridge.configure(buildNativeConfiguration(
                clientId,
                serverUrl,
                deviceId,
                batchSize,
                allowedEvents,
                blockedEvents,
                commonFields,
                enabled
            ).toString());
            if (configured) {
                String policyJson = RustTelemetryBridge.deliveryPolicy(clientId);
                JSONObject policy = policyJson.length() > 0 ? new JSONObject(policyJson) : null;
                long deadline = policy != null ? policy.optLong("delivery_deadline_ms", 0) : 0;
                if (deadline <= 0) {
                    throw new IllegalStateException("Rust delivery policy is unavailable");
                }
                deliveryDeadlineMillis = deadline;
            }
            return configured;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Routed by deliverCoreEnvelope when the envelope sets apply_filters; trackRaw is used
     * otherwise.
     */
    public boolean track(String eventHash, Map<String, Object> fields, int sendPolicy) {
        return trackInternal(eventHash, fields, sendPolicy, false);
    }

    public boolean trackRaw(String eventHash, Map<String, Object> fields, int sendPolicy) {
        return trackInternal(eventHash, fields, sendPolicy, true);
    }

    /**
     * Queues the command on the delivery thread behind any pending run or timer; returns false if
     * the executor rejects it.
     */
    public boolean executeBestEffort(Runnable command) {
        if (command == null || deliveryExecutor == null) {
            return false;
        }
        try {
            deliveryExecutor.execute(command);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Forced and allowed during backoff, so a run starts even while a retry timer is waiting, and
     * any pending deadline timer is cancelled.
     */
    public void flushForDelivery() {
        scheduleDelivery(true, true);
    }

    /**
     * Same path as trackInternal but keyed by a positive fact id, with no screenshot exemption; a
     * throw disables the transport.
     */
    public boolean trackFact(int factId, Map<String, Object> fields, int sendPolicy) {
        if (!configured || factId <= 0) {
            return false;
        }
        try {
            JSONObject fieldsJson = mapToJson(withCurrentAndroidFields(fields));
            boolean tracked = RustTelemetryBridge.trackFact(clientId, factId, fieldsJson.toString(), Math.max(sendPolicy, 1));
            if (tracked) {
                onTrackAccepted();
            }
            return tracked;
        } catch (Throwable ignored) {
            configured = false;
            return false;
        }
    }

    public boolean isConfigured() {
        return configured;
    }

    /**
     * Forced, but it respects backoff; deliverCoreEnvelope calls it when the bridge refused an
     * event.
     */
    public void requestCapacityDelivery() {
        scheduleDelivery(true, false);
    }

    private boolean trackInternal(String eventHash, Map<String, Object> fields, int sendPolicy, boolean raw) {
        if (!configured || eventHash == null || eventHash.length() == 0) {
            return false;
        }
        try {
            // The screenshot size exemption is enabled only when eventHash equals
            // SCREENSHOT_EVENT_HASH.
            JSONObject fieldsJson = mapToJson(withCurrentAndroidFields(fields), SCREENSHOT_EVENT_HASH.equals(eventHash));
            // A sendPolicy below 1 is sent as 1.
            boolean tracked = raw
                ? RustTelemetryBridge.trackRaw(clientId, eventHash, fieldsJson.toString(), Math.max(sendPolicy, 1))
                : RustTelemetryBridge.track(clientId, eventHash, fieldsJson.toString(), Math.max(sendPolicy, 1));
            if (tracked) {
                onTrackAccepted();
            }
            return tracked;
        } catch (Throwable ignored) {
            configured = false;
            return false;
        }
    }

    private Map<String, Object> withCurrentAndroidFields(Map<String, Object> fields) {
        return mergeCurrentAndroidFields(fields, AndroidTelemetryNetworkType.getInstance().current());
    }

    /**
     * Works on a copy, so the caller's map is unchanged; it removes both oaid keys and overwrites
     * network_type. Example: {a=1, network_type=5} with networkType 2 becomes {a=1,
     * network_type=2}.
     */
    public static Map<String, Object> mergeCurrentAndroidFields(Map<String, Object> fields, int networkType) {
        Map<String, Object> merged = fields == null ? new HashMap<String, Object>() : new HashMap<String, Object>(fields);
        merged.remove("oaid");
        merged.remove("oaid_manufacturer");
        merged.put("network_type", networkType);
        return merged;
    }

    /**
     * Reconfigures with the stored device id and common fields. On success it re-enables a
     * transport disabled by an earlier failure, saves the queue, leaves backoff, drops the retry
     * timer and starts a forced run; on failure configured is left as it was.
     */
    public synchronized boolean updateConfiguration(
        String serverUrl,
        int batchSize,
        List<String> allowedEvents,
        List<String> blockedEvents,
        boolean configEnabled
    ) {
        boolean ok = configure(serverUrl, deviceId, batchSize, allowedEvents, blockedEvents, commonFields, configEnabled);
        if (ok) {
            configured = true;
            persistQueue();
            retryBackoffActive = false;
            cancelDeliveryRetry();
            scheduleDelivery(true, false);
        }
        return ok;
    }

    /**
     * The queue is persisted first so an accepted event survives a restart before delivery. The
     * non-forced run sends only what the bridge considers due, and the deadline timer bounds the
     * wait for the rest. During backoff no deadline is armed, because the retry timer will
     * deliver.
     */
    private void onTrackAccepted() {
        persistQueue();
        scheduleDelivery(false);
        if (!retryBackoffActive) {
            scheduleDeliveryDeadline();
        }
    }

    /**
     * Skipped while unconfigured, so a snapshot is never requested from a bridge that failed. An
     * empty or "[]" snapshot removes the key, so restore finds nothing.
     */
    private synchronized void persistQueue() {
        if (appContext == null || !configured) {
            return;
        }
        String snapshot = RustTelemetryBridge.snapshot(clientId);
        SharedPreferences.Editor editor = queuePreferences().edit();
        if (snapshot == null || snapshot.length() == 0 || "[]".equals(snapshot)) {
            editor.remove(queueStorageKey());
        } else {
            editor.putString(queueStorageKey(), snapshot);
        }
        editor.apply();
    }

    /**
     * Returns true only when the bridge accepts the stored snapshot; a rejected snapshot is
     * deleted so it is not offered again on the next start.
     */
    private synchronized boolean restorePersistedQueue() {
        if (appContext == null) {
            return false;
        }
        SharedPreferences preferences = queuePreferences();
        String snapshot = preferences.getString(queueStorageKey(), "");
        if (snapshot == null || snapshot.length() == 0 || "[]".equals(snapshot)) {
            return false;
        }
        boolean restored = RustTelemetryBridge.restore(clientId, snapshot);
        if (!restored) {
            preferences.edit().remove(queueStorageKey()).apply();
        }
        return restored;
    }

    private SharedPreferences queuePreferences() {
        return appContext.getSharedPreferences(QUEUE_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String queueStorageKey() {
        return QUEUE_KEY_PREFIX + sanitizeStorageKey(clientId);
    }

    /**
     * Keeps ASCII letters, digits, '_' and '-', and replaces each other char with '_'. Example:
     * "app.id/1" becomes "app_id_1".
     */
    private static String sanitizeStorageKey(String value) {
        if (value == null || value.length() == 0) {
            return "default";
        }
        StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if ((ch >= 'a' && ch <= 'z')
                || (ch >= 'A' && ch <= 'Z')
                || (ch >= '0' && ch <= '9')
                || ch == '_'
                || ch == '-') {
                result.append(ch);
            } else {
                result.append('_');
            }
        }
        return result.toString();
    }

    private void scheduleDelivery(boolean force) {
        scheduleDelivery(force, false);
    }

    /**
     * Does nothing if a deadline or a retry is already pending, so the first accepted event starts
     * the clock and later events do not extend it.
     */
    private synchronized void scheduleDeliveryDeadline() {
        if (deliveryExecutor == null || deliveryDeadlineMillis <= 0) {
            return;
        }
        if (deliveryDeadlineFuture != null && !deliveryDeadlineFuture.isDone()) {
            return;
        }
        if (deliveryRetryFuture != null && !deliveryRetryFuture.isDone()) {
            return;
        }
        deliveryDeadlineFuture = deliveryExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (AndroidTelemetryTransport.this) {
                    // Cleared before the forced scheduleDelivery, so its cancelDeliveryDeadline
                    // finds nothing to cancel and a new deadline can be armed later.
                    deliveryDeadlineFuture = null;
                }
                scheduleDelivery(true);
            }
        }, deliveryDeadlineMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Ignores a non-positive delay and keeps an already pending retry instead of replacing it.
     */
    private synchronized void scheduleDeliveryRetry(long delayMillis) {
        if (deliveryExecutor == null || delayMillis <= 0) {
            return;
        }
        if (deliveryRetryFuture != null && !deliveryRetryFuture.isDone()) {
            return;
        }
        deliveryRetryFuture = deliveryExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (AndroidTelemetryTransport.this) {
                    deliveryRetryFuture = null;
                }
                // Must pass allowDuringBackoff, because retryBackoffActive is still true when this
                // timer fires.
                scheduleDelivery(true, true);
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Starts at most one run at a time. A forced call first drops the deadline timer, since
     * delivery is about to happen.
     */
    private void scheduleDelivery(boolean force, boolean allowDuringBackoff) {
        if (!configured || deliveryExecutor == null) {
            return;
        }
        if (force) {
            cancelDeliveryDeadline();
        }
        synchronized (this) {
            if (!shouldStartDelivery(allowDuringBackoff, retryBackoffActive)) {
                return;
            }
            // A run is already active: the request is only recorded and is replayed when that run
            // ends.
            if (deliveryRunning) {
                deliveryRequested = true;
                forceDeliveryRequested = forceDeliveryRequested || force;
                return;
            }
            deliveryRunning = true;
            deliveryRequested = false;
            forceDeliveryRequested = false;
        }
        deliveryExecutor.execute(new Runnable() {
            @Override
            public void run() {
                long retryDelayMillis;
                try {
                    retryDelayMillis = drainDeliveryQueue(force);
                } catch (Throwable throwable) {
                    boolean rerunDelivery;
                    boolean rerunForce;
                    synchronized (AndroidTelemetryTransport.this) {
                        deliveryRunning = false;
                        retryBackoffActive = false;
                        rerunDelivery = deliveryRequested;
                        rerunForce = forceDeliveryRequested;
                        deliveryRequested = false;
                        forceDeliveryRequested = false;
                    }
                    if (rerunDelivery) {
                        scheduleDelivery(rerunForce);
                    }
                    throw throwable;
                }
                boolean rerunDelivery;
                boolean rerunForce;
                synchronized (AndroidTelemetryTransport.this) {
                    deliveryRunning = false;
                    // Backoff is active exactly when the bridge asked for a retry delay.
                    retryBackoffActive = retryDelayMillis > 0;
                    rerunDelivery = deliveryRequested;
                    rerunForce = forceDeliveryRequested;
                    deliveryRequested = false;
                    forceDeliveryRequested = false;
                }
                // While backing off, recorded rerun requests are discarded; the retry timer
                // performs the next forced flush.
                if (retryDelayMillis > 0) {
                    cancelDeliveryDeadline();
                    scheduleDeliveryRetry(retryDelayMillis);
                    return;
                }
                cancelDeliveryRetry();
                if (rerunDelivery) {
                    scheduleDelivery(rerunForce);
                }
            }
        });
    }

    /**
     * Blocks a start only when backoff is active and the caller does not allow it: (false, true)
     * gives false, and every other combination gives true.
     */
    public static boolean shouldStartDelivery(boolean allowDuringBackoff, boolean retryBackoffActive) {
        return allowDuringBackoff || !retryBackoffActive;
    }

    /**
     * cancel(false) lets an already running timer body finish; only a timer that has not yet fired
     * is stopped.
     */
    private synchronized void cancelDeliveryDeadline() {
        if (deliveryDeadlineFuture != null) {
            deliveryDeadlineFuture.cancel(false);
            deliveryDeadlineFuture = null;
        }
    }

    private synchronized void cancelDeliveryRetry() {
        if (deliveryRetryFuture != null) {
            deliveryRetryFuture.cancel(false);
            deliveryRetryFuture = null;
        }
    }

    /**
     * Forced runs use beginFlush and others use beginFlushIfNeeded; an empty request ends the loop
     * with 0. Each result is persisted so storage matches the bridge, and a positive retry delay
     * stops the loop and becomes the backoff.
     */
    private long drainDeliveryQueue(boolean force) {
        while (configured) {
            String request = force
                ? RustTelemetryBridge.beginFlush(clientId)
                : RustTelemetryBridge.beginFlushIfNeeded(clientId);
            if (request.length() == 0) {
                return 0;
            }
            DeliveryDirective directive = finishDelivery(sendCountlyRequest(request));
            if (directive == null) {
                // No directive means the bridge failed or returned an unknown outcome, so the
                // transport disables itself.
                configured = false;
                return 0;
            }
            persistQueue();
            if (directive.retryDelayMillis > 0) {
                return directive.retryDelayMillis;
            }
        }
        return 0;
    }

    /**
     * Maps the bridge reply to a directive. For example, {"outcome":"retry","retry_delay_ms":5000}
     * gives 5000 ms of backoff, a retry without a positive delay gives null, and success or drop
     * gives 0 so draining continues; any other outcome or a parse error gives null.
     */
    private DeliveryDirective finishDelivery(DeliveryTransportFact fact) {
        try {
            String result = RustTelemetryBridge.finishDelivery(clientId, fact.transport, fact.statusCode, fact.responseBody);
            if (result.length() == 0) {
                return null;
            }
            JSONObject json = new JSONObject(result);
            String outcome = json.optString("outcome", "");
            long retryDelayMillis = json.optLong("retry_delay_ms", 0);
            long deadline = json.optLong("delivery_deadline_ms", 0);
            if (deadline > 0) {
                deliveryDeadlineMillis = deadline;
            }
            if ("retry".equals(outcome)) {
                return retryDelayMillis > 0 ? new DeliveryDirective(retryDelayMillis) : null;
            }
            if ("success".equals(outcome) || "drop".equals(outcome)) {
                return new DeliveryDirective(0);
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A request missing server_url or post_body is reported as malformed without touching the
     * network. Otherwise the body is posted as UTF-8 text/plain and the status code and body are
     * returned; a bad URL or any other failure becomes a network error.
     */
    private DeliveryTransportFact sendCountlyRequest(String requestJson) {
        HttpURLConnection connection = null;
        try {
            JSONObject request = new JSONObject(requestJson);
            String serverUrl = request.optString("server_url", "");
            String body = request.optString("post_body", "");
            if (serverUrl.length() == 0 || body.length() == 0) {
                return DeliveryTransportFact.malformed();
            }
            connection = SecureConnectionUtil.openConnection(new URL(serverUrl));
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/plain");
            connection.addRequestProperty("X-Code", String.valueOf(50201009));

            OutputStream outputStream = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)
            );
            writer.write(body);
            writer.flush();
            writer.close();
            outputStream.close();

            int statusCode = connection.getResponseCode();
            // Read after the status code, so a failure while reading the body still yields a
            // response fact with an empty body.
            String responseBody = readResponse(connection);
            return DeliveryTransportFact.response(statusCode, responseBody);
        } catch (SocketTimeoutException e) {
            return DeliveryTransportFact.timeout();
        } catch (Throwable ignored) {
            return DeliveryTransportFact.networkError();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * HttpURLConnection throws from getInputStream on error statuses, so the error stream is read
     * instead and the bridge still sees the error body. Any read failure yields "".
     */
    private static String readResponse(HttpURLConnection connection) {
        InputStream inputStream = null;
        try {
            try {
                inputStream = connection.getInputStream();
            } catch (Throwable ignored) {
                inputStream = connection.getErrorStream();
            }
            if (inputStream == null) {
                return "";
            }
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
            return "";
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable ignored) {
                    // Ignore close failures.
                }
            }
        }
    }

    /**
     * Trims entries and drops null or blank ones: [" a ", "", null] becomes ["a"].
     */
    private static JSONArray listToJson(List<String> values) {
        JSONArray array = new JSONArray();
        if (values == null) {
            return array;
        }
        for (String value : values) {
            if (value != null && value.trim().length() > 0) {
                array.put(value.trim());
            }
        }
        return array;
    }

    private static JSONObject mapToJson(Map<String, ?> values) {
        return mapToJson(values, false);
    }

    /**
     * Skips blank keys and omits values that normalize to null; a value JSONObject.put rejects,
     * such as a NaN Double, is silently left out.
     */
    private static JSONObject mapToJson(Map<String, ?> values, boolean allowScreenshotBase64) {
        JSONObject object = new JSONObject();
        if (values == null || values.isEmpty()) {
            return object;
        }
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.trim().length() == 0) {
                continue;
            }
            Object value = normalizeValue(key, entry.getValue(), allowScreenshotBase64);
            if (value != null) {
                try {
                    object.put(key, value);
                } catch (Throwable ignored) {
                    // Ignore malformed custom property value.
                }
            }
        }
        return object;
    }

    private static int currentTimezoneOffsetMinutes() {
        // Includes any daylight offset in force now; integer division truncates, so -3:30 gives
        // -12600000 / 60000 = -210.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    /**
     * The screenshot field is kept whole up to its own limit and dropped above it; every other
     * field goes through the general rules.
     */
    private static Object normalizeValue(String key, Object value, boolean allowScreenshotBase64) {
        if (allowScreenshotBase64
            && SCREENSHOT_BASE64_FIELD.equals(key)
            && value instanceof String) {
            String screenshot = (String) value;
            return screenshot.length() <= MAX_SCREENSHOT_BASE64_LENGTH ? screenshot : null;
        }
        return normalizeValue(value);
    }

    /**
     * Keeps strings and Boolean, Integer, Long and Double values; other types such as Float or
     * nested JSON are dropped.
     */
    private static Object normalizeValue(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof String) {
            String text = (String) value;
            if (text.length() > MAX_TELEMETRY_STRING_LENGTH) {
                int truncatedLength = MAX_TELEMETRY_STRING_LENGTH;
                // Cuts one char less when the last kept char is a high surrogate, so no half
                // surrogate pair remains: 4096 becomes 4095.
                if (Character.isHighSurrogate(text.charAt(truncatedLength - 1))) {
                    truncatedLength -= 1;
                }
                char[] utf16 = new char[truncatedLength];
                text.getChars(0, truncatedLength, utf16, 0);
                text = new String(utf16);
            }
            return text;
        }
        if (value instanceof Boolean || value instanceof Integer || value instanceof Long || value instanceof Double) {
            return value;
        }
        return null;
    }

    /**
     * Lets deliverCoreEnvelope rewrite envelope fields; returning null skips tracking, and the
     * envelope is acknowledged as not stored.
     */
    public interface CoreFieldProjector {
        Map<String, Object> project(Map<String, Object> coreFields);
    }

    /**
     * Receives the envelope's delivery token and whether the event was accepted.
     */
    public interface DeliveryAcknowledger {
        void acknowledge(String token, boolean stored);
    }

    /**
     * Describes one delivery attempt for finishDelivery; statusCode is -1 for every kind except a
     * response, and a null body becomes "".
     */
    public static final class DeliveryTransportFact {
        final int transport;
        final int statusCode;
        final String responseBody;

        private DeliveryTransportFact(int transport, int statusCode, String responseBody) {
            this.transport = transport;
            this.statusCode = statusCode;
            this.responseBody = responseBody == null ? "" : responseBody;
        }

        public static DeliveryTransportFact response(int statusCode, String responseBody) {
            return new DeliveryTransportFact(
                RustTelemetryBridge.TRANSPORT_RESPONSE,
                statusCode,
                responseBody
            );
        }

        public static DeliveryTransportFact networkError() {
            return new DeliveryTransportFact(RustTelemetryBridge.TRANSPORT_NETWORK_ERROR, -1, "");
        }

        public static DeliveryTransportFact malformed() {
            return new DeliveryTransportFact(
                RustTelemetryBridge.TRANSPORT_MALFORMED_REQUEST,
                -1,
                ""
            );
        }

        public static DeliveryTransportFact timeout() {
            return new DeliveryTransportFact(RustTelemetryBridge.TRANSPORT_TIMEOUT, -1, "");
        }
    }

    /**
     * A retry delay from finishDelivery; 0 means drainDeliveryQueue keeps sending.
     */
    public static final class DeliveryDirective {
        final long retryDelayMillis;

        public DeliveryDirective(long retryDelayMillis) {
            this.retryDelayMillis = retryDelayMillis;
        }
    }

    /**
     * Returns true only when called on the main looper and the runtime queue accepted the command;
     * false means this method did not queue it.
     */
    public static boolean deferFromMain(Runnable command) {
        return command != null
            && Looper.myLooper() == Looper.getMainLooper()
            && DirichletRuntime.getInstance().runOnRuntimeQueue(command);
    }

    /**
     * Tracks the envelope's fields under event_hash with sendPolicy 1, using track when
     * apply_filters is set and trackRaw otherwise. A refused event prompts a capacity delivery.
     * Every envelope with a non-empty token is acknowledged, even when nothing was stored, and
     * acknowledger exceptions are swallowed.
     */
    public static boolean deliverCoreEnvelope(
        AndroidTelemetryTransport transport,
        JSONObject envelope,
        CoreFieldProjector projector,
        DeliveryAcknowledger acknowledger
    ) {
        if (envelope == null) {
            return false;
        }
        String token = envelope.optString("delivery_token", "");
        boolean stored = false;
        try {
            String eventHash = envelope.optString("event_hash", "");
            JSONObject fieldsJson = envelope.optJSONObject("fields");
            if (transport != null && transport.isConfigured() && fieldsJson != null) {
                Map<String, Object> fields = jsonObjectToMap(fieldsJson);
                if (projector != null) {
                    fields = projector.project(fields);
                }
                if (fields != null) {
                    stored = envelope.optBoolean("apply_filters", false)
                        ? transport.track(eventHash, fields, 1)
                        : transport.trackRaw(eventHash, fields, 1);
                    if (!stored) {
                        transport.requestCapacityDelivery();
                    }
                }
            }
        } catch (Throwable ignored) {
            stored = false;
        }
        if (!token.isEmpty() && acknowledger != null) {
            try {
                acknowledger.acknowledge(token, stored);
            } catch (Throwable ignored) {
                // Ignore acknowledgement failures.
            }
        }
        return stored;
    }

    /**
     * Shallow copy that omits JSONObject.NULL; nested objects and arrays stay as JSON values,
     * which normalizeValue later drops.
     */
    public static Map<String, Object> jsonObjectToMap(JSONObject object) {
        Map<String, Object> fields = new HashMap<String, Object>();
        if (object == null) {
            return fields;
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.opt(key);
            if (value != null && value != JSONObject.NULL) {
                fields.put(key, value);
            }
        }
        return fields;
    }
}
