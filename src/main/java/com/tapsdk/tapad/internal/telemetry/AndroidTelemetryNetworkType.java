/*
 * Keeps one process-wide cached network type that telemetry code reads cheaply through current().
 * start reads the type once through NetworkUtils, then registers a default-network callback. Each
 * availability, loss or capability change then triggers a fresh read, and the callback never
 * inspects its own arguments. Before start runs, current() returns 0.
 */
package com.tapsdk.tapad.internal.telemetry;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.tapsdk.tapad.internal.utils.NetworkUtils;

final class AndroidTelemetryNetworkType {
    private static final AndroidTelemetryNetworkType INSTANCE =
            new AndroidTelemetryNetworkType();

    /**
     * Written by refresh from start and from connectivity callbacks, and read by current() from
     * any thread; volatile makes each new value visible without locking.
     */
    private volatile int currentType;
    private boolean started;

    private AndroidTelemetryNetworkType() {
    }

    public static AndroidTelemetryNetworkType getInstance() {
        return INSTANCE;
    }

    public int current() {
        return currentType;
    }

    public synchronized void start(Context context) {
        // started is checked and set under the instance lock, so only the first call with a
        // non-null context reads the type and registers the callback. It is set before the first
        // read, so a throw from that read still blocks later attempts.
        if (started || context == null) {
            return;
        }

        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        started = true;

        // 立刻建立初值，之后依赖系统回调刷新。
        refresh(appContext);

        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return;
            }

            // 回调只传递“网络状态已变化”的事实，具体类型仍交给 NetworkUtils 判定。
            Context monitorContext = appContext;
            // The anonymous class captures monitorContext because appContext is reassigned above
            // and therefore cannot be captured itself.
            ConnectivityManager.NetworkCallback networkCallback =
                    new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            refresh(monitorContext);
                        }

                        @Override
                        public void onLost(Network network) {
                            refresh(monitorContext);
                        }

                        @Override
                        public void onCapabilitiesChanged(
                                Network network,
                                NetworkCapabilities networkCapabilities) {
                            refresh(monitorContext);
                        }
                    };

            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } catch (Throwable ignored) {
            // 注册失败时只保留已读取的初值。
        }
    }

    private void refresh(Context context) {
        currentType = NetworkUtils.getNetworkType(context);
    }
}
