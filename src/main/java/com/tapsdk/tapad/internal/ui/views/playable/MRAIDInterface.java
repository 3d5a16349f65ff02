/*
 * Bridges JavaScript in a playable ad's WebView to the hosting Activity, with each
 * @JavascriptInterface method callable from page script. Methods that finish the activity or start
 * intents post that work through runOnUiThread, because WebView invokes bridge methods on a
 * background thread. Navigation calls (close, open, expand, unload, playVideo) report themselves
 * to an optional telemetry listener before acting. Volume and exposure updates report their new
 * and old values, and the game-event methods forward to an optional lifecycle listener. Both
 * listeners are set after construction and null-checked on each use, so the bridge also works
 * without them.
 */
package com.tapsdk.tapad.internal.ui.views.playable;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MRAID 接口实现
 * 提供 JavaScript 与原生代码的桥接
 * 包括遥测回调支持，用于捕获 API 调用和事件上报
 */
public class MRAIDInterface {
    private static final String TAG = "MRAIDInterface";

    private final Activity activity;
    /**
     * Holds the last volume the page pushed, so the next change can report it as the old value.
     * getCurrentAudioVolume does not read it.
     */
    private double currentVolumePercentage = 1.0;  // 默认 1.0 (全音量)
    /**
     * Holds the last exposure the page pushed, so the first change reports 0.0 as the old value.
     */
    private double currentExposurePercentage = 0.0;

    // 遥测监听器
    private MRAIDWebView.TelemetryListener telemetryListener;

    // 游戏生命周期接口
    private GameLifeCircleInterface gameLifeCircleInterface;

    public MRAIDInterface(Activity activity) {
        this.activity = activity;
    }

    /**
     * 设置遥测监听器
     */
    public void setTelemetryListener(MRAIDWebView.TelemetryListener listener) {
        this.telemetryListener = listener;
    }

    /**
     * 设置游戏生命周期监听器
     */
    public void setGameLifeCircleInterface(GameLifeCircleInterface listener) {
        this.gameLifeCircleInterface = listener;
    }

    /**
     * 上报 API 调用事件
     */
    private void reportApiCall(String apiName, String arguments) {
        if (telemetryListener != null) {
            telemetryListener.onMraidApiCall(apiName, arguments);
        }
    }

    // ==================== MRAID 核心接口 ====================

    /**
     * 关闭广告
     */
    @JavascriptInterface
    public void close() {
        reportApiCall("close", null);
        // The telemetry report above runs on the bridge thread. finish is deferred to the UI
        // thread, so the report happens before the activity closes.
        activity.runOnUiThread(() -> {
            activity.finish();
        });
    }

