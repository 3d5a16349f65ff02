/*
 * Contract for loading each ad format. Every load method takes an AdRequest and a listener for
 * that format, and each listener extends CommonListener and receives the loaded ad object or list.
 * The interface also declares pause, resume, dispose and sendLossNotification, and
 * TapAdManager.createAdNative supplies the implementation.
 */
package com.tapsdk.tapad;

import android.content.Context;

import com.tapsdk.tapad.internal.CommonListener;

import java.util.List;
import java.util.Map;

public interface TapAdNative {

    interface SplashAdListener extends CommonListener {
        void onSplashAdLoad(TapSplashAd splashAd);
    }

    /**
     * Has two callbacks for one load: onRewardVideoAdLoad when the ad object arrives and
     * onRewardVideoCached for the cached stage, both receiving a TapRewardVideoAd.
     */
    interface RewardVideoAdListener extends CommonListener {
        void onRewardVideoAdLoad(TapRewardVideoAd rewardVideoAd);

        void onRewardVideoCached(TapRewardVideoAd rewardVideoAd);
    }

    interface BannerAdListener extends CommonListener {
        void onBannerAdLoad(TapBannerAd bannerAd);
    }

    interface InterstitialAdListener extends CommonListener {
        void onInterstitialAdLoad(TapInterstitialAd tapInterstitialAd);
    }

    interface FeedAdListener extends CommonListener {
        void onFeedAdLoad(List<TapFeedAd> feedAds);
    }

    interface NativeFeedAdListener extends CommonListener {
        void onNativeFeedAdLoad(List<TapFeedAd> feedAds);
    }

    void loadSplashAd(AdRequest request, SplashAdListener listener);

    void loadRewardVideoAd(AdRequest request, RewardVideoAdListener listener);

    void loadBannerAd(AdRequest request, BannerAdListener listener);

    void loadInterstitialAd(AdRequest request, InterstitialAdListener listener);

    /**
     * Express and plain feed loads share FeedAdListener and report a list of TapFeedAd, as
     * loadNativeFeedAd does through its own listener type.
     */
    void loadExpressFeedAd(AdRequest request, FeedAdListener listener);

    void loadNativeFeedAd(AdRequest request, NativeFeedAdListener listener);

    void loadFeedAd(AdRequest request, FeedAdListener listener);

    void pause();

    void resume();

    void dispose();

    void sendLossNotification(String reason, Map<String, Object> result);

    Context getContext();

    int canSwitchPassiveConnection();
}
