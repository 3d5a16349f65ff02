/*
 * Banner ad contract: price and media extras for bidding, win and loss reports carrying a
 * pass-through map, display through getBannerView or through show with an activity, bottom margin
 * and width, and events delivered to the registered BannerInteractionListener.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.view.View;

import java.util.Map;

/**
 * 横幅广告。
 */
public interface TapBannerAd {

    long getPrice();

    Map<String, Object> getMediaExtraInfo();

    /**
     * 发送竞胜
     *
     * @param hashMap 自建端降价展示给其他端的媒体下发透传
     */
    void sendWinNotification(Map<String, Object> hashMap);

    /**
     * 发送竞败
     *
     * @param hashMap 自建端降价展示给其他端的媒体下发透传
     */
    void sendLossNotification(Map<String, Object> hashMap);

    /**
     * 拿到横幅广告视图。
     *
     * @return {@link View}
     */
    View getBannerView();

    void setBannerInteractionListener(BannerInteractionListener interactionListener);

    void dispose();

    boolean isValid();

    void show(Activity activity, int bottomMargin, int adWidth);

    /**
     * Display and valid exposure arrive as separate callbacks, onAdShow and onAdValidShow.
     */
    interface BannerInteractionListener {
        /**
         * 广告视图展示。
         */
        void onAdShow();

        /**
         * 广告点击。
         */
        void onAdClick();

        /**
         * 广告点击关闭。
         */
        void onAdClose();

        /**
         * 广告有效曝光。
         */
        void onAdValidShow();
    }
}
