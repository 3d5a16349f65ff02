package com.tapsdk.tapad.internal.runtime;

import com.tapsdk.tapad.internal.observability.AdnTelemetryHost;

import org.json.JSONArray;

/**
 * Delivers Core AdnTelemetry events, passed as a JSON array string, to the host.
 */
public final class CoreAdnTelemetryBridge {
    private CoreAdnTelemetryBridge() {}

    public static boolean reportEvents(String coreEventsJson) {
        try {
            // A null string is treated as an empty array; malformed JSON or any host failure
            // returns false.
            return AdnTelemetryHost.deliverCoreEvents(new JSONArray(coreEventsJson == null ? "[]" : coreEventsJson));
        } catch (Throwable error) {
            return false;
        }
    }
}
