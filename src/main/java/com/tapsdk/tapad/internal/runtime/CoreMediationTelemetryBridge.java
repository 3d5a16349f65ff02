package com.tapsdk.tapad.internal.runtime;

import com.tapsdk.tapad.internal.network.utils.JsonUtil;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * Host-local bridge that forwards mediation Core telemetry to the installed sinks:
 * a fixed fact, a custom report, or a whole envelope.
 */
public final class CoreMediationTelemetryBridge {
    /** Upper bound for an envelope's UTF-8 bytes. */
    private static final int MAX_ENVELOPE_BYTES = 16 * 1024;

    /** Latest host implementation; volatile publication lets every thread see it. */
    private static volatile Sink sink;
    private static volatile EnvelopeSink envelopeSink;
    private static volatile FactSink factSink;

    private CoreMediationTelemetryBridge() {
    }

    public static boolean hasEnvelopeSink() {
        return envelopeSink != null;
    }

    /** Installs or replaces the host sink. */
    public static void install(Sink newSink) {
        sink = newSink;
    }

    /** Installs the optional envelope sink; null disables it. */
    public static void installEnvelopeSink(EnvelopeSink newSink) {
        envelopeSink = newSink;
    }

    /** Installs the optional numeric fact sink; null disables it. */
    public static void installFactSink(FactSink newSink) {
        factSink = newSink;
    }

    /** Returns true when a sink is present and accepted the report without throwing. */
    public static boolean report(String publicSlotHash, Map<String, Object> properties) {
        // The volatile field is read once, so a concurrent install cannot swap the sink between
        // the check and the call.
        Sink current = sink;
        // A null or empty hash is rejected without reaching the sink.
        if (current == null || publicSlotHash == null || publicSlotHash.isEmpty()) return false;
        try {
            current.report(publicSlotHash, properties);
            return true;
        } catch (RuntimeException | LinkageError ignored) {
            // Sink failures are swallowed so telemetry never affects the caller.
            return false;
        }
    }

    /** Reports a numeric fact to the fact sink. */
    public static boolean reportFact(int factId, Map<String, Object> properties) {
        FactSink current = factSink;
        // Fact ids must be positive.
        if (current == null || factId <= 0) return false;
        try {
            current.report(factId, properties);
            return true;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /** Parses a UTF-8 JSON envelope and reports it. */
    public static boolean report(byte[] envelope) {
        // The size limit of 16384 bytes is checked before decoding, so oversized input is never
        // parsed.
        if (envelope == null || envelope.length == 0 || envelope.length > MAX_ENVELOPE_BYTES) {
            return false;
        }
        try { return report(new JSONObject(new String(envelope, java.nio.charset.StandardCharsets.UTF_8))); }
        catch (Exception ignored) { return false; }
    }

    public static boolean report(JSONObject envelope) {
        if (envelope == null) return false;
        EnvelopeSink richSink = envelopeSink;
        // An installed envelope sink takes precedence; its false result is returned without trying
        // the field fallback.
        if (richSink != null) {
            try {
                return richSink.report(envelope);
            } catch (RuntimeException | LinkageError ignored) {
                return false;
            }
        }
        // The fallback needs a "fields" object. A missing event_hash becomes "", which report
        // rejects.
        JSONObject fields = envelope.optJSONObject("fields");
        if (fields == null) return false;
        try {
            return report(envelope.optString("event_hash", ""), JsonUtil.toMap(fields));
        } catch (Exception ignored) {
            return false;
        }
    }

    public interface Sink {
        void report(String publicSlotHash, Map<String, Object> properties);
    }

    /** Receives the whole envelope. */
    public interface EnvelopeSink {
        boolean report(JSONObject envelope);
    }

    /** Receives numeric facts. */
    public interface FactSink {
        void report(int factId, Map<String, Object> properties);
    }
}
