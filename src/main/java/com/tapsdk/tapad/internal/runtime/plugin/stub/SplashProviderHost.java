/*
 * Contract a splash provider implements. It creates a root layout, binds the ad content and its
 * clickable views into that root, and reports when the core is unavailable or when binding fails.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import java.util.List;

public interface SplashProviderHost {

    FrameLayout createSplashRoot(Context context);

    void bindSplashSurface(
            Context context,
            FrameLayout root,
            View content,
            List<View> clickContents,
            ProviderAttributionSlots attribution
    );

    /**
     * Overload that flattens a ProviderInteractionViews into the list form through allViews(). A
     * null holder becomes a null list, not an empty one.
     */
    default void bindSplashSurface(
            Context context,
            FrameLayout root,
            View content,
            ProviderInteractionViews interactionViews,
            ProviderAttributionSlots attribution) {
        bindSplashSurface(
                context,
                root,
                content,
                interactionViews == null ? null : interactionViews.allViews(),
                attribution);
    }

    /**
     * Returns false unless an implementation overrides it.
     */
    default boolean updateSplashInteractionViews(ProviderInteractionViews interactionViews) {
        return false;
    }

    void onSplashCoreUnavailable();

    void onSplashSurfaceBindFailed(String reason);
}
