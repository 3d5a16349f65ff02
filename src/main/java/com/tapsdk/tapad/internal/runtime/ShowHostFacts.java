package com.tapsdk.tapad.internal.runtime;

import android.app.Activity;
import android.view.View;

import com.tapsdk.tapad.internal.platform.AndroidLifecycleHost;
import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol;
import com.tapsdk.tapad.internal.utils.ActivityUtil;

/**
 * The host facts a present call hands the core (a DirichletProtocol.ShowHostFact bitmask), and
 * the test for the core's admission rejections.
 */
public final class ShowHostFacts {

    private ShowHostFacts() {
    }

    /**
     * Facts for an inline view: OWNER_ALIVE when the view exists and its Activity, if it has one,
     * is alive; PRESENTABLE when it is attached and shown (it and every ancestor visible; the
     * framework hides a stopped Activity's decor view); APP_FOREGROUND as below.
     */
    public static int forInline(View view) {
        if (view == null) {
            return 0;
        }
        Activity owner = ActivityUtil.getActivity(view.getContext());
        int facts = 0;
        if (owner == null || ActivityUtil.isActivityAlive(owner)) {
            facts |= DirichletProtocol.ShowHostFact.OWNER_ALIVE;
        }
        if (view.isAttachedToWindow() && view.isShown()) {
            facts |= DirichletProtocol.ShowHostFact.PRESENTABLE;
        }
        return facts | foreground();
    }

    /**
     * Facts for a fullscreen ad shown over the given Activity: OWNER_ALIVE and PRESENTABLE while
     * it is alive. With ownerOptional a null Activity counts as alive and presentable too (reward
     * may be shown without one and then opens its own Activity from the application context).
     */
    public static int forFullscreen(Activity activity, boolean ownerOptional) {
        int facts = 0;
        if (activity == null ? ownerOptional : ActivityUtil.isActivityAlive(activity)) {
            facts |= DirichletProtocol.ShowHostFact.OWNER_ALIVE
                    | DirichletProtocol.ShowHostFact.PRESENTABLE;
        }
        return facts | foreground();
    }

    /**
     * True only for the core's admission rejections (-9360..-9351); other non-positive results
     * are ordinary failures.
     */
    public static boolean isAdmissionRejection(int result) {
        return result >= DirichletProtocol.ShowAdmissionResult.REJECT_INVALID_HOST_FACTS
                && result <= DirichletProtocol.ShowAdmissionResult.REJECT_NOT_READY;
    }

    /** APP_FOREGROUND while the lifecycle host reports the app in the foreground. */
    private static int foreground() {
        return AndroidLifecycleHost.getInstance().isAppInForeground()
                ? DirichletProtocol.ShowHostFact.APP_FOREGROUND : 0;
    }
}
