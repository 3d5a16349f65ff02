/*
 * Handles the "video" view type by creating a FrameLayout container with a black background. Both
 * setStyle and updateProps only forward to the base manager's shared handling, so this class
 * applies none of the VideoViewProps fields beyond the base set.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public class VideoContainerViewManager extends BaseViewManager<FrameLayout, VideoViewProps> {

    public static final int    VIEW_TYPE = 3;
    public static final String NAME      = "video";

    private final float mDensity;

    public VideoContainerViewManager(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public int getViewType() {
        return VIEW_TYPE;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Class<VideoViewProps> getPropsClass() {
        return VideoViewProps.class;
    }

    @Override
    public FrameLayout createView(Context context, String instanceId) {
        FrameLayout container = new FrameLayout(context);
        // Black shows wherever no child covers the container.
        container.setBackgroundColor(Color.BLACK);
        return container;
    }

    @Override
    public void setStyle(FrameLayout view, String property, String value) {
        // The base handler's result is ignored, so properties it does not handle are dropped.
        applyBaseStyle(view, property, value, mDensity);
    }

    @Override
    public void updateProps(FrameLayout view, VideoViewProps props) {
        // A null prop bag leaves the container unchanged.
        if (props == null) {
            return;
        }
        applyBaseProps(view, props, mDensity);
    }
}
