/*
 * Forwards OAID error logs to telemetry as OAID_LOG facts.
 */
package com.tapsdk.tapad.internal.oaid;

import com.tapsdk.tapad.internal.observability.AdnTelemetryHost;
import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol;
import com.tapsdk.tapad.oaid.OAIDErrorReporter;

import java.util.HashMap;
import java.util.Map;

/**
 * 将 OAID 异常日志上报到遥测
 */
public class OAIDErrorReporterImpl implements OAIDErrorReporter {

    @Override
    public boolean sendLog(Map<String, String> errorLog) {
        // Sends a copy of the map, so later changes by the caller do not alter the report; a null
        // map throws, otherwise the result is always true.
        AdnTelemetryHost.reportFact(
                DirichletProtocol.AndroidTelemetryFact.OAID_LOG,
                new HashMap<>(errorLog)
        );
        return true;
    }
}
