/*
 * Holds four WebView settings that cannot change once built, created through a chained Builder.
 * MRAIDWebView saves the original values in it before changing them and writes them back when it
 * is destroyed.
 */
package com.tapsdk.tapad.internal.ui.views.playable;

public class RestoreWebSettings {
    public final boolean enableJavaScript;
    public final boolean enableDomStorage;
    public final boolean mediaPlaybackRequiresUserGesture;
    public final int mixContentMode;

    /**
     * Copies the builder's current values, so later changes to the builder do not affect this
     * instance.
     */
    public RestoreWebSettings(Builder builder) {
        this.enableJavaScript = builder.enableJavaScript;
        this.enableDomStorage = builder.enableDomStorage;
        this.mediaPlaybackRequiresUserGesture = builder.mediaPlaybackRequiresUserGesture;
        this.mixContentMode = builder.mixContentMode;
    }

    @Override
    public String toString() {
        return "RestoreWebSettings{" +
                "enableJavaScript=" + enableJavaScript +
                ", enableDomStorage=" + enableDomStorage +
                ", mediaPlaybackRequiresUserGesture=" + mediaPlaybackRequiresUserGesture +
                ", mixContentMode=" + mixContentMode +
                '}';
    }

    public static class Builder {
        /**
         * These defaults apply to any value whose with-method is skipped. mixContentMode starts at
         * -1 rather than at any platform mode.
         */
        private boolean enableJavaScript = false;
        private boolean enableDomStorage = false;
        private boolean mediaPlaybackRequiresUserGesture = false;
        private int mixContentMode = -1;

        public Builder withEnableJavaScript(boolean enableJavaScript) {
            this.enableJavaScript = enableJavaScript;
            return this;
        }

        public Builder withEnableDomStorage(boolean enableDomStorage) {
            this.enableDomStorage = enableDomStorage;
            return this;
        }

        public Builder withMediaPlaybackRequiresUserGesture(boolean mediaPlaybackRequiresUserGesture) {
            this.mediaPlaybackRequiresUserGesture = mediaPlaybackRequiresUserGesture;

            return this;
        }

        public Builder withMixContentMode(int mixContentMode) {
            this.mixContentMode = mixContentMode;
            return this;
        }

        /**
         * Each call returns a new instance, so one builder can produce several snapshots.
         */
        public RestoreWebSettings build() {
            return new RestoreWebSettings(this);
        }
    }
}
