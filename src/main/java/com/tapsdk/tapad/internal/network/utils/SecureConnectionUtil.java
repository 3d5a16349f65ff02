/*
 * Opens URL connections and gives each HTTPS one a hostname verifier that defers to the platform
 * default.
 */
package com.tapsdk.tapad.internal.network.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * 出站 HTTPS 连接封装：对 HttpsURLConnection 显式设置基于系统默认实现的主机名校验器。
 */
public final class SecureConnectionUtil {

    private SecureConnectionUtil() {}

    /**
     * 强制对当前连接进行主机名校验。对 HttpsURLConnection 直接生效；对非
     * Https 子类不做任何处理。
     */
    public static void enforceHostnameVerification(HttpURLConnection conn) {
        if (conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setHostnameVerifier(StrictHostnameVerifier.INSTANCE);
        }
    }

    /**
     * 便利方法：open + 强制主机名校验，返回的连接未设置 connectTimeout / readTimeout
     * / setUseCaches、setRequestMethod 等调用方自填字段。
     */
    public static HttpURLConnection openConnection(URL url) throws IOException {
        // The cast throws ClassCastException for a URL whose connection is not an
        // HttpURLConnection, such as a file URL.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        enforceHostnameVerification(conn);
        return conn;
    }

    public static final class StrictHostnameVerifier implements HostnameVerifier {
        static final StrictHostnameVerifier INSTANCE = new StrictHostnameVerifier();

        private StrictHostnameVerifier() {}

        /**
         * Looks the default verifier up on each call, so a default later replaced through
         * HttpsURLConnection.setDefaultHostnameVerifier is the one used.
         */
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // 委托给系统默认的主机名校验器
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }
}
