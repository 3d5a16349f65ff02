/*
 * Wraps Android permission checks and requests. checkPermission tests the calling process's own
 * pid and uid, and reports every result, granted or not, as a PERMISSION_REQUEST telemetry fact.
 */
package com.tapsdk.tapad.internal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.tapsdk.tapad.internal.runtime.CoreMediationTelemetryBridge;
import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol;
import com.tapsdk.tapad.internal.telephony.TelephonyAccessUtils;

import java.util.HashMap;
import java.util.List;

public class PermissionUtil {
    public static boolean checkPermission(Context context, String permission) {
        // A null context returns false before any telemetry is sent.
        if (context == null) return false;
        boolean hasPermission =
                context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        HashMap<String, Object> params = new HashMap<>();
        params.put("permission", permission);
        params.put("result", hasPermission);
        CoreMediationTelemetryBridge.reportFact(
                DirichletProtocol.MediationLifecycleFact.PERMISSION_REQUEST, params);
        return hasPermission;
    }

    public static boolean hasReadPhoneStatePermission(Context context) {
        if (context == null) {
            return false;
        }
        // Delegates to TelephonyAccessUtils after the null check made here.
        return TelephonyAccessUtils.hasPhoneStatePermission(context);
    }


    public static void requestPermissions(Activity activity, List<String> permissions) {
        if (activity != null) {
            // Results arrive in the activity's onRequestPermissionsResult with request code 10001.
            // A null activity is ignored, but a null list throws.
            activity.requestPermissions(permissions.toArray(new String[0]), 10001);
        }
    }

}
