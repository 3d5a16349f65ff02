/*
 * Lists the ad formats and maps loose wire spellings onto them. Each getName result, fed back
 * through fromWireName, maps to the same constant.
 */
package com.tapsdk.tapad.internal;

import java.util.Locale;

public enum AdType {
    Banner,
    RewardedAd,
    SplashAd,
    NativeFeedAd,
    InterstitialAd,
    ExpressFeedAd;

    public static AdType fromWireName(String rawName) {
        if (rawName == null) {
            return null;
        }

        // Trims, then drops hyphens, underscores and spaces, and lower-cases with a fixed locale
        // so the result does not depend on the device language; e.g. " Reward_Video " becomes
        // "rewardvideo" and maps to RewardedAd.
        String normalized = rawName.trim()
                .replace("-", "")
                .replace("_", "")
                .replace(" ", "")
                .toLowerCase(Locale.US);

        // Blank input, or input made only of separators, yields null, as does any spelling not
        // matched below.
        if (normalized.length() == 0) {
            return null;
        }

        if ("reward".equals(normalized)
                || "rewarded".equals(normalized)
                || "rewardedad".equals(normalized)
                || "rewardvideo".equals(normalized)) {
            return RewardedAd;
        }

        if ("banner".equals(normalized) || "bannerad".equals(normalized)) {
            return Banner;
        }

        if ("splash".equals(normalized) || "splashad".equals(normalized)) {
            return SplashAd;
        }

        if ("nativefeed".equals(normalized) || "nativefeedad".equals(normalized) || "feednative".equals(normalized)) {
            return NativeFeedAd;
        }

        if ("interstitial".equals(normalized) || "interstitialad".equals(normalized)) {
            return InterstitialAd;
        }

        if ("expressfeed".equals(normalized) || "expressfeedad".equals(normalized)) {
            return ExpressFeedAd;
        }

        return null;
    }

    public String getName() {
        switch (this) {
            case Banner:
                return "Banner";
            case RewardedAd:
                return "RewardedAd";
            case SplashAd:
                return "SplashAd";
            case NativeFeedAd:
                return "NativeFeedAd";
            case InterstitialAd:
                return "InterstitialAd";
            case ExpressFeedAd:
                return "ExpressFeedAd";
            // Never reached by the six constants; the switch needs it to return on every path.
            default:
                return "";
        }
    }
}
