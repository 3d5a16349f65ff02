/*
 * Routes SDK telemetry into a native-backed transport through one shared State that holds the
 * application context, the transport client and the media id. initialize creates that State, and
 * every later call reads it once into a local and quietly does nothing while it is null. Named
 * events and numeric facts are first merged from a map plus key/value pairs. When the transport
 * defers the call off the main thread, the merged fields are handed over and the work runs later.
 * Each report is sent twice: once as a lifecycle projection whose resulting event goes through
 * deliverCoreEvent, and once tracked directly after identity fields are added and the native
 * bridge projects them. Bridge or projection failures are swallowed, and the event is dropped or
 * false is returned.
 */
package com.tapsdk.tapad.internal.observability;

import android.content.Context;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.internal.runtime.AdnRuntimeCoreBridge;
import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol;
import com.tapsdk.tapad.internal.telemetry.AndroidTelemetryTransport;
import com.tapsdk.tapad.internal.telemetry.RustTelemetryBridge;
import com.tapsdk.tapad.internal.utils.AdnDeviceManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 项目级遥测入口；字段投影与事件提交交由 Rust core 完成。
 */
public final class AdnTelemetryHost {
    private static final String TAG = "AdnTelemetryHost";
    private static final String CLIENT_ID = "tap_adn";
    /**
     * Lets a single thread at a time run the body of initialize; any other thread returns at once
     * instead of waiting.
     */
    private static final AtomicBoolean INITIALIZING = new AtomicBoolean(false);
    /**
     * Null until initialize succeeds, and reset to null when it fails; readers copy it to a local
     * so one call sees a single snapshot.
     */
    private static volatile State state;

    private AdnTelemetryHost() {
    }

    public static void initialize(Context context, TapAdConfig config) {
        // Callers that lose the compareAndSet return without waiting, so they may still see state
        // as null right after this returns.
        if (state != null || context == null || !INITIALIZING.compareAndSet(false, true)) {
            return;
        }
        try {
            // Checked again after winning the flag, because another thread may have finished
            // initializing between the first check and the compareAndSet.
            if (state != null) {
                return;
            }
            // Keeps the application context rather than the caller's context for the lifetime of
            // State.
            Context appContext = context.getApplicationContext();
            if (appContext == null) {
                return;
            }
            // A null config means non-debug mode and, below, a media id of 0.
            AndroidTelemetryTransport transport = AndroidTelemetryTransport.createAndroid(appContext,
                    CLIENT_ID, config != null && config.mIsDebug);
            if (transport == null) {
                // Thrown into the catch below, which leaves state null; the flag is then cleared,
                // so a later initialize call can try again.
                throw new IllegalStateException("Rust telemetry core is unavailable");
            }
            state = new State(appContext, transport, config == null ? 0L : config.mMediaId);
            // Installed after state is set so the crash recorder can find the client; if install
            // throws, the catch resets state to null.
            AndroidFatalCrashHook.install(AdnTelemetryHost::recordFatalCrash);
        } catch (Throwable error) {
            state = null;
        } finally {
            INITIALIZING.set(false);
        }
    }

    /**
     * Pushes settings to the transport client; calls made before initialize succeeds are dropped
     * and are not replayed later.
     */
    public static void applyCoreConfiguration(
            String configuredUrl,
            List<String> allowedEvents,
            List<String> excludedEvents,
            int maxBatch
    ) {
        State current = state;
        if (current == null) {
            return;
        }
        current.client.updateConfiguration(
                configuredUrl,
                maxBatch,
                allowedEvents,
                excludedEvents,
                true
        );
    }

    /**
     * Hands an envelope produced by the core to the transport. Its projector uses raw projection
     * without core enrichment, and acknowledgeEvent is the callback. When state is null, the
     * client passed is null and the lambda's current is null, so identityFacts yields an empty
     * map.
     */
    public static boolean deliverCoreEvent(JSONObject coreEvent) {
        if (coreEvent == null) {
            return false;
        }
        State current = state;
        return AndroidTelemetryTransport.deliverCoreEnvelope(
                current == null ? null : current.client,
                coreEvent,
                fields -> project(current, fields, true),
                AdnRuntimeCoreBridge::acknowledgeEvent
        );
    }

    public static boolean deliverCoreEvents(JSONArray coreEvents) {
        if (coreEvents == null || coreEvents.length() == 0) {
            // A null or empty batch counts as fully delivered.
            return true;
        }
        boolean complete = true;
        for (int i = 0; i < coreEvents.length(); i++) {
            // The non-short-circuit &= still tries every event after a failure; optJSONObject
            // gives null for non-object entries, which count as failures, so [ok, "x", ok] tries
            // all three and returns false.
            complete &= deliverCoreEvent(coreEvents.optJSONObject(i));
        }
        return complete;
    }

