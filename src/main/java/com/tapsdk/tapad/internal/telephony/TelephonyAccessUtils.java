/*
 * Decides whether the app may read mobile network details, and wraps the network-type queries
 * behind that check. Both query wrappers first call the private access check, which accepts either
 * a granted phone-state permission (checked for this process's pid and uid) or carrier privileges
 * reported by the TelephonyManager. When neither holds, or a query throws, they return
 * NETWORK_TYPE_UNKNOWN instead of propagating. Query exceptions go to an optional reporter, and
 * any failure inside the reporter is swallowed.
 */
package com.tapsdk.tapad.internal.telephony;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.telephony.TelephonyManager;

public final class TelephonyAccessUtils {

    private TelephonyAccessUtils() {
    }

    /**
     * Exposes the same check the wrappers run, so callers can test access before querying.
     */
    public static boolean canQueryMobileNetwork(Context context, TelephonyManager tm) {
        return hasNetworkInfoAccess(context, tm);
    }

    /**
     * Returns true when the caller holds a phone-state permission or has carrier privileges.
     */
    private static boolean hasNetworkInfoAccess(Context context, TelephonyManager tm) {
        if (context == null || tm == null) {
            return false;
        }

        if (hasPhoneStatePermission(context)) {
            return true;
        }

        try {
            // A SecurityException from the carrier check is mapped to false rather than
            // propagated.
            return tm.hasCarrierPrivileges();
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Checks the current process's pid and uid. A null permission name yields false without
     * calling the context.
     */
    private static boolean hasPermission(Context context, String permission) {
        return permission != null
                && context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPhoneStatePermission(Context context) {
        if (context == null) {
            return false;
        }
        if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return true;
        }
        // Each broader permission is consulted only on API levels where it exists: basic phone
        // state from 33, precise phone state from 31. For example, on API 32 only READ_PHONE_STATE
        // and READ_PRECISE_PHONE_STATE are checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && hasPermission(context, "android.permission.READ_BASIC_PHONE_STATE")) {
            return true;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && hasPermission(context, "android.permission.READ_PRECISE_PHONE_STATE");
    }

    /**
     * Safe wrapper: queries new data network type when permission allows.
     */
    public static int safeGetDataNetworkType(Context context, TelephonyManager tm, ExceptionReporter reporter) {
        if (!hasNetworkInfoAccess(context, tm)) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }

        try {
            return tm.getDataNetworkType();
        } catch (Exception e) {
            // Any exception, not only SecurityException, is reported and mapped to UNKNOWN.
            report(reporter, e);
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }

    /**
     * Safe wrapper: queries legacy network type when permission allows.
     */
    public static int safeGetNetworkTypeLegacy(Context context, TelephonyManager tm, ExceptionReporter reporter) {
        if (!hasNetworkInfoAccess(context, tm)) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }

        try {
            @SuppressWarnings("deprecation")
            int networkType = tm.getNetworkType();
            return networkType;
        } catch (Exception e) {
            report(reporter, e);
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }

    private static void report(ExceptionReporter reporter, Exception e) {
        if (reporter == null) {
            return;
        }
        // Throwable is caught so that a failing reporter cannot turn an already handled query
        // failure into a crash.
        try {
            reporter.onException(e);
        } catch (Throwable ignored) {
        }
    }

    @FunctionalInterface
    public interface ExceptionReporter {
        void onException(Exception e);
    }
}
