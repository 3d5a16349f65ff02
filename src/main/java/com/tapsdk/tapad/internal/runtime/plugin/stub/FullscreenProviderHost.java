/*
 * Declares the callbacks a fullscreen host implements to create a root layout, bind provider views
 * into it, and report a bind failure or an unavailable core. The default methods adapt
 * ProviderInteractionViews to the List-based methods by flattening it with allViews(), passing
 * null through.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import java.util.List;

public interface FullscreenProviderHost {
    FrameLayout createFullscreenRoot(Activity activity);
    String providerSurfaceFormat();
    void bindFullscreenSurface(
            Activity activity,
            FrameLayout root,
            ViewGroup headerSlot,
            View mediaSlot,
            List<View> interactionViews,
            ProviderAttributionSlots attributionSlots
    );

    /**
     * Lets callers pass the grouped interaction views while implementers only need the List
     * overload.
     */
    default void bindFullscreenSurface(
            Activity activity,
            FrameLayout root,
            ViewGroup headerSlot,
            View mediaSlot,
            ProviderInteractionViews interactionViews,
            ProviderAttributionSlots attributionSlots
    ) {
        bindFullscreenSurface(
                activity,
                root,
                headerSlot,
                mediaSlot,
                interactionViews == null ? null : interactionViews.allViews(),
                attributionSlots
        );
    }

    default boolean updateFullscreenInteractionViews(ProviderInteractionViews interactionViews) {
        return updateFullscreenActionViews(interactionViews == null ? null : interactionViews.allViews());
    }

    /**
     * Returning false tells callers the action views were not updated; implementations that can
     * swap views in place override this.
     */
    default boolean updateFullscreenActionViews(List<View> actionViews) {
        return false;
    }

    void onFullscreenSurfaceBindFailed(String reason);
    void onFullscreenCoreUnavailable();
}
