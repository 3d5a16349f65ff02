/*
 * Native feed ad contract covering bidding, content, display, video and download. A loaded ad
 * gives its price and media extras and reports win or loss with a pass-through map; content
 * getters supply title, description, icon, images, score and modes. It can be shown by binding
 * publisher views through registerViewForInteraction, or by template rendering with render, whose
 * outcome goes to ExpressRenderListener. Events flow to four nested callback interfaces, and
 * dispose releases the ad.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.feed.FeedOption;
import com.tapsdk.tapad.feed.VideoOption;
import com.tapsdk.tapad.model.entities.ImageInfo;

import java.util.List;
import java.util.Map;

public interface TapFeedAd {

    void setVideoPlaySelfController(boolean isSelfPlay);

    void setIsSelfDoubleWindow(boolean self);

    long getPrice();

    Map<String, Object> getMediaExtraInfo();

    /**
     * 自建端发送竞胜
     *
     * @param hashMap 自建端竞胜下发给媒体的透传
     */
    void sendWinNotification(Map<String, Object> hashMap);

    /**
     * 自建端发送竞败
     *
     * @param hashMap 自建端竞败下发给媒体的透传
     */
    void sendLossNotification(Map<String, Object> hashMap);

    void setVideoOption(VideoOption videoOption);

    void startVideoPlay();

    void stopVideoPlay();

    /**
     * 降级展示apk大小
     *
     * @return apk大小 ，【单位：bytes】
     */
    long getApkSizeBytes();

    /**
     * 降级展示apk包大小
     *
     * @return apk包大小
     * @deprecated 请使用 {@link #getApkSizeBytes} 替代,{@link #getApkSizeBytes} 单位是 bytes
     */
    @Deprecated
    String getApkSize();

    /**
     * Older overload without an Activity; the replacement below takes the same view lists with the
     * Activity first.
     */
    @Deprecated
    void registerViewForInteraction(ViewGroup viewGroup, List<View> clickViews, List<View> creativeViews,
                                    List<View> imageViews, List<View> adLogoView, List<View> wlHttpSdkView, AdInteractionListener listener);

    /**
     * Each view role has its own list, and the listener gets the show, click and creative-click
     * events for this ad.
     */
    void registerViewForInteraction(Activity context, ViewGroup viewGroup, List<View> clickViews, List<View> creativeViews,
                                    List<View> imageViews, List<View> adLogoView, List<View> wlHttpSdkView, AdInteractionListener listener);

    /**
     * 获取图片地址信息集合 只针对图文类型广告
     */
    List<ImageInfo> getImageInfoList();

    /**
     * 拿到广告形式类型 保留接口
     */
    int getInteractionType();

    /**
     * 拿到广告类型
     */
    int getImageMode();

    /**
     * Unlike the other listeners, this one is read from the ad rather than set on it.
     */
    AdClickPassiveListener getAdClickPassiveListener();

    /**
     * 拿到广告评级
     */
    float getScore();

    /**
     * 拿到广告主标题
     */
    String getTitle();

    /**
     * 拿到广告描述
     */
    String getDescription();

    /**
     * 拿到广告主图标
     */
    String getIconUrl();

    /**
     * 是否显示声音
     */
    void setVolumeVisible(boolean visible);

    /**
     * 开启声音
     */
    void openVideoVolume();

    /**
     * 关闭声音
     */
    void closeVideoVolume();

    /**
     * render
     *
     * @param feedOption
     */
    void render(FeedOption feedOption);

    /**
     * render
     *
     * @param activity
     * @param feedOption
     */
    void render(Activity activity, FeedOption feedOption);

    /**
     * 拿到ad视图容器
     */
    View getAdView();

    /**
     * Video events are registered here, apart from the interaction listener passed at
     * registration.
     */
    void setVideoAdListener(VideoAdListener videoAdListener);

    /**
     * 绑定下载监听
     */
    void setDownloadListener(TapAppDownloadListener listener);

    /**
     * 通知合规信息
     */
    ComplianceInfo getComplianceInfo();

    /**
     * 关闭下载浮窗
     */
    void closeDownloadFloatingDialog();

    /**
     * 设置模板渲染监听
     */
    void setExpressRenderListener(TapFeedAd.ExpressRenderListener expressRenderListener);

    /***
     * 取消下载
     */
    void cancelDownload();

    /**
     * 确认下载
     */
    void confirmDownload();

    boolean isValid();

    /**
     * Dispose current Ad Object
     */
    void dispose();

    /**
     * Neither callback receives the ad or a view, unlike AdInteractionListener.
     */
    interface AdClickPassiveListener {
        void adPassiveShow();

        void adCreativePassiveClick();
    }

    /**
     * Every callback gets the ad that fired it, so one listener can serve several ads; only
     * onDownloadWindowConfirm has a default, an empty one.
     */
    interface AdInteractionListener {
        /**
         * 广告展示
         */
        void onAdShow(TapFeedAd mFeedAd);

        /**
         * 广告展示，仅首次展示
         */
        void onDistinctAdShow(TapFeedAd mFeedAd);

        /**
         * 广告点击
         */
        void onAdClicked(View view, TapFeedAd mFeedAd);

        /**
         * 广告创意按钮点击
         */
        void onAdCreativeClick(View view, TapFeedAd mFeedAd);

        /**
         * 广告进入落地页
         */
        void onAdValidView(TapFeedAd mFeedAd);

        /**
         * 下载拦截弹框点击下载/继续
         */
        default void onDownloadWindowConfirm(TapFeedAd tapFeedAd) {
        }
    }

    /**
     * Every callback passes the ad; onVideoError adds an error code and message.
     */
    interface VideoAdListener {
        void onVideoPause(TapFeedAd mFeedAd);

        void onVideoPrepared(TapFeedAd mFeedAd);

        /**
         * 视频开始播放回调
         */
        void onVideoStart(TapFeedAd mFeedAd);

        /**
         * 视频播放出错回调
         *
         * @param errorCode
         * @param errorMsg
         */
        void onVideoError(TapFeedAd mFeedAd, int errorCode, String errorMsg);

        /**
         * 视频声音打开回调
         */
        void onVideoVolumeOpen(TapFeedAd mFeedAd);

        /**
         * 视频声音关闭回调
         */
        void onVideoVolumeClose(TapFeedAd mFeedAd);
    }

    /**
     * Template callbacks receive the rendered View; only onRenderFail also gets the ad, an error
     * code and a message.
     */
    interface ExpressRenderListener {
        /**
         * 模板渲染成功回调
         */
        void onRenderSuccess(View view);

        /**
         * 模板渲染失败回调
         *
         * @param view     ad view
         * @param mFeedAd  feedAd
         * @param code     error code
         * @param errorMsg error msg
         */
        void onRenderFail(View view, TapFeedAd mFeedAd, int code, String errorMsg);

        /**
         * 广告关闭回调
         */
        void onAdClosed(View view);

        /**
         * 广告展示回调
         */
        void onAdShow(View view);

        /**
         * 广告有效展示回调
         */
        void onAdValidShow(View view);

        /**
         * 广告点击回调
         */
        void onAdClicked(View view);

    }
}
