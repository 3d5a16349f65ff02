package com.tapsdk.tapad.oaid;

import java.util.Map;

/**
 * Sends OAID error and unsupported reports.
 */
public interface OAIDErrorReporter {

    /**
     * @return true when the report was delivered
     */
    boolean sendLog(Map<String, String> errorLog);
}
