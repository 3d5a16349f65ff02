/*
 * Process-wide entry point: a lazily created singleton reached through get, plus a static
 * initializeHost that prepares device identifiers and then starts the ad runtime from a
 * TapAdConfig. createAdNative returns a new TapAdNativeImpl on every call. Permission requests
 * cover phone state and fine location, and can be remembered in the "tap_cache" preference store
 * so they are asked only once. User actions are forwarded to a reporter along with the caller's
 * callback.
 */
package com.tapsdk.tapad;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.tapsdk.tapad.internal.AdnRuntimeBootstrap;
import com.tapsdk.tapad.internal.WasmUserActionReporter;
import com.tapsdk.tapad.internal.oaid.OaidHelper;
import com.tapsdk.tapad.internal.storage.SafeSP;
import com.tapsdk.tapad.internal.utils.ActivityUtil;
import com.tapsdk.tapad.internal.utils.GUIDHelper;
import com.tapsdk.tapad.internal.utils.PermissionUtil;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings("unused")
public final class TapAdManager {

    /**
     * Holder idiom: HOLDER is created when this class is first initialized, which happens on the
     * first get call. Class loading guarantees a single instance across threads.
     */
    public static final class TapAdManagerHolder {
        private static final TapAdManager HOLDER = new TapAdManager();

        private TapAdManagerHolder() {
        }
    }

    private TapAdManager() {
    }

    public static TapAdManager get() {
        return TapAdManagerHolder.HOLDER;
    }

    /**
     * Static, and returns silently on a null config. Steps run in order: GUID setup, optional
     * custom OAID cache, OAID prefetch, then runtime start, so the custom OAID is cached before
     * prefetch and runtime start run.
     */
    public static void initializeHost(Context context, TapAdConfig config) {
        if (config == null) {
            return;
        }
        GUIDHelper.INSTANCE.init(context);
        // 设置自定义 OAID（如有）
        if (config.mCustomController != null) {
            // Calling equals on the constant tolerates a null channel. Example: channel "topon"
            // caches the value of getDevOaid, while "dirichlet" skips it.
            if (!TapAdConfig.AggregationChannel.DIRICHLET.equals(config.aggregationChannel)) {
                String customOaid = config.mCustomController.getDevOaid();
                OaidHelper.getInstance().cacheCustomOaid(customOaid);
            }
        }
        OaidHelper.getInstance().prefetchAllOaids(context);
        AdnRuntimeBootstrap.getInstance().start(context, config);
    }

    public TapAdNative createAdNative(Context context) {
        return new TapAdNativeImpl(context);
    }

    /**
     * 申请权限
     */
    public void requestPermissionIfNecessary(Context context) {
        requestDeniedPermissions(context);
    }

    /**
     * Returns true when nothing was denied or when a request was issued, not when the user grants
     * it. Returns false when the request could not be issued.
     */
    private boolean requestDeniedPermissions(Context context) {
        final ArrayList<String> permissionDeniedList = new ArrayList<>();
        for (final String permission : Arrays.asList(
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION)
        ) {
            if (!PermissionUtil.checkPermission(context, permission)) {
                permissionDeniedList.add(permission);
            }
        }
        if (permissionDeniedList.size() > 0) {
            // Any failure while requesting is caught here and never reaches the caller. Without an
            // activity nothing can be asked, which counts as a failure.
            try {
                Activity activity = ActivityUtil.getActivity(context);
                if (activity == null) {
                    return false;
                }
                PermissionUtil.requestPermissions(activity, permissionDeniedList);
            } catch (Throwable throwable) {
                return false;
            }
        }
        return true;
    }

    /**
     * 申请权限
     */
    public void requestPermissionIfNecessary(Context context, boolean requestedOnce) {
        if (!requestedOnce) {
            requestPermissionIfNecessary(context);
            return;
        }
        // With requestedOnce set, the "permission_requested" flag in the "tap_cache" store gates
        // the prompt. If the store is unavailable, the method falls back to requesting on every
        // call.
        final SafeSP sp = SafeSP.getSP("tap_cache");
        if (sp == null) {
            requestPermissionIfNecessary(context);
            return;
        }
        final Object state = sp.getAll().get("permission_requested");
        // The stored value may not be a Boolean. A String "true" counts as requested and is
        // rewritten as a Boolean below, while a missing key gives String.valueOf(null) = "null",
        // which parses to false.
        final boolean requested = state instanceof Boolean ? (boolean) state : Boolean.parseBoolean(String.valueOf(state));
        if (requested) {
            if (!(state instanceof Boolean)) {
                sp.putBoolean("permission_requested", true);
            }
            return;
        }
        // The flag is set only on success, so a failure such as no resolvable activity leaves it
        // unset and the next call tries again. A call where every permission was already granted
        // also sets it.
        if (requestDeniedPermissions(context)) {
            sp.putBoolean("permission_requested", true);
        }
    }

    /**
     * 用户行为上报接口
     *
     * @param userActionSet 行为数据
     * @param callback      上报结果返回
     */
    public void uploadUserAction(UserAction[] userActionSet, Callback callback) {
        // Passes the array and callback through unchanged; neither is checked here.
        WasmUserActionReporter.submit(userActionSet, callback);
    }

}
