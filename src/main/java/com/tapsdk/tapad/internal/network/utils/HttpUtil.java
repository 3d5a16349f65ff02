/*
 * Builds request header maps from server-supplied dynamic header descriptions and upgrades plain
 * http URLs to https.
 */
package com.tapsdk.tapad.internal.network.utils;

import com.tapsdk.tapad.model.entities.DynamicHeader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class HttpUtil {

    /**
     * Mode 0 joins all non-empty values with semicolons, mode 1 picks one value at random, and any
     * other mode yields no entry. Entries with an empty name or value are dropped, and a later
     * header with the same name replaces an earlier one.
     */
    public static Map<String, String> convertDynamicHeaderListToHeaderMap(List<DynamicHeader> dynamicHeaderList) {
        Map<String, String> headerMap = new HashMap<>();
        if (dynamicHeaderList == null) {
            //没有动态头部，直接返回空 map
            return headerMap;
        }
        for (int i = 0; i < dynamicHeaderList.size(); i++) {
            DynamicHeader dynamicHeader = dynamicHeaderList.get(i);
            int modeInt = dynamicHeader.mode;

            String key = "";
            String val = "";
            if (modeInt == 0) {
                key = dynamicHeader.name;
                val = getStringBuilder(dynamicHeader).toString();
            } else if (modeInt == 1) {
                // Sentinel index: when the list is null or empty it stays Integer.MAX_VALUE, so
                // the size check below fails, the value stays empty and the header is dropped.
                int index = Integer.MAX_VALUE;
                if (dynamicHeader.valueList != null && !dynamicHeader.valueList.isEmpty()) {
                    Random random = new Random();
                    index = random.nextInt(dynamicHeader.valueList.size());
                }
                key = dynamicHeader.name;
                if (dynamicHeader.valueList != null && dynamicHeader.valueList.size() > index &&
                        dynamicHeader.valueList.get(index) != null && !dynamicHeader.valueList.get(index).isEmpty()) {
                    val = dynamicHeader.valueList.get(index);
                }
            }
            if (key == null || key.isEmpty() || val == null || val.isEmpty()) {
                continue;
            }
            headerMap.put(key, val);
        }
        return headerMap;
    }

    public static String ensureHttps(String url) {
        if (url == null || url.isEmpty()) {
            return url;
        }
        // 将 http:// 统一升级到 https://
        if (url.startsWith("http://")) {
            return "https://" + url.substring("http://".length());
        }
        return url;
    }

    /**
     * Values [a, empty, null, b] give a;b: null and empty entries are skipped, and a separator is
     * added only between kept values.
     */
    private static StringBuilder getStringBuilder(DynamicHeader dynamicHeader) {
        StringBuilder sb = new StringBuilder();
        if (dynamicHeader.valueList != null) {
            for (int i = 0; i < dynamicHeader.valueList.size(); i++) {
                String val = dynamicHeader.valueList.get(i);
                if (val == null || val.isEmpty()) {
                    continue;
                }

                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(val);
            }
        }
        return sb;
    }
}
