/*
 * Turns an ad load payload into a flat map of extra info: every non-null entry of its
 * media_extra_info object is copied, then bid_price and bid_type are rewritten as exact whole
 * numbers. Each of those two first uses the value from media_extra_info, falls back to a top-level
 * payload field, and is removed when neither gives an exact whole number.
 */
package com.tapsdk.tapad.internal;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class WasmAdMediaExtraInfo {
    private static final String BID_PRICE = "bid_price";
    private static final String BID_TYPE = "bid_type";
    private static final String PRICE = "price";

    private WasmAdMediaExtraInfo() {
    }

    /**
     * Only Number values qualify; the decimal form must be whole and in range, so 3.0 gives 3,
     * while 3.5, 2147483648 or a numeric string such as "5" give null.
     */
    private static Integer exactInteger(Object value) {
        if (!(value instanceof Number)) return null;
        try {
            return new BigDecimal(value.toString()).intValueExact();
        } catch (ArithmeticException | NumberFormatException ignored) {
            return null;
        }
    }

    private static Long exactLong(Object value) {
        if (!(value instanceof Number)) return null;
        try {
            return new BigDecimal(value.toString()).longValueExact();
        } catch (ArithmeticException | NumberFormatException ignored) {
            return null;
        }
    }

    public static Map<String, Object> fromLoadPayload(JSONObject payload) {
        Map<String, Object> extra = new HashMap<>();
        if (payload == null) return extra;
        JSONObject mediaExtraInfo = payload.optJSONObject("media_extra_info");
        if (mediaExtraInfo != null) {
            Iterator<String> keys = mediaExtraInfo.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = mediaExtraInfo.opt(key);
                // Explicit JSON nulls are skipped so they never appear in the map as
                // JSONObject.NULL.
                if (value != null && value != JSONObject.NULL) extra.put(key, value);
            }
        }
        normalizeBidPrice(payload, extra);
        normalizeBidType(payload, extra);
        return extra;
    }

    private static void normalizeBidPrice(JSONObject payload, Map<String, Object> extra) {
        Long bidPrice = exactLong(extra.get(BID_PRICE));
        // The fallback reads the payload's "price" field: a bid_price of 12.5 is not whole, so a
        // top-level price of 12 becomes bid_price 12L.
        if (bidPrice == null) bidPrice = exactLong(payload.opt(PRICE));
        if (bidPrice == null) {
            extra.remove(BID_PRICE);
        } else {
            extra.put(BID_PRICE, bidPrice);
        }
    }

    private static void normalizeBidType(JSONObject payload, Map<String, Object> extra) {
        Integer bidType = exactInteger(extra.get(BID_TYPE));
        if (bidType == null) bidType = exactInteger(payload.opt(BID_TYPE));
        if (bidType == null) {
            extra.remove(BID_TYPE);
        } else {
            extra.put(BID_TYPE, bidType);
        }
    }
}
