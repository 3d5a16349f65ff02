/*
 * Serializes an ad request into the JSON payload for a load call, sending null string fields as
 * empty strings and stamping the current wall time. A null request fails with NullPointerException
 * at the first field read.
 */
package com.tapsdk.tapad.internal;

import com.tapsdk.tapad.AdRequest;

import org.json.JSONException;
import org.json.JSONObject;

final class WasmAdnLoadRequest {
    private WasmAdnLoadRequest() {
    }

    public static JSONObject create(AdRequest request) throws JSONException {
        return new JSONObject()
                .put("space_id", request.spaceId)
                .put("user_id", safe(request.userId))
                .put("reward_extras", safe(request.extra1))
                .put("reward_name", safe(request.rewardName))
                .put("reward_amount", request.rewardAmount)
                .put("query", safe(request.query))
                .put("mina_id", request.minaId)
                .put("wall_time_ms", System.currentTimeMillis())
                .put("from_change_ad", request.fromChangeAd)
                .put("change_ad_times", request.changeAdTimes)
                .put("request_id", safe(request.requestId));
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
