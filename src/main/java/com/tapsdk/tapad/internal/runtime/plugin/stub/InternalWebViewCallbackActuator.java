/*
 * Carries out the open_internal_webview surface callback. It parses the JSON payload and fills in
 * the caller's instance and surface ids. It then shows a WebViewDialogFragment on the host
 * activity when that activity is usable, and otherwise starts a browsable ACTION_VIEW intent. The
 * outcome, with the channel that opened the page, is reported back to the runtime whenever the
 * payload carries a positive sessionId.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol;
import com.tapsdk.tapad.internal.runtime.plugin.WebViewDialogFragment;

import org.json.JSONObject;

final class InternalWebViewCallbackActuator {

    static final String CALLBACK_NAME = "open_internal_webview";

    private static final String FRAGMENT_TAG_PREFIX = "dirichlet_internal_webview_";
    private static final String TAG = "InternalWebViewActuator";

    private InternalWebViewCallbackActuator() {
    }

    public static boolean handles(String event) {
        return CALLBACK_NAME.equals(event);
    }

    /**
     * Parse failures report failure with the caller's ids and return false. Returns true when the
     * dialog was shown or already present, or when the external intent started.
     */
    public static boolean open(Context context, String payload, AdType adType, int instanceId, int surfaceId) {
        String url = "";
        int sessionId = -1;
        int channel = -1;
        boolean opened = false;
        JSONObject bridge;
        try {
            bridge = new JSONObject(payload != null ? payload : "{}");
            url = bridge.optString("url", "");
            sessionId = bridge.optInt("sessionId", -1);
            // Caller-owned ids win: ownedId(9, 4) is 4, and the payload's 9 is used only when the
            // caller passes a non-positive id.
            instanceId = ownedId(bridge.optInt("instanceId", -1), instanceId);
            surfaceId = ownedId(bridge.optInt("surfaceId", -1), surfaceId);
            // Written back so the dialog built from bridge carries the resolved ids.
            if (instanceId > 0) {
                bridge.put("instanceId", instanceId);
            }
            if (surfaceId > 0) {
                bridge.put("surfaceId", surfaceId);
            }
        } catch (Throwable throwable) {
            dispatchOpenResult(instanceId, surfaceId, sessionId, false, channel);
            return false;
        }

        try {
            Activity activity = findActivity(context);
            if (!TextUtils.isEmpty(url) && isUsable(activity)) {
                DialogFragment dialog = BaseAdActivity.buildInternalWebViewDialog(
                        bridge,
                        adType,
                        instanceId,
                        surfaceId
                );
                if (dialog != null) {
                    // The tag is unique per surface and session, e.g.
                    // dirichlet_internal_webview_12_5. An existing WebViewDialogFragment under it
                    // is left in place instead of stacking a second dialog, and the call still
                    // counts as opened.
                    String tag = fragmentTag(surfaceId, sessionId);
                    if (!(activity.getFragmentManager().findFragmentByTag(tag) instanceof WebViewDialogFragment)) {
                        dialog.show(activity.getFragmentManager(), tag);
                    }
                    opened = true;
                    // 2: opened in the internal WebView dialog
                    channel = DirichletProtocol.InteractionOpenMode.MODAL;
                }
            }
        } catch (Throwable ignored) {
        }

        boolean fallbackOpened = false;
        // An empty url or an unusable activity lands here, and openExternal then fails for an
        // empty url, giving a failure result.
        if (!opened) {
            fallbackOpened = openExternal(context, url);
            if (fallbackOpened) {
                // 1: opened in an external browser
                channel = DirichletProtocol.InteractionOpenMode.EXTERNAL;
            }
        }
        boolean success = opened || fallbackOpened;
        dispatchOpenResult(instanceId, surfaceId, sessionId, success, channel);
        return success;
    }

    /**
     * Results go nowhere without a positive sessionId. actualAction is the opening channel on
     * success and -1 on failure, and the surface-scoped trigger is used only when both ids are
     * positive.
     */
    private static void dispatchOpenResult(int instanceId, int surfaceId, int sessionId, boolean opened, int channel) {
        if (sessionId <= 0) {
            return;
        }
        int resultCode = opened
                ? DirichletProtocol.InteractionEvent.OPENED
                : DirichletProtocol.InteractionEvent.FAILED;
        int actualAction = opened ? channel : -1;
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (instanceId > 0 && surfaceId > 0) {
            runtime.triggerInteractionEvent(instanceId, surfaceId, resultCode, sessionId, actualAction);
        } else {
            runtime.triggerInteractionEvent(resultCode, sessionId, actualAction);
        }
    }

    private static int ownedId(int remoteValue, int ownedValue) {
        return ownedValue > 0 ? ownedValue : remoteValue;
    }

    private static boolean openExternal(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            // Clearing component and selector leaves resolution to ACTION_VIEW with
            // CATEGORY_BROWSABLE. NEW_TASK is required when starting from a non-Activity context.
            // Any exception, such as no matching activity, returns false.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Activity findActivity(Context context) {
        Context cursor = context;
        // Unwraps ContextWrapper layers until an Activity appears; the self-reference check stops
        // a wrapper whose base is itself from looping forever.
        while (cursor instanceof ContextWrapper) {
            if (cursor instanceof Activity) {
                return (Activity) cursor;
            }
            Context base = ((ContextWrapper) cursor).getBaseContext();
            if (base == cursor) {
                break;
            }
            cursor = base;
        }
        return cursor instanceof Activity ? (Activity) cursor : null;
    }

    private static boolean isUsable(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static String fragmentTag(int surfaceId, int sessionId) {
        return FRAGMENT_TAG_PREFIX + surfaceId + "_" + sessionId;
    }
}
