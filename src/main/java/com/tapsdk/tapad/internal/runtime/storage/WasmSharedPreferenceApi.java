/*
 * Runs numbered storage commands against Android SharedPreferences, reading the namespace, key,
 * type and value from a JSON string. call parses the JSON and checks the namespace with
 * validatePrefsName. It then opens that preferences file and branches on cmd: getString copies a
 * value's UTF-8 bytes into the caller's buffer, and putValue picks the typed put for a write.
 * Writes use apply, so the call returns before they reach disk. Any exception thrown inside call,
 * including bad JSON or a number that does not parse, is turned into -1.
 */
package com.tapsdk.tapad.internal.runtime.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Wasm 存储胶水：命名空间 + key 的简单存取。
 * 存储后端：{@link android.content.SharedPreferences}，命名空间即对应的文件名。
 */
public final class WasmSharedPreferenceApi {

    private static final String TAG = "WasmSharedPreferenceApi";
    /**
     * Preferences file used when the JSON has no namespace or an empty one.
     */
    private static final String DEFAULT_PREFS = "dirichlet_storage";

    /**
     * Command codes for call's cmd argument; any other code returns -1.
     */
    private static final int CMD_CONTAINS = 0;
    private static final int CMD_GET_STRING = 1;
    private static final int CMD_SET_STRING = 2;
    private static final int CMD_REMOVE = 3;
    private static final int CMD_CLEAR_NAMESPACE = 4;

    private WasmSharedPreferenceApi() {
    }

    /**
     * @param cmdJson JSON: {namespace?,key?,type?,value?}
     * @return CMD_GET_STRING: 值字节长度，不存在为 -1；其余为 1/0/-1 语义
     */
    public static int call(Context context, int cmd, String cmdJson, byte[] resultBuffer) {
        if (context == null) return -1;
        try {
            // A null cmdJson acts as an empty object, so the namespace falls back to the default
            // and the key to empty.
            JSONObject command = new JSONObject(cmdJson == null ? "{}" : cmdJson);
            String namespace = command.optString("namespace", DEFAULT_PREFS);
            namespace = validatePrefsName(namespace);
            // Null means the name was rejected for length or for containing a path separator or
            // "..", and no file is opened.
            if (namespace == null) {
                return -1;
            }
            String key = command.optString("key", "");
            SharedPreferences prefs = context.getSharedPreferences(namespace, Context.MODE_PRIVATE);
            switch (cmd) {
                case CMD_CONTAINS:
                    // An empty or missing key reports 0 here, while the write commands report -1
                    // for it.
                    if (!TextUtils.isEmpty(key) && prefs.contains(key)) {
                        return 1;
                    }
                    return 0;
                case CMD_GET_STRING:
                    return getString(prefs, key, resultBuffer);
                case CMD_SET_STRING:
                    if (TextUtils.isEmpty(key)) return -1;
                    SharedPreferences.Editor editor = prefs.edit();
                    String type = command.optString("type", "string");
                    String val = command.optString("value", "");
                    // If putValue throws while parsing the value, apply is never reached, so
                    // nothing is written and the catch returns -1.
                    putValue(editor, key, type, val).apply();
                    return 1;
                case CMD_REMOVE:
                    if (TextUtils.isEmpty(key)) return -1;
                    prefs.edit().remove(key).apply();
                    return 1;
                case CMD_CLEAR_NAMESPACE:
                    // Only the keys in this namespace's file are removed.
                    prefs.edit().clear().apply();
                    return 1;
                default:
                    return -1;
            }
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Returns the full UTF-8 length even when out is shorter, so a result above out.length means
     * the copy was cut short. For example, a 6-byte value with a 4-byte buffer copies 4 bytes and
     * returns 6.
     */
    private static int getString(SharedPreferences prefs, String key, byte[] out) {
        if (TextUtils.isEmpty(key) || !prefs.contains(key)) {
            return -1;
        }
        // Reading through getAll instead of getString lets stored booleans, ints, longs and floats
        // come back as text without a ClassCastException. For example, a stored int 42 becomes
        // "42".
        Object v = prefs.getAll().get(key);
        String s;
        if (v instanceof String) {
            s = (String) v;
        } else if (v != null) {
            s = String.valueOf(v);
        } else {
            s = "";
        }
        if (s == null) s = "";
        byte[] data = s.getBytes(StandardCharsets.UTF_8);
        // A null or empty buffer only receives the length, which lets a caller size its buffer
        // first.
        if (out != null && out.length > 0) {
            int copy = Math.min(data.length, out.length);
            System.arraycopy(data, 0, out, 0, copy);
        }
        return data.length;
    }

    /**
     * Type names match exactly and case-sensitively, and any other name, including "string",
     * stores the value as text. Boolean parsing never throws and treats anything but "true" (in
     * any case) as false, while the int, long and float parsers throw NumberFormatException on bad
     * text.
     */
    private static SharedPreferences.Editor putValue(
            SharedPreferences.Editor editor, String key, String type, String value) {
        if ("boolean".equals(type) || "bool".equals(type)) {
            return editor.putBoolean(key, Boolean.parseBoolean(value));
        }
        if ("int".equals(type) || "integer".equals(type)) {
            return editor.putInt(key, Integer.parseInt(value));
        }
        if ("long".equals(type) || "i64".equals(type)) {
            return editor.putLong(key, Long.parseLong(value));
        }
        if ("float".equals(type) || "f32".equals(type)) {
            return editor.putFloat(key, Float.parseFloat(value));
        }
        return editor.putString(key, value);
    }

    private static String validatePrefsName(String name) {
        if (TextUtils.isEmpty(name)) return DEFAULT_PREFS;
        // Names over 160 characters or containing /, \ or .. are refused with null; an empty name
        // maps to the default.
        if (name.length() > 160 || name.contains("/") || name.contains("\\") || name.contains("..")) {
            return null;
        }
        return name;
    }
}
