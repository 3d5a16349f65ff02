/*
 * Classifies the device's current connection as an integer code. It returns 0 when
 * ACCESS_NETWORK_STATE is not granted, when no usable network exists, or when a check throws. It
 * returns 2 for Wi-Fi and 3 to 7 for cellular generations. getNetworkType checks the permission,
 * then asks ConnectivityManager about the active network's capabilities, and only for non-Wi-Fi
 * connections falls through to mobileNetworkType. That method reads the radio type from
 * TelephonyManager, with a NetworkInfo fallback before API 30. The allowCellularTelephonyQuery
 * flag gates every telephony and NetworkInfo lookup, so passing false yields 3 for any connection
 * not already classified as 0 or 2.
 */
package com.tapsdk.tapad.internal.utils;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.tapsdk.tapad.internal.InterErrCode;
import com.tapsdk.tapad.internal.observability.InterErrorUtils;
import com.tapsdk.tapad.internal.telephony.TelephonyAccessUtils;

public class NetworkUtils {
    /**
     * Same classification with telephony queries allowed.
     */
    public static int getNetworkType(Context context) {
        return getNetworkType(context, true);
    }

    /**
     * A network counts as usable if it runs over any listed transport, including the one checked
     * by number, or if the system has marked it validated. A null capabilities object counts as
     * unusable.
     */
    private static boolean isNetworkValid(NetworkCapabilities networkCapabilities) {
        if (networkCapabilities != null) {
            // transport 7 is the hidden test transport
            return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                    networkCapabilities.hasTransport(7) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        return false;
    }

    private static int mobileNetworkType(Context context, TelephonyManager telephonyManager,
                                          ConnectivityManager connectivityManager,
                                          boolean allowCellularTelephonyQuery) {
        // 0 equals TelephonyManager.NETWORK_TYPE_UNKNOWN, so it stands both for "not queried" and
        // for "queried but unknown".
        int subtype = 0;
        if (allowCellularTelephonyQuery && TelephonyAccessUtils.canQueryMobileNetwork(context, telephonyManager)) {
            // The reporter forwards any error passed to it to internal error tracking under
            // CLIENT_FAIL_GET_NETWORK_TYPE.
            TelephonyAccessUtils.ExceptionReporter reporter = error -> InterErrorUtils.trackInternalError(
                    InterErrCode.CLIENT_FAIL_GET_NETWORK_TYPE, error);
            // API 30 and later read the data network type; older releases use the legacy network
            // type call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                subtype = TelephonyAccessUtils.safeGetDataNetworkType(context, telephonyManager, reporter);
            } else {
                subtype = TelephonyAccessUtils.safeGetNetworkTypeLegacy(context, telephonyManager, reporter);
            }
        }
        if (subtype == 0) {
            // From API 30 an unknown type returns 3 at once, skipping the NetworkInfo fallback
            // below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return 3;
            }
            // Before API 30, and only when telephony queries are allowed, the active NetworkInfo
            // subtype is used. If there is none, the subtype stays 0 and maps to 3.
            if (allowCellularTelephonyQuery && connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    subtype = networkInfo.getSubtype();
                }
            }
        }
        // Maps TelephonyManager network types to 2G (4), 3G (5), 4G (6), 5G (7) or unknown (3)
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 4;

            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 5;

            // For example, a subtype of NETWORK_TYPE_LTE returns 6, while NETWORK_TYPE_HSPA
            // returns 5.
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case 19:
                return 6;

            case TelephonyManager.NETWORK_TYPE_NR:
                return 7;

            // Any subtype not listed, including 0, lands here.
            default:
                return 3;
        }
    }

    /**
     * Any Exception or OutOfMemoryError returns 0, so callers cannot tell a failure from having no
     * network.
     */
    public static int getNetworkType(Context context, boolean allowCellularTelephonyQuery) {
        try {
            // The permission check reports a telemetry fact each time it runs, so every call of
            // this method produces one.
            if (!PermissionUtil.checkPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
                return 0;
            }
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no ConnectivityManager, the availability and Wi-Fi checks are skipped and the
            // result comes from cellular classification alone.
            if (connectivityManager != null) {
                if (!isNetworkAvailable(connectivityManager)) {
                    return 0;
                }
                // Wi-Fi takes precedence: an active network that reports both Wi-Fi and VPN
                // transports returns 2.
                if (isWiFiNetwork(connectivityManager)) {
                    return 2;
                }
            }
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return mobileNetworkType(context, telephonyManager, connectivityManager, allowCellularTelephonyQuery);
        } catch (OutOfMemoryError | Exception e) {
            return 0;
        }
    }

    /**
     * Only the active network is inspected. No active network, null capabilities, a
     * RuntimeException or an OutOfMemoryError all give false.
     */
    private static boolean isNetworkAvailable(ConnectivityManager connectivityManager) {
        if (connectivityManager != null) {
            try {
                Network network = connectivityManager.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                    if (networkCapabilities != null) {
                        return isNetworkValid(networkCapabilities);
                    }
                }
            } catch (OutOfMemoryError | RuntimeException ignored) {
            }
        }
        return false;
    }

    /**
     * Callers pass a non-null manager, since the null check lives in getNetworkType. Any failure
     * reads as not Wi-Fi, which sends the caller on to cellular classification.
     */
    private static boolean isWiFiNetwork(ConnectivityManager connectivityManager) {
        try {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(activeNetwork);
                if (caps != null) {
                    return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                }
            }
        } catch (OutOfMemoryError | RuntimeException ignored) {
        }
        return false;
    }
}
