/*
 * Offers a static Java front end to a native telemetry library loaded through NativeLibraryLoader.
 * Every public method first calls ensureLoaded, which tries the load at most once. If the load
 * fails, or any native call later throws, the bridge stays disabled and the methods return a
 * fallback (false, an empty string, or "[]" for snapshot) without touching native code. Null
 * strings are replaced before crossing into native code: "{}" for properties and projection
 * requests, an empty string otherwise. Priorities for the track calls are raised to at least 1.
 */
package com.tapsdk.tapad.internal.telemetry;

import com.tapsdk.tapad.internal.runtime.NativeLibraryLoader;

public final class RustTelemetryBridge {
    public static final int TRANSPORT_RESPONSE = 0;
    public static final int TRANSPORT_NETWORK_ERROR = 1;
    public static final int TRANSPORT_MALFORMED_REQUEST = 2;
    public static final int TRANSPORT_TIMEOUT = 3;

    private static final String TAG = "RustTelemetryBridge";
    /**
     * Set when the first load attempt starts and never cleared, so a failed load is never retried.
     */
    private static volatile boolean loadAttempted;
    /**
     * True only after a successful load and until a native call throws. Every catch block clears
     * it, and because loadAttempted stays true, this disables the bridge for good.
     */
    private static volatile boolean available;

    private RustTelemetryBridge() {
    }

    public static boolean isAvailable() {
        return ensureLoaded();
    }

    public static boolean configure(String configJson) {
        if (!ensureLoaded()) {
            return false;
        }
        try {
            return nativeConfigure(configJson == null ? "" : configJson);
        } catch (Throwable t) {
            available = false;
            return false;
        }
    }

    /**
     * Example: a priority of 0 or -3 reaches native code as 1, while 5 passes unchanged.
     */
    public static boolean track(String eventName, String source, String properties, int priority) {
        if (!ensureLoaded()) {
            return false;
        }
        try {
            return nativeTrack(
                    eventName == null ? "" : eventName,
                    source == null ? "" : source,
                    properties == null ? "{}" : properties,
                    Math.max(priority, 1)
            );
        } catch (Throwable t) {
            available = false;
            return false;
        }
    }

    public static boolean trackFact(String eventName, int factKind, String properties, int priority) {
        // A factKind of 0 or below returns false without calling native code. ensureLoaded still
        // runs first, so even a rejected call can trigger the one-time load.
        if (!ensureLoaded() || factKind <= 0) {
            return false;
        }
        try {
            return nativeTrackFact(
                    eventName == null ? "" : eventName,
                    factKind,
                    properties == null ? "{}" : properties,
                    Math.max(priority, 1)
            );
        } catch (Throwable t) {
            available = false;
            return false;
        }
    }

    public static boolean trackRaw(String eventName, String source, String properties, int priority) {
        if (!ensureLoaded()) {
            return false;
        }
        try {
            return nativeTrackRaw(
                    eventName == null ? "" : eventName,
                    source == null ? "" : source,
                    properties == null ? "{}" : properties,
                    Math.max(priority, 1)
            );
        } catch (Throwable t) {
            available = false;
            return false;
        }
    }

    /**
     * Unlike the flush and delivery methods, a null request is sent as "{}" rather than an empty
     * string. A null native reply becomes an empty string.
     */
    public static String projectFields(String request) {
        if (!ensureLoaded()) {
            return "";
        }
        try {
            String response = nativeProjectFields(request == null ? "{}" : request);
            return response != null ? response : "";
        } catch (Throwable t) {
            available = false;
            return "";
        }
    }

    /**
     * An empty result can mean a disabled bridge, a failed native call, or a null or empty native
     * reply, so callers cannot tell these apart by the value alone.
     */
    public static String beginFlush(String request) {
        if (!ensureLoaded()) {
            return "";
        }
        try {
            String response = nativeBeginFlush(request == null ? "" : request);
            return response != null ? response : "";
        } catch (Throwable t) {
            available = false;
            return "";
        }
    }

    public static String beginFlushIfNeeded(String request) {
        if (!ensureLoaded()) {
            return "";
        }
        try {
            String response = nativeBeginFlushIfNeeded(request == null ? "" : request);
            return response != null ? response : "";
        } catch (Throwable t) {
            available = false;
            return "";
        }
    }

    public static String finishDelivery(String attemptId, int outcome, int errorType, String message) {
        if (!ensureLoaded()) {
            return "";
        }
        try {
            String response = nativeFinishDelivery(
                    attemptId == null ? "" : attemptId,
                    outcome,
                    errorType,
                    message == null ? "" : message
            );
            return response != null ? response : "";
        } catch (Throwable t) {
            available = false;
            return "";
        }
    }

    public static String deliveryPolicy(String request) {
        if (!ensureLoaded()) {
            return "";
        }
        try {
            String response = nativeDeliveryPolicy(request == null ? "" : request);
            return response != null ? response : "";
        } catch (Throwable t) {
            available = false;
            return "";
        }
    }

    /**
     * Every fallback path returns "[]" rather than an empty string, and a null native reply is
     * mapped the same way.
     */
    public static String snapshot(String snapshotJson) {
        if (!ensureLoaded()) {
            return "[]";
        }
        try {
            String response = nativeSnapshot(snapshotJson == null ? "" : snapshotJson);
            return response != null ? response : "[]";
        } catch (Throwable t) {
            available = false;
            return "[]";
        }
    }

    public static boolean restore(String snapshotJson, String eventsJson) {
        if (!ensureLoaded()) {
            return false;
        }
        try {
            return nativeRestore(
                    snapshotJson == null ? "" : snapshotJson,
                    eventsJson == null ? "" : eventsJson
            );
        } catch (Throwable t) {
            available = false;
            return false;
        }
    }

    /**
     * Double-checked lazy load: the unsynchronized reads of the two volatile flags return quickly
     * once the load has succeeded or failed. The synchronized block checks them again, so
     * concurrent first callers run NativeLibraryLoader.load only once. Example: two threads call
     * track together; one sets loadAttempted and loads, while the other waits on the lock, then
     * sees available true and proceeds.
     */
    private static boolean ensureLoaded() {
        if (available) {
            return true;
        }
        if (loadAttempted) {
            return false;
        }

        synchronized (RustTelemetryBridge.class) {
            if (available) {
                return true;
            }
            if (loadAttempted) {
                return false;
            }
            loadAttempted = true;
            try {
                NativeLibraryLoader.load();
                available = true;
            } catch (Throwable t) {
                available = false;
            }
            return available;
        }
    }

    /**
     * These entry points are bound by the loaded library. Calling one before a successful load
     * throws UnsatisfiedLinkError, which is why every public method goes through ensureLoaded
     * first.
     */
    private static native boolean nativeConfigure(String configJson);

    private static native boolean nativeTrack(String eventName, String source, String properties, int priority);

    private static native boolean nativeTrackFact(String eventName, int factKind, String properties, int priority);

    private static native boolean nativeTrackRaw(String eventName, String source, String properties, int priority);

    private static native String nativeProjectFields(String requestJson);

    private static native String nativeBeginFlush(String requestJson);

    private static native String nativeBeginFlushIfNeeded(String requestJson);

    private static native String nativeFinishDelivery(String attemptId, int outcome, int errorType, String message);

    private static native String nativeDeliveryPolicy(String requestJson);

    private static native String nativeSnapshot(String snapshotJson);

    private static native boolean nativeRestore(String snapshotJson, String eventsJson);
}
