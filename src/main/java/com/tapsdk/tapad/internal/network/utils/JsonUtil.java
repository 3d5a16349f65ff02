/*
 * Turns an org.json tree into plain Java maps and lists: toMap walks an object's keys, convert
 * picks a conversion by the value's type, and toList walks arrays, with the two recursing into
 * each other through convert.
 */
package com.tapsdk.tapad.internal.network.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JsonUtil {

    /**
     * Converts recursively: nested objects become maps, arrays become lists and JSONObject.NULL
     * becomes null.
     */
    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A HashMap keeps no key order, so the map's iteration order need not match the JSON
            // text.
            map.put(key, convert(json.get(key)));
        }
        return map;
    }

    private static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(convert(array.get(i)));
        }
        return list;
    }

    private static Object convert(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // Strings, numbers and booleans pass through as the same objects; only the NULL sentinel
        // is replaced.
        return value == JSONObject.NULL ? null : value;
    }
}
