/*
 * Turns an internal error code and a throwable into a telemetry report. The code and description
 * go into a map, the caller's properties are added on top, and the result goes to reportThrowable
 * as an internal-error fact.
 */
package com.tapsdk.tapad.internal.observability;

import com.tapsdk.tapad.internal.InterErrCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class InterErrorUtils {
    public static void trackInternalError(InterErrCode interErrCode, Throwable throwable, Map<String, Object> eventProperties) {
        Map<String, Object> map = new HashMap<>();
        map.put("adn_inter_error_code", interErrCode.getCode());
        map.put("adn_inter_error_desc", interErrCode.getDesc());
        // eventProperties must be non-null, because putAll rejects null; its keys override the
        // code and description.
        map.putAll(eventProperties);
        AdnTelemetryHost.reportThrowable("adn_internal_error", throwable, map);
    }

    public static void trackInternalError(InterErrCode interErrCode, Throwable throwable) {
        trackInternalError(interErrCode, throwable, Collections.emptyMap());
    }
}
