package com.tapsdk.tapad.feed;

/**
 * Video settings for a feed ad. Without an option, or with any policy but WIFI, video plays
 * automatically on every network.
 */
public class VideoOption {

    public enum AutoPlayPolicy {
        ALWAYS,
        WIFI
    }

    public final AutoPlayPolicy autoPlayPolicy;

    private VideoOption(Builder builder) {
        autoPlayPolicy = builder.autoPlayPolicy;
    }

    public static final class Builder {

        private AutoPlayPolicy autoPlayPolicy = AutoPlayPolicy.ALWAYS;

        public Builder() {

        }

        public Builder withAutoPlayPolicy(AutoPlayPolicy autoPlayPolicy) {
            this.autoPlayPolicy = autoPlayPolicy;
            return this;
        }

        public VideoOption build() {
            return new VideoOption(this);
        }
    }
}
