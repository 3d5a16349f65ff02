package com.tapsdk.tapad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

/**
 * 开屏广告
 */
public interface TapSplashAd {

    long getPrice();

    Map<String, Object> getMediaExtraInfo();

    /**
     * @return 过期时间，epoch 秒；没有时为 0
     */
    long getExpirationTimestamp();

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
     * Events are delivered through AdInteractionListener below.
     */
    void setSplashInteractionListener(AdInteractionListener listener);

    /**
     * 拿到开屏广告视图
     */
    View getSplashView(Activity activity);

    /**
     * 在 activity 的内容区展示
     */
    void show(Activity activity);

    /**
     * 在给定容器中展示
     */
    void show(ViewGroup container);

    void destroyView();

    /**
     * 释放资源
     */
    void dispose();

    interface AdInteractionListener {
        /**
         * 广告曝光
         */
        void onAdShow();

        /**
         * 广告有效曝光
         */
        void onAdValidShow();

        /**
         * 广告点击
         */
        void onAdClick();

        /**
         * 广告跳过
         */
        void onAdSkip();

        /**
         * 倒计时结束
         */
        void onAdTimeOver();
    }
}
