package com.tapsdk.tapad;

import android.app.Activity;

import java.util.Map;

/**
 * 插屏广告
 * <p>
 * 插屏广告 Ad
 */
public interface TapInterstitialAd {

    /**
     * loadInterstitialAd can also deliver a fallback interstitial when the runtime fails to start,
     * so a returned ad can come from either path.
     */
    long getPrice();

    Map<String, Object> getMediaExtraInfo();

    /**
     * 自建端发送竞胜
     *
     * @param hashMap 自建端降价展示给其他端的媒体下发透传
     */
    void sendWinNotification(Map<String, Object> hashMap);

    /**
     * 自建端发送竞败
     *
     * @param hashMap 自建端降价展示给其他端的媒体下发透传
     */
    void sendLossNotification(Map<String, Object> hashMap);

    boolean isValid();


    /**
     * Events go to InterstitialAdInteractionListener, which alone of the formats here also reports
     * onAdError.
     */
    void setInteractionListener(InterstitialAdInteractionListener listener);

    /**
     * 释放资源
     */
    void dispose();

    /**
     * 插屏广告显示
     *
     * @param activity activity
     */
    void show(Activity activity);


    /**
     * 插屏互动监听
     */
    interface InterstitialAdInteractionListener {
        /**
         * 广告曝光
         */
        void onAdShow();

        /**
         * 广告点击
         */
        void onAdClick();

        /**
         * 广告关闭
         */
        void onAdClose();

        /**
         * 视频有效播放
         */
        void onAdValidShow();

        /**
         * 广告出错
         */
        void onAdError();
    }
}
