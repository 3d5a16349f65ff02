package com.tapsdk.tapad;

import android.content.Context;

import java.util.Map;

/**
 * Registered through TapAdSdk.preJump and asked before the SDK opens a deep link or an install.
 */
public interface MediaPreConversionHook {

    /**
     * @param attribution intermediate_page_required, src (the kind, e.g. "dp" or "install") and,
     *                    when there is one, link
     * @return true when the app handled the navigation itself
     */
    boolean handleNavigationIfEligible(Context context, Map<String, Object> attribution);
}
