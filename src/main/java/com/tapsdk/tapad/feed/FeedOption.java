package com.tapsdk.tapad.feed;

import android.view.ViewGroup;

/**
 * Options for TapFeedAd.render. expressWidth and expressHeight are layout-param values in pixels
 * (or MATCH_PARENT / WRAP_CONTENT); a WRAP_CONTENT height lets the ad view take its preferred
 * height.
 */
public class FeedOption {

    /**
     * May be null; a non-null option replaces the one set on the ad.
     */
    public final VideoOption videoOption;
    public final int expressWidth;
    public final int expressHeight;

    private FeedOption(Builder builder) {
        videoOption = builder.videoOption;
        expressWidth = builder.expressWidth;
        expressHeight = builder.expressHeight;
    }

    public static final class Builder {

        private VideoOption videoOption;
        private int expressWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        private int expressHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

        public Builder() {

        }

        public Builder withVideoOption(VideoOption videoOption) {
            this.videoOption = videoOption;
            return this;
        }

        public Builder withExpressViewSize(int width, int height) {
            this.expressWidth = width;
            this.expressHeight = height;
            return this;
        }

        public FeedOption build() {
            return new FeedOption(this);
        }
    }
}
