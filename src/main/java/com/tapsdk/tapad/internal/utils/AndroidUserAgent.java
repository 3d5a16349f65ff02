package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebSettings;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 获取 Android WebView 默认 UA
 */
public final class AndroidUserAgent {

    private AndroidUserAgent() {}

    /**
     * 匹配标准格式的UA如下：
     * Chrome:
     *  Mozilla/5.0 (Linux; Android 14; Pixel 6 Build/AP1A.240524.004) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.6261.64 Mobile Safari/537.36
     *
     * Safari:
     *  Mozilla/5.0 (Linux; U; Android 10; zh-cn; MI 8 SE Build/QKQ1.190828.002) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/50.0.2661.86 Safari/537.36
     *
     * Edge:
     *  Mozilla/5.0 (Linux; Android 14; Pixel 6 Build/AP1A.240524.004) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.6367.118 Mobile Safari/537.36 EdgA/124.0.2478.121
     */
    private static final Pattern STANDARD_PATTERN = Pattern.compile(
            "^Mozilla/([0-9.]+) \\(([^;]+; )+[^)]+\\) AppleWebKit/([0-9.]+) \\(KHTML, like Gecko\\) (Version/([0-9.]+) )?(Chrome|Safari|Firefox|Edge)/([0-9.]+)( Mobile Safari/([0-9.]+))?");

    /** 全局静态引用，使用弱引用 */
    private static volatile WeakReference<Context> contextRef = new WeakReference<>(null);
    private static volatile String browserUserAgent = "";

    /** 传入 Context，自动捕获 UA 并持有弱引用 */
    public static void initialize(Context context) {
        // Only the application context is kept, and weakly, so this static reference never keeps a
        // component alive.
        contextRef = new WeakReference<>(context == null ? null : context.getApplicationContext());
        capture();
    }

    public static String browserUserAgent() {
        return browserUserAgent;
    }

    /** 采集 UA 并缓存 */
    private static synchronized void capture() {
        // Once a non-empty UA is cached, later initialize calls do not capture again, even with a
        // new context.
        if (!TextUtils.isEmpty(browserUserAgent)) return;

        String ua = "";
        try {
            Context ctx = contextRef.get();
            if (ctx != null) {
                ua = WebSettings.getDefaultUserAgent(ctx);
            }
        } catch (Throwable ignored) {}

        if (TextUtils.isEmpty(ua)) {
            // The system property may also be null; standardize turns null into "".
            ua = System.getProperty("http.agent");
        }

        browserUserAgent = standardize(ua);
    }

    private static String standardize(String ua) {
        if (ua == null) return "";
        Matcher m = STANDARD_PATTERN.matcher(ua);
        // find() with the leading ^ matches only from the start. group() keeps just the matched
        // prefix. For the Edge sample, the trailing " EdgA/124.0.2478.121" is dropped. A UA that
        // does not match is returned unchanged.
        return m.find() ? m.group() : ua;
    }
}
