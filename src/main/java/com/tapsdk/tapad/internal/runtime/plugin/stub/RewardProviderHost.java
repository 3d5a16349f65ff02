/*
 * Adapts the generic fullscreen host contract to reward ads. The four fullscreen callbacks
 * overridden here each delegate one-to-one to a reward-named counterpart, so an implementer
 * supplies only the four abstract reward methods. The surface format this host reports is fixed to
 * "reward".
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;

import java.util.List;

public interface RewardProviderHost extends FullscreenProviderHost {

    @Override
    default FrameLayout createFullscreenRoot(Activity activity) {
        return createRewardRoot(activity);
    }

    @Override
    default void bindFullscreenSurface(
            Activity activity,
            FrameLayout root,
            ViewGroup surface,
            View content,
            List<View> clickContents,
            ProviderAttributionSlots attribution
    ) {
        // Arguments pass through unchanged, so a null clickContents or attribution reaches the
        // reward implementation exactly as it was given.
        bindRewardSurface(activity, root, surface, content, clickContents, attribution);
    }

    @Override
    default void onFullscreenCoreUnavailable() {
        onRewardCoreUnavailable();
    }

    @Override
    default void onFullscreenSurfaceBindFailed(String reason) {
        onRewardSurfaceBindFailed(reason);
    }

    @Override
    default String providerSurfaceFormat() {
        return "reward";
    }

    FrameLayout createRewardRoot(Activity activity);

    void bindRewardSurface(
            Activity activity,
            FrameLayout root,
            ViewGroup surface,
            View content,
            List<View> clickContents,
            ProviderAttributionSlots attribution
    );

    void onRewardCoreUnavailable();

    /**
     * Receives the same reason string that was passed to onFullscreenSurfaceBindFailed, with no
     * wrapping.
     */
    void onRewardSurfaceBindFailed(String reason);
}