    public static void report(String eventName, Map<String, Object> properties, Object... pairs) {
        if (eventName == null || eventName.isEmpty()) return;
        Map<String, Object> fields = properties == null ? new HashMap<>() : new HashMap<>(properties);
        if (pairs != null) {
            // Reads the varargs two at a time and ignores a trailing odd element: ("a", 1, "b")
            // adds only a=1.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                Object key = pairs[i];
                Object value = pairs[i + 1];
                // Skips non-String keys and null values; a pair replaces a key of the same name
                // taken from properties.
                if (key instanceof String && value != null) fields.put((String) key, value);
            }
        }
        // The deferred rerun gets the already merged map with no pairs, so the merge is not
        // repeated.
        if (AndroidTelemetryTransport.deferFromMain(() -> report(eventName, fields))) return;
        forwardOutcome(eventName, fields);
        submit(eventName, fields, false);
    }

    public static void report(String eventName, Map<String, Object> properties) {
        report(eventName, properties, new Object[0]);
    }

    public static void reportFact(int sourceFact, Map<String, Object> properties, Object... pairs) {
        // Fact ids of zero or below are dropped before any work.
        if (sourceFact <= 0) {
            return;
        }
        Map<String, Object> fields = properties == null ? new HashMap<>() : new HashMap<>(properties);
        if (pairs != null) {
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                Object key = pairs[i];
                Object value = pairs[i + 1];
                if (key instanceof String && value != null) {
                    fields.put((String) key, value);
                }
            }
        }
        // As in report, the deferred call carries the merged fields.
        if (AndroidTelemetryTransport.deferFromMain(() -> reportFact(sourceFact, fields))) {
            return;
        }
        forwardFactOutcome(sourceFact, fields);
        submitFact(sourceFact, fields);
    }

    public static void reportFact(int sourceFact, Map<String, Object> properties) {
        reportFact(sourceFact, properties, new Object[0]);
    }

    /**
     * When error is null, only the extra fields are sent and label is not recorded; a null message
     * becomes the text "null" through String.valueOf.
     */
    public static void reportThrowable(String label, Throwable error, Map<String, Object> extra) {
        Map<String, Object> fields = extra == null ? new HashMap<>() : new HashMap<>(extra);
        if (error != null) {
            StringWriter stack = new StringWriter();
            error.printStackTrace(new PrintWriter(stack));
            fields.put("internal_error_name", label);
            fields.put("internal_error_message", String.valueOf(error.getMessage()));
            fields.put("error_type", error.getClass().getName());
            fields.put("error_message", String.valueOf(error.getMessage()));
            fields.put("error_stack", stack.toString());
        }
        reportFact(DirichletProtocol.AndroidTelemetryFact.ERROR_INTERNAL, fields);
    }

    /**
     * Runs on the crashing thread through the uncaught-exception hook; a null error stores an
     * empty string under "error".
     */
    private static void recordFatalCrash(Throwable error) {
        Map<String, Object> fields = new HashMap<>();
        StringWriter stack = new StringWriter();
        if (error != null) {
            error.printStackTrace(new PrintWriter(stack));
        }
        fields.put("error", stack.toString());
        // 只有事实成功进入 core 后才同步 flush。
        if (submitFact(DirichletProtocol.AndroidTelemetryFact.FATAL_CRASH, fields)) {
            State current = state;
            // state is read again here in case it changed after submitFact took its own snapshot.
            if (current != null) current.client.flushForDelivery();
        }
    }

    /**
     * Returns false when the host is uninitialized, the client is not configured, or projection
     * returns null; rawObservation chooses trackRaw and skips core enrichment.
     */
    private static boolean submit(String eventName, Map<String, Object> properties, boolean rawObservation) {
        State current = state;
        if (current == null || !current.client.isConfigured()) return false;
        Map<String, Object> fields = project(current, properties, rawObservation);
        if (fields == null) return false;
        return rawObservation
                ? current.client.trackRaw(eventName, fields, 1)
                : current.client.track(eventName, fields, 1);
    }

    /**
     * Asks the core to turn a named event into a lifecycle event; media_id is sent as a string
     * here, while identityFacts puts it as a long.
     */
    private static void forwardOutcome(String sourceEvent, Map<String, Object> fields) {
        State current = state;
        if (current == null) return;
        try {
            AdnRuntimeCoreBridge.Result result =
                    AdnRuntimeCoreBridge.projectLifecycle(new JSONObject()
                            .put("product", "adn")
                            .put("source_event", sourceEvent)
                            .put("event_time_ms", System.currentTimeMillis())
                            .put("os_type", "android")
                            .put("media_id", String.valueOf(current.mediaId))
                            .put("adn_did", currentAdnDid(current))
                            .put("fields", new JSONObject(fields)));
            // If the output has no "event" object, deliverCoreEvent receives null and returns
            // false, and that result is ignored.
            if (result.isSuccess()) {
                deliverCoreEvent(result.output.optJSONObject("event"));
            }
        } catch (Throwable ignored) {
            // 尽力而为，失败时忽略。
        }
    }

    /**
     * Same as forwardOutcome, but the request is keyed by the integer source_fact instead of
     * source_event.
     */
    private static void forwardFactOutcome(int sourceFact, Map<String, Object> fields) {
        State current = state;
        if (current == null) return;
        try {
            AdnRuntimeCoreBridge.Result result =
                    AdnRuntimeCoreBridge.projectLifecycle(new JSONObject()
                            .put("product", "adn")
                            .put("source_fact", sourceFact)
                            .put("event_time_ms", System.currentTimeMillis())
                            .put("os_type", "android")
                            .put("media_id", String.valueOf(current.mediaId))
                            .put("adn_did", currentAdnDid(current))
                            .put("fields", new JSONObject(fields)));
            if (result.isSuccess()) {
                deliverCoreEvent(result.output.optJSONObject("event"));
            }
        } catch (Throwable ignored) {
            // 尽力而为，失败时忽略。
        }
    }

    /**
     * Returns true only when trackFact accepts the projected fields; recordFatalCrash flushes only
     * on true.
     */
    private static boolean submitFact(int eventId, Map<String, Object> properties) {
        State current = state;
        if (current == null || !current.client.isConfigured()) return false;
        Map<String, Object> fields = project(current, properties, false);
        return fields != null && current.client.trackFact(
                eventId,
                fields,
                1
        );
    }

    /**
     * Raw observations send properties in the "origin" slot, while other reports send them in the
     * "event" slot; only non-raw results are enriched by the core, and a null projection passes
     * through to the caller.
     */
    private static Map<String, Object> project(State current, Map<String, Object> properties, boolean rawObservation) {
        Map<String, Object> identity = identityFacts(current);
        Map<String, Object> projected = rawObservation
                ? projectFields(identity, properties, null)
                : projectFields(identity, null, properties);
        if (projected != null && !rawObservation) enrichFromCore(projected);
        return projected;
    }

    /**
     * Changes the map in place; it is replaced as a whole only when the core returns a "fields"
     * object, otherwise the projected fields stay as they are.
     */
    private static void enrichFromCore(Map<String, Object> fields) {
        try {
            AdnRuntimeCoreBridge.Result result =
                    AdnRuntimeCoreBridge.projectTelemetry(new JSONObject()
                            .put("product", "adn")
                            .put("event_time_ms", System.currentTimeMillis())
                            .put("fields", new JSONObject(fields)));
            JSONObject core = result.isSuccess()
                    ? result.output.optJSONObject("fields")
                    : null;
            if (core != null) {
                // 以 core 的投影结果整体替换字段。
                fields.clear();
                fields.putAll(AndroidTelemetryTransport.jsonObjectToMap(core));
            }
        } catch (Throwable ignored) {
            // 失败时保留原字段。
        }
    }

    /**
     * A null current gives an empty map, which happens for deliverCoreEvent calls made before
     * initialization.
     */
    private static Map<String, Object> identityFacts(State current) {
        Map<String, Object> identity = new HashMap<>();
        if (current == null) {
            return identity;
        }
        identity.put("media_id", current.mediaId);
        identity.put("adn_did", currentAdnDid(current));
        return identity;
    }

    /**
     * A missing or failing device id becomes an empty string, so adn_did is always present in the
     * request.
     */
    private static String currentAdnDid(State current) {
        try {
            String adnDid = AdnDeviceManager.getInstance(current.context).getAdnDid();
            return adnDid == null ? "" : adnDid;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Builds a request with profile, context, origin and event, where null maps become empty
     * objects; an empty reply or any exception yields null, which makes callers drop the event.
     */
    private static Map<String, Object> projectFields(
            Map<String, Object> context,
            Map<String, Object> explicitFields,
            Map<String, Object> rawFields
    ) {
        try {
            JSONObject input = new JSONObject()
                    .put("profile", "android")
                    .put("context", new JSONObject(context == null ? new HashMap<>() : context))
                    .put("origin", new JSONObject(explicitFields == null ? new HashMap<>() : explicitFields))
                    .put("event", new JSONObject(rawFields == null ? new HashMap<>() : rawFields));
            String result = RustTelemetryBridge.projectFields(input.toString());
            if (result.isEmpty()) {
                return null;
            }
            return AndroidTelemetryTransport.jsonObjectToMap(new JSONObject(result));
        } catch (Throwable error) {
            return null;
        }
    }

    /**
     * Snapshot built once by initialize; its fields are final and readable only inside this
     * package.
     */
    public static final class State {
        final Context context;
        final AndroidTelemetryTransport client;
        final long mediaId;

        public State(Context context, AndroidTelemetryTransport client, long mediaId) {
            this.context = context;
            this.client = client;
            this.mediaId = mediaId;
        }
    }
}
