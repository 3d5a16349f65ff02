/*
 * Holds the settings a host passes to TapAdManager.initializeHost, assembled through the nested
 * Builder. Each with/enable method stores one value and returns the same builder so calls chain,
 * and build copies the builder's fields into the final fields of a new config. Fields never set
 * keep the builder's defaults: media id 0, debug off, string fields null except aggregationChannel
 * and data, which start empty, and shake enabled. Calling build again after more setters yields a
 * separate config, and configs already built keep their values because every field is final.
 */
package com.tapsdk.tapad;

import android.graphics.Bitmap;

public final class TapAdConfig {

    /**
     * Values for withAggregationChannel; initializeHost compares the configured channel against
     * DIRICHLET to decide whether the custom controller's OAID is cached.
     */
    public static final class AggregationChannel {
        public static final String DIRICHLET = "dirichlet";
        public static final String TOPON = "topon";
        public static final String TRADPLUS = "tradplus";
        public static final String TOBID = "tobid";

        private AggregationChannel() {
        }
    }

    public final long mMediaId;
    public final String mMediaName;
    public final String mMediaKey;
    public final boolean mIsDebug;
    public final String mMediaVersion;
    public final String mTapClientId;
    /**
     * Never null once constructed, because the constructor falls back to an empty anonymous
     * controller; initializeHost reads getDevOaid from it.
     */
    public final TapAdCustomController mCustomController;
    public final String gameChannel;
    public final String aggregationChannel;
    public final String data;
    public final boolean shakeEnabled;
    public final Bitmap splashLogoBitmap;

    private TapAdConfig(Builder builder) {
        mMediaId = builder.mMediaId;
        mMediaName = builder.mMediaName;
        mMediaKey = builder.mMediaKey;
        mIsDebug = builder.mIsDebug;
        mMediaVersion = builder.mMediaVersion;
        mTapClientId = builder.mTapClientId;
        // A missing controller becomes an anonymous subclass whose body overrides nothing, so
        // callers can call its methods without a null check.
        if (builder.mCustomController != null) {
            mCustomController = builder.mCustomController;
        } else {
            mCustomController = new TapAdCustomController() {

            };
        }
        gameChannel = builder.gameChannel;
        aggregationChannel = builder.aggregationChannel;
        data = builder.data;
        shakeEnabled = builder.shakeEnabled;
        splashLogoBitmap = builder.splashLogoBitmap;
    }

    public static final class Builder {

        private long mMediaId;
        private String mMediaName;
        private String mMediaKey;
        private boolean mIsDebug;
        private String mMediaVersion;
        private String mTapClientId;
        private TapAdCustomController mCustomController;
        private String gameChannel;
        /**
         * These defaults differ from Java's zero values. An unset aggregation channel is an empty
         * string, which initializeHost treats as not DIRICHLET, so the custom OAID is still
         * cached. Shake starts enabled.
         */
        private String aggregationChannel = "";
        private String data = "";
        private boolean shakeEnabled = true;
        private Bitmap splashLogoBitmap;

        public Builder() {

        }

        public Builder withMediaId(long mediaId) {
            this.mMediaId = mediaId;
            return this;
        }

        public Builder withMediaName(String mediaName) {
            this.mMediaName = mediaName;
            return this;
        }

        public Builder withMediaKey(String mediaKey) {
            this.mMediaKey = mediaKey;
            return this;
        }

        public Builder enableDebug(boolean debug) {
            this.mIsDebug = debug;
            return this;
        }

        public Builder withMediaVersion(String mediaVersion) {
            this.mMediaVersion = mediaVersion;
            return this;
        }

        public Builder withTapClientId(String tapClientId) {
            this.mTapClientId = tapClientId;
            return this;
        }

        public Builder withCustomController(TapAdCustomController tapAdCustomController) {
            this.mCustomController = tapAdCustomController;
            return this;
        }

        /**
         * 投放渠道
         */
        public Builder withGameChannel(String gameChannel) {
            this.gameChannel = gameChannel;
            return this;
        }

        public Builder withAggregationChannel(String aggregationChannel) {
            this.aggregationChannel = aggregationChannel;
            return this;
        }

        public Builder withData(String data) {
            this.data = data;
            return this;
        }

        public Builder shakeEnabled(boolean shakeEnabled) {
            this.shakeEnabled = shakeEnabled;
            return this;
        }

        public Builder withSplashLogoBitmap(Bitmap splashLogoBitmap) {
            this.splashLogoBitmap = splashLogoBitmap;
            return this;
        }

        /**
         * No field is checked here, so a builder with nothing set still builds, giving media id 0
         * and a null name and key.
         */
        public TapAdConfig build() {
            return new TapAdConfig(this);
        }
    }

}
