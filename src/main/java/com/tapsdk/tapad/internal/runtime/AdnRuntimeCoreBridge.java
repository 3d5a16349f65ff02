/*
 * Forwards JSON requests to the "core" module of the DirichletRuntime singleton and turns its byte
 * output back into JSON wrapped in a Result. The three project methods and acknowledgeEvent all go
 * through execute, which sends the request as UTF-8 with an operation code through
 * callCoreStateSync. execute accepts only non-empty output of at most 256 KiB whose schema_version
 * is 1. reportLoadLoss takes a separate fire-and-forget path: it converts a parameter map to JSON
 * and calls a void export, and it drops payloads over 256 KiB. No failure leaves any of these
 * public methods as an exception.
 */
package com.tapsdk.tapad.internal.runtime;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdnRuntimeCoreBridge {
    private static final int OP_PROJECT_TELEMETRY = 8;
    private static final int OP_PROJECT_LIFECYCLE = 11;
    private static final int OP_PLATFORM_LIFECYCLE = 16;
    /**
     * Compared against the raw output byte count: 262144 bytes is accepted, 262145 is rejected.
     */
    private static final int MAX_OUTPUT_BYTES = 256 * 1024;
    private static final int MAX_LOAD_LOSS_BYTES = 256 * 1024;
    private static final int ERR_INVALID_OUTPUT = -9717;
    private static final int ERR_RUNTIME_UNAVAILABLE = -9712;

    private AdnRuntimeCoreBridge() {
    }

    public static Result projectTelemetry(JSONObject request) {
        return execute(OP_PROJECT_TELEMETRY, request);
    }

    public static Result projectLifecycle(JSONObject request) {
        return execute(OP_PROJECT_LIFECYCLE, request);
    }

    public static Result projectPlatformLifecycle(JSONObject request) {
        return execute(OP_PLATFORM_LIFECYCLE, request);
    }

    /**
     * A null map sends nothing, while a null errorMessage becomes "". The size limit applies to
     * the whole serialized request, not only to the params.
     */
    public static void reportLoadLoss(String errorMessage, Map<String, Object> params) {
        if (params == null) {
            return;
        }
        try {
            JSONObject safeParams = sanitizeLoadLossParams(params);
            JSONObject request = new JSONObject()
                    .put("error_message", errorMessage == null ? "" : errorMessage)
                    .put("params", safeParams);
            String payload = request.toString();
            // Measured in UTF-8 bytes, not characters: 100,000 characters that each encode to 3
            // bytes make 300,000 bytes, so the payload is dropped.
            if (payload.getBytes(StandardCharsets.UTF_8).length > MAX_LOAD_LOSS_BYTES) {
                return;
            }
            DirichletRuntime runtime = DirichletRuntime.getInstance();
            WasmModule module = runtime.getModule("core");
            // When the core module is absent or unloaded, the notification is dropped without any
            // signal to the caller.
            if (module != null && !module.isUnloaded()) {
                module.callVoid("ad_send_load_loss_notification", payload);
            }
        } catch (Throwable ignored) {
            // Failures are silently ignored.
        }
    }

    /**
     * A runtime status is returned only when the call itself failed or its output is empty or too
     * large. Every other problem, from a null request to unparsable JSON to a thrown error, maps
     * to ERR_INVALID_OUTPUT.
     */
    private static Result execute(int operation, JSONObject request) {
        if (request == null) {
            return Result.failure(ERR_INVALID_OUTPUT);
        }
        try {
            DirichletRuntime runtime = DirichletRuntime.getInstance();
            WasmModule module = runtime.getModule("core");
            if (module == null || module.isUnloaded()) {
                return Result.failure(ERR_RUNTIME_UNAVAILABLE);
            }
            byte[] input = request.toString().getBytes(StandardCharsets.UTF_8);
            WasmModule.CoreStateResult result = module.callCoreStateSync(operation, input);
            // The runtime's own status is passed through here even if it is positive. Because the
            // output is null, Result.isSuccess still reports false.
            if (!result.isSuccess() || result.output.length == 0 || result.output.length > MAX_OUTPUT_BYTES) {
                return Result.failure(result.status);
            }
            JSONObject output = new JSONObject(new String(result.output, StandardCharsets.UTF_8));
            // A missing schema_version reads as 0, so output without the field is rejected just
            // like any other version.
            if (output.optInt("schema_version", 0) != 1) {
                return Result.failure(ERR_INVALID_OUTPUT);
            }
            return new Result(result.status, output);
        } catch (Throwable ignored) {
            return Result.failure(ERR_INVALID_OUTPUT);
        }
    }

    public static void acknowledgeEvent(String eventId, boolean accepted) {
        if (eventId == null || eventId.isEmpty()) {
            return;
        }
        try {
            JSONObject request = new JSONObject()
                    .put("event_id", eventId)
                    .put("accepted", accepted);
            // Goes through the same path as the project methods with operation code 10. The
            // returned Result is discarded.
            execute(10, request);
        } catch (Throwable ignored) {
            // Acknowledgement failures are ignored.
        }
    }

    /**
     * Keys that are null or empty are skipped. A null value keeps its key as JSON null, and other
     * objects are stored as String.valueOf, so a List of 1 and 2 becomes "[1, 2]". A non-finite
     * Double makes org.json throw JSONException, and reportLoadLoss then sends nothing.
     */
    private static JSONObject sanitizeLoadLossParams(Map<String, Object> params) throws JSONException {
        JSONObject sanitized = new JSONObject();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.isEmpty()) {
                continue;
            }
            Object value = entry.getValue();
            if (value == null) {
                sanitized.put(key, JSONObject.NULL);
            } else if (value instanceof String
                    || value instanceof Number
                    || value instanceof Boolean) {
                sanitized.put(key, value);
            } else {
                // Other values are passed as their string form.
                sanitized.put(key, String.valueOf(value));
            }
        }
        return sanitized;
    }

    /**
     * Pairs the runtime status with the parsed output. Results built by failure always carry a
     * null output.
     */
    public static final class Result {
        public final int status;
        public final JSONObject output;

        private Result(int status, JSONObject output) {
            this.status = status;
            this.output = output;
        }

        public boolean isSuccess() {
            // Both conditions are needed: status 0 with an output, or status 5 with a null output,
            // is not a success.
            return status > 0 && output != null;
        }

        private static Result failure(int status) {
            return new Result(status, null);
        }
    }
}
