package com.tapsdk.tapad;

import android.app.Activity;

import java.util.Map;

/**
 * 激励视频广告
 */
public interface TapRewardVideoAd {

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
     * Events go to RewardAdInteractionListener below, and each one receives the ad it concerns.
     */
    void setRewardAdInteractionListener(RewardAdInteractionListener listener);

    /**
     * 展示激励视频
     *
     * @param activity activity
     */
    void showRewardVideoAd(Activity activity);

    /**
     * 释放资源
     */
    void dispose();

    interface RewardAdInteractionListener {
        /**
         * 广告曝光
         */
        void onAdShow(TapRewardVideoAd ad);

        /**
         * 广告有效曝光
         */
        void onAdValidShow(TapRewardVideoAd ad);

        /**
         * 广告点击
         */
        void onAdClick(TapRewardVideoAd ad);

        /**
         * 广告关闭
         */
        void onAdClose(TapRewardVideoAd ad);

        /**
         * 视频播放完成
         */
        void onVideoComplete(TapRewardVideoAd ad);

        /**
         * 视频跳过
         */
        void onSkippedVideo(TapRewardVideoAd ad);

        /**
         * 视频播放出错
         */
        void onVideoError(TapRewardVideoAd ad);

        /**
         * 奖励验证
         *
         * @param rewardVerify 是否发放奖励
         * @param rewardAmount 奖励数量
         * @param rewardName   奖励名称
         * @param code         结果码
         * @param msg          结果信息
         */
        void onRewardVerify(TapRewardVideoAd ad, boolean rewardVerify, int rewardAmount,
                            String rewardName, int code, String msg);
    }
}