    /**
     * 打开链接
     */
    @JavascriptInterface
    public void open(String url) {
        reportApiCall("open", url);
        activity.runOnUiThread(() -> {
            try {
                // A null url makes Uri.parse throw, and a url no app can handle makes
                // startActivity throw. Both cases end in the catch, which shows a short toast
                // instead of crashing.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Adding the browsable category and clearing the component and selector leaves
                // resolution to apps that accept browsable VIEW links, so page script supplies
                // only the url and cannot name a target component.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                activity.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(activity, "无法打开链接", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 展开广告
     */
    @JavascriptInterface
    public void expand(String url) {
        reportApiCall("expand", url);
        // 简化实现：直接打开链接
        if (url != null && !url.isEmpty()) {
            // Expand is reduced to opening the url. A null or empty url is still reported to
            // telemetry but otherwise ignored.
            open(url);
        }
    }

    /**
     * 卸载广告
     */
    @JavascriptInterface
    public void unload() {
        reportApiCall("unload", null);
        activity.runOnUiThread(() -> {
            activity.finish();
        });
    }

    // ==================== MRAID 3.0 接口 ====================

    /**
     * 获取音量（固定返回全音量）
     */
    @JavascriptInterface
    public double getCurrentAudioVolume() {
        return 1.0;
    }

    /**
     * 获取环境信息
     */
    @JavascriptInterface
    public String getEnvironmentDetails() {
        JSONObject details = new JSONObject();
        try {
            details.put("version", "3.0");
            details.put("sdk", "PlayableDemo");
            details.put("sdkVersion", "1.0");
        } catch (JSONException e) {
            // Falls back to an empty JSON object string, so the page receives parseable JSON
            // either way.
            return "{}";
        }
        return details.toString();
    }

    /**
     * 获取展开属性
     */
    @JavascriptInterface
    public String getExpandProperties() {
        JSONObject props = new JSONObject();
        try {
            // Width and height are the full display size in pixels, not the WebView's own size.
            props.put("width", activity.getResources().getDisplayMetrics().widthPixels);
            props.put("height", activity.getResources().getDisplayMetrics().heightPixels);
            props.put("useCustomClose", false);
            props.put("isModal", true);
        } catch (JSONException e) {
            return "{}";
        }
        return props.toString();
    }

    /**
     * 获取位置信息（简化实现）
     */
    @JavascriptInterface
    public String getLocation() {
        return "-1";  // 返回未知结果码，表示无法获取位置
    }

    /**
     * 设置展开属性
     */
    @JavascriptInterface
    public void setExpandProperties(String properties) {
        // 简化实现：忽略
    }

    /**
     * 音量变化回调
     */
    @JavascriptInterface
    public void onAudioVolumeChange(float volumePercentage) {
        // Captures the previous value before overwriting it, so the listener receives new then
        // old. For example, a first call with 0.5 reports 0.5 and 1.0.
        double oldVolume = currentVolumePercentage;
        currentVolumePercentage = volumePercentage;
        if (telemetryListener != null) {
            telemetryListener.onMraidAudioVolumeChange(currentVolumePercentage, oldVolume);
        }
    }

    /**
     * 曝光度变化回调
     */
    @JavascriptInterface
    public void onExposureChange(float exposure) {
        double oldExposure = currentExposurePercentage;
        // Same pattern as volume: a first call with 0.75 reports 0.75 and 0.0.
        currentExposurePercentage = exposure;
        if (telemetryListener != null) {
            telemetryListener.onMraidExposureChange(currentExposurePercentage, oldExposure);
        }
    }

    // ==================== 扩展接口（兼容） ====================

    /**
     * 显示 Toast（当前为空实现，不显示任何内容）
     */
    @JavascriptInterface
    public void showToast(String message) {
        activity.runOnUiThread(() -> {
        });
    }

    /**
     * 播放视频（兼容接口）
     */
    @JavascriptInterface
    public void playVideo(String url) {
        reportApiCall("playVideo", url);
        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/*");
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                activity.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(activity, "无法播放视频", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 保存图片（兼容接口，空实现）
     */
    @JavascriptInterface
    public void storePicture(String url) {
        activity.runOnUiThread(() -> {
        });
    }

    // ==================== superHtml 游戏接口 ====================

    /**
     * 游戏准备就绪回调
     */
    @JavascriptInterface
    public void superHtmlGameReady() {
        showToast("游戏准备就绪");
        if (gameLifeCircleInterface != null) {
            // The lifecycle listener is called directly on the JavaScript bridge thread, not on
            // the UI thread.
            gameLifeCircleInterface.onGameReady();
        }
    }

    /**
     * 游戏结束回调
     */
    @JavascriptInterface
    public void superHtmlGameEnd() {
        showToast("游戏结束");
        if (gameLifeCircleInterface != null) {
            gameLifeCircleInterface.onGameEnd();
        }
    }

    /**
     * 游戏下载回调
     */
    @JavascriptInterface
    public void superHtmlDownload() {
        showToast("游戏下载");
        if (gameLifeCircleInterface != null) {
            // A download event is delivered as onGameInstalled, the same callback that onInstall
            // triggers.
            gameLifeCircleInterface.onGameInstalled();
        }
    }

    // ==================== 游戏事件接口 ====================

    /**
     * 游戏准备就绪（简化）
     */
    @JavascriptInterface
    public void onGameReady() {
        // This and superHtmlGameReady both lead to the same onGameReady callback, so a page
        // calling both notifies the listener twice.
        showToast("\uD83C\uDFAF 监听到游戏准备就绪调用");
        if (gameLifeCircleInterface != null) {
            gameLifeCircleInterface.onGameReady();
        }
    }

    /**
     * 游戏安装
     */
    @JavascriptInterface
    public void onInstall() {
        showToast("\uD83D\uDCF1 监听到安装游戏调用");
        if (gameLifeCircleInterface != null) {
            gameLifeCircleInterface.onGameInstalled();
        }
    }

    /**
     * 渲染失败
     */
    @JavascriptInterface
    public void onRenderFail() {
        showToast("\u274C 监听到渲染失败调用");
        if (gameLifeCircleInterface != null) {
            gameLifeCircleInterface.onRenderFailed();
        }
    }

    /**
     * 游戏关闭
     */
    @JavascriptInterface
    public void onGameClose() {
        // Close and retry reach neither listener and do not finish the activity.
        showToast("\uD83D\uDEAA 监听到游戏关闭调用");
    }

    /**
     * 游戏重试
     */
    @JavascriptInterface
    public void onGameRetry() {
        showToast("\uD83D\uDD04 监听到游戏重试调用");
    }

    /**
     * 游戏结束
     */
    @JavascriptInterface
    public void onGameEnd() {
        // Both this and superHtmlGameEnd forward to onGameEnd.
        showToast("\uD83C\uDFAE 监听到游戏结束调用");
        if (gameLifeCircleInterface != null) {
            gameLifeCircleInterface.onGameEnd();
        }
    }

    /**
     * 处理 MRAID 协议 URL
     */
    public void handleMraidUrl(String url) {
        if (url.startsWith("mraid://close")) {
            close();
        }
    }
}
