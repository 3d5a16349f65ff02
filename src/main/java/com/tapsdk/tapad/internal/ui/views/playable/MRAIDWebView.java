/*
 * Hosts playable ad creatives in a WebView and injects an MRAID 3.0 JavaScript environment after
 * each page load. Construction saves four of the original WebSettings into RestoreWebSettings,
 * changes them for the creative, registers an MRAIDInterface under the script name "Android", and
 * installs a WebViewClient. That client times each load and passes page events to the telemetry
 * listener, then the creative bridge, then the page-finished listener. The injected script calls
 * back into the Android object, while Java reaches the page through evaluateJavascript. onDestroy
 * puts the saved settings back, detaches the bridge and destroys the view, so it must be the last
 * call.
 */
package com.tapsdk.tapad.internal.ui.views.playable;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tapsdk.tapad.internal.runtime.web.DirichletCreativeWebBridge;
import com.tapsdk.tapad.internal.utils.ActivityUtil;

/**
 * WebView for MRAID (Mobile Rich Media Ad Interface Definitions) 3.0
 */
public class MRAIDWebView extends WebView {
    /**
     * Interface for notifying when page is loaded
     */
    public interface OnPageFinishedListener {
        void onPageFinished();
    }

    /**
     * Elapsed-realtime timestamp of the latest onPageStarted. While it is still -1, onPageFinished
     * reports a load duration of 0.
     */
    private long pageLoadStartedElapsedMs = -1L;

    /**
     * Object that scripts see as "Android". It is created once in setupWebView, so the setters
     * that pass values to it only take effect once construction has run.
     */
    private MRAIDInterface mraidInterface;
    /**
     * Settings as they were before setupWebView changed them. onDestroy reads this to restore
     * them.
     */
    RestoreWebSettings restoreWebSettings;
    private OnPageFinishedListener onPageFinishedListener;
    /**
     * The client callbacks read this field each time they fire, so replacing it changes where
     * later events go without touching the client.
     */
    private TelemetryListener telemetryListener;
    /**
     * At most one bridge is attached at a time. setDirichletCreativeBridge and onDestroy detach
     * the current one before dropping it.
     */
    private DirichletCreativeWebBridge creativeBridge;

    /**
     * Every constructor goes through initView, so each instance gets the same settings, interface
     * and client.
     */
    public MRAIDWebView(Context context) {
        super(context);
        initView(context);
    }

    public MRAIDWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MRAIDWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public MRAIDWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void setupWebView(Context context) {
        // Values are read before any setter below runs. Reading them afterwards would save the
        // changed values, and onDestroy would then restore nothing.
        WebSettings webSettings = getSettings();
        restoreWebSettings = new RestoreWebSettings.Builder()
                .withEnableJavaScript(webSettings.getJavaScriptEnabled())
                .withEnableDomStorage(webSettings.getDomStorageEnabled())
                .withMediaPlaybackRequiresUserGesture(webSettings.getMediaPlaybackRequiresUserGesture())
                .withMixContentMode(webSettings.getMixedContentMode())
                .build();


        // The injected script and the creative both need JavaScript and DOM storage. File access
        // stays off, while media may autoplay without a user gesture.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Compatibility mode lets a secure page load some insecure content, following the
        // platform's mixed-content rules.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        CookieManager cookieManager = CookieManager.getInstance();
        // onDestroy turns third-party cookies off again for this view.
        cookieManager.setAcceptThirdPartyCookies(this, true);

        Activity activity = ActivityUtil.getActivity(context);
        // The interface gets the Activity resolved from the context. telemetryListener is still
        // null during construction, so setTelemetryListener later passes the real listener on.
        mraidInterface = new MRAIDInterface(activity);
        mraidInterface.setTelemetryListener(telemetryListener);
        // Registered before any page loads, so the script's calls such as
        // Android.getEnvironmentDetails() resolve when the script is injected.
        addJavascriptInterface(mraidInterface, "Android");

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs on every finished load, including reloads and navigations. The script's own
                // typeof mraid check skips redefinition when mraid already exists in the page.
                injectMRAIDJS();
                // Example: a start at 10,000 ms and a finish at 10,450 ms give 450. If no start
                // was recorded, the value is 0, and Math.max turns any negative difference into 0.
                long loadDurationMs = pageLoadStartedElapsedMs >= 0L
                        ? Math.max(0L, SystemClock.elapsedRealtime() - pageLoadStartedElapsedMs)
                        : 0L;
                // Copied to a local so the null check and the call use the same listener, even if
                // the field is replaced in between.
                TelemetryListener listener = telemetryListener;
                if (listener != null) {
                    listener.onPageFinished(url, loadDurationMs);
                }
                // The bridge hears about the finished page after telemetry and before the public
                // page-finished listener.
                if (creativeBridge != null) {
                    creativeBridge.onPageFinished();
                }
                if (onPageFinishedListener != null) {
                    onPageFinishedListener.onPageFinished();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // elapsedRealtime does not follow wall-clock changes, so the difference stays
                // valid even if the clock is adjusted.
                pageLoadStartedElapsedMs = SystemClock.elapsedRealtime();
                TelemetryListener listener = telemetryListener;
                if (listener != null) {
                    listener.onPageStarted(url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                TelemetryListener listener = telemetryListener;
                if (listener != null) {
                    listener.onPageError(errorCode, description, failingUrl);
                }
            }
        });
    }

    /**
     * Public and called from each constructor. Calling it again would save settings that were
     * already changed, register a new MRAIDInterface and replace the client.
     */
    public void initView(Context context) {
        setupWebView(context);
    }

    /**
     * Swaps bridges by detaching the old one before attaching the new one to this view. Passing
     * null only detaches the current bridge.
     */
    public void setDirichletCreativeBridge(DirichletCreativeWebBridge bridge) {
        if (creativeBridge != null) {
            creativeBridge.detach();
        }
        this.creativeBridge = bridge;
        if (creativeBridge != null) {
            creativeBridge.attach(this);
        }
    }

    /**
     * Injects MRAID 3.0 environment and enable listeners
     */
    private void injectMRAIDJS() {
        // The callback runs once the script has finished, and it does not look at the result
        // value.
        evaluateJavascript(getMraidJavaScript(), result -> {
            TelemetryListener listener = telemetryListener;
            if (listener != null) {
                // The injected environment implements a minimal MRAID 3.0 API surface.
                listener.onMraidReady("3.0");
            }
        });
    }

    /**
     * Keeps the listener for the client callbacks and also passes it to the MRAID interface.
     * Passing null clears both.
     */
    public void setTelemetryListener(TelemetryListener listener) {
        this.telemetryListener = listener;
        if (mraidInterface != null) {
            mraidInterface.setTelemetryListener(listener);
        }
    }

    private String getMraidJavaScript() {
        // Builds one self-running script that returns at once if mraid already exists. Otherwise
        // it defines window.mraid, which starts in state 'loading', keeps listeners per event
        // name, catches errors thrown by listeners, and maps actions to Android methods. The state
        // becomes 'default' only when fireReadyEvent is called, and getVersion returns null before
        // that. getLocation returns null when Android returns '-1'. The audio-volume event
        // converts volume to a percentage, so 0.5 becomes 50. The script then wraps super_html
        // hooks and window game functions such as gameEnd and gameReady so they notify Android
        // before calling a function the page had already defined.
        return "(function() {" +
                "if (typeof mraid !== 'undefined') return;" +
                "window.mraid = {};" +
                "var state = 'loading';" +
                "var isViewable = true;" +
                "var listeners = {};" +
                "var exposurePercentage = 0.0;" +
                "var audioVolume = 1.0;" +
                "window.MRAID_ENV = JSON.parse(Android.getEnvironmentDetails());" +
                "mraid.getState = function() { return state; };" +
                "mraid.isViewable = function() { return isViewable; };" +
                "mraid.addEventListener = function(event, listener) {" +
                "if (!listeners[event]) listeners[event] = [];" +
                "listeners[event].push(listener);" +
                "};" +
                "mraid.removeEventListener = function(event, listener) {" +
                "if (listeners[event]) {" +
                "var index = listeners[event].indexOf(listener);" +
                "if (index !== -1) listeners[event].splice(index, 1);" +
                "}" +
                "};" +
                "mraid.fireEvent = function(event, args) {" +
                "if (listeners[event]) {" +
                "listeners[event].forEach(function(listener) {" +
                "try { listener(args); } catch(e) { console.log('MRAID event error:', e); }" +
                "});" +
                "}" +
                "};" +
                "mraid.close = function() {" +
                "Android.close();" +
                "};" +
                "mraid.open = function(url) {" +
                "Android.open(url);" +
                "};" +
                "mraid.expand = function(url) {" +
                "Android.expand(url || null);" +
                "};" +
                "mraid.getExpandProperties = function() {" +
                "return JSON.parse(Android.getExpandProperties());" +
                "};" +
                "mraid.setExpandProperties = function(properties) {" +
                "Android.setExpandProperties(JSON.stringify(properties));" +
                "};" +
                "mraid.getPlacementType = function() {" +
                "return 'inline';" +
                "};" +
                "mraid.getVersion = function() {" +
                "if (state === 'loading') return null;" +
                "return '3.0';" +
                "};" +
                "mraid.playVideo = function(url) {" +
                "Android.playVideo(url);" +
                "};" +
                "mraid.storePicture = function(url) {" +
                "Android.storePicture(url);" +
                "};" +
                "mraid.unload = function() {" +
                "Android.unload();" +
                "};" +
                "mraid.getLocation = function() {" +
                "var loc = Android.getLocation();" +
                "return loc === '-1' ? null : JSON.parse(loc);" +
                "};" +
                "mraid.getExposure = function() {" +
                "return {exposedPercentage: exposurePercentage, visibleRectangle: null, occlusionRectangles: null};" +
                "};" +
                "mraid.getAudioVolume = function() {" +
                "return audioVolume;" +
                "};" +
                "mraid.supports = function(feature) {" +
                "var supportedFeatures = ['sms', 'tel', 'calendar', 'storePicture', 'inlineVideo', 'location'];" +
                "if (feature === 'vpaid') return false;" +
                "return supportedFeatures.indexOf(feature) !== -1;" +
                "};" +
                "mraid.fireReadyEvent = function() {" +
                "state = 'default';" +
                "mraid.fireEvent('ready');" +
                "};" +
                "mraid.fireExposureChangeEvent = function(percentage) {" +
                "exposurePercentage = percentage;" +
                "Android.onExposureChange(percentage);" +
                "mraid.fireEvent('exposureChange', {exposedPercentage: percentage});" +
                "};" +
                "mraid.fireAudioVolumeChangeEvent = function(volume) {" +
                "audioVolume = volume;" +
                "Android.onAudioVolumeChange(volume * 100);" +
                "mraid.fireEvent('audioVolumeChange', {volumePercentage: volume * 100});" +
                "};" +
                "console.log('MRAID 3.0 initialized with environment:', window.MRAID_ENV);" +
                "window.super_html = window.super_html || {};" +
                "window.super_html_channel = 'applovin';" +
                "window.super_html.download = function() {" +
                "console.log('[super_html] download called - showing toast');" +
                "if (typeof Android !== 'undefined' && typeof Android.superHtmlDownload === 'function') {" +
                "Android.superHtmlDownload();" +
                "} else {" +
                "console.log('[super_html] original download method');" +
                "}" +
                "};" +
                "window.super_html.game_ready = function() {" +
                "console.log('[super_html] game_ready called - showing toast');" +
                "if (typeof Android !== 'undefined' && typeof Android.superHtmlGameReady === 'function') {" +
                "Android.superHtmlGameReady();" +
                "} else {" +
                "console.log('[super_html] original game_ready method');" +
                "}" +
                "if (typeof window.super_boot_engine === 'function') {" +
                "window.super_boot_engine();" +
                "}" +
                "};" +
                "window.super_html.is_hide_download = function(parameter) {" +
                "console.log('[super_html] is_hide_download called with parameter:', parameter);" +
                "if (typeof Android !== 'undefined' && typeof Android.superHtmlIsHideDownload === 'function') {" +
                "if (parameter !== undefined) {" +
                "return Android.superHtmlIsHideDownload(String(parameter));" +
                "} else {" +
                "return Android.superHtmlIsHideDownload();" +
                "}" +
                "} else {" +
                "console.log('[super_html] original is_hide_download method');" +
                "return false;" +
                "}" +
                "};" +
                "window.super_html.game_end = function() {" +
                "console.log('[super_html] game_end called - showing toast');" +
                "if (typeof Android !== 'undefined' && typeof Android.superHtmlGameEnd === 'function') {" +
                "Android.superHtmlGameEnd();" +
                "} else {" +
                "console.log('[super_html] original game_end method');" +
                "}" +
                "};" +
                "console.log('[WebView] super_html methods overridden with toast notifications');" +
                "(function() {" +
                "var originalGameEnd = window.gameEnd;" +
                "window.gameEnd = function() {" +
                "console.log('[Window] gameEnd called - 透传模式');" +
                "if (typeof Android !== 'undefined' && typeof Android.onGameEnd === 'function') {" +
                "Android.onGameEnd();" +
                "}" +
                "if (typeof originalGameEnd === 'function') {" +
                "return originalGameEnd.apply(this, arguments);" +
                "}" +
                "};" +
                "})();" +
                "(function() {" +
                "var originalInstall = window.install;" +
                "window.install = function() {" +
                "console.log('[Window] install called - 透传模式');" +
                "if (typeof Android !== 'undefined' && typeof Android.onInstall === 'function') {" +
                "Android.onInstall();" +
                "}" +
                "if (typeof originalInstall === 'function') {" +
                "return true" +
                "}" +
                "};" +
                "})();" +
                "(function() {" +
                "var originalGameReady = window.gameReady;" +
                "window.gameReady = function() {" +
                "console.log('[Window] gameReady called - 透传模式');" +
                "if (typeof Android !== 'undefined' && typeof Android.onGameReady === 'function') {" +
                "Android.onGameReady();" +
                "}" +
                "if (typeof originalGameReady === 'function') {" +
                "return originalGameReady.apply(this, arguments);" +
                "}" +
                "};" +
                "})();" +
                "(function() {" +
                "var originalRenderFail = window.renderFail;" +
                "window.renderFail = function() {" +
                "console.log('[Window] renderFail called - 透传模式');" +
                "if (typeof Android !== 'undefined' && typeof Android.onRenderFail === 'function') {" +
                "Android.onRenderFail();" +
                "}" +
                "if (typeof originalRenderFail === 'function') {" +
                "return originalRenderFail.apply(this, arguments);" +
                "}" +
                "};" +
                "})();" +
                "(function() {" +
                "var originalGameClose = window.gameClose;" +
                "window.gameClose = function() {" +
                "console.log('[Window] gameClose called - 透传模式');" +
                "if (typeof Android !== 'undefined' && typeof Android.onGameClose === 'function') {" +
                "Android.onGameClose();" +
                "}" +
                "if (typeof originalGameClose === 'function') {" +
                "return originalGameClose.apply(this, arguments);" +
                "}" +
                "};" +
                "})();" +
                "(function() {" +
                "var originalGameRetry = window.gameRetry;" +
                "window.gameRetry = function() {" +
                "console.log('[Window] gameRetry called - 透传模式');" +
                "if (typeof Android !== 'undefined' && typeof Android.onGameRetry === 'function') {" +
                "Android.onGameRetry();" +
                "}" +
                "if (typeof originalGameRetry === 'function') {" +
                "return originalGameRetry.apply(this, arguments);" +
                "}" +
                "};" +
                "})();" +
                "console.log('[WebView] Window game methods monitoring enabled (透传模式)');" +
                "})();";
    }

    /**
     * @description: 获取游戏声音状态
     */
    public void getGameSoundState(SoundStateCallback soundStateCallback) {
        // The page must define window.isGameMuted. The result comes back as a JSON-encoded string,
        // so only the literal true counts as muted, and any other result reports unmuted.
        evaluateJavascript("window.isGameMuted();", retValue -> {
            boolean retMute = "true".equals(retValue);
            if (soundStateCallback != null) soundStateCallback.onStateReceived(retMute);
        });
    }

    /**
     * @description: 静音游戏
     */
    public void muteGameSound() {
        // Relies on the page defining window.forceMuted. No result is awaited.
        evaluateJavascript("window.forceMuted(true);", null);
    }


    /**
     * @description: 恢复游戏声音
     */
    public void unMuteGameSound() {
        evaluateJavascript("window.forceMuted(false);", null);
    }

    /**
     * @description: 重置设置
     */
    public void onDestroy() {
        // Restores the four saved settings, turns off third-party cookies for this view, detaches
        // the bridge and destroys the WebView. The view must not be used afterwards.
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(restoreWebSettings.enableJavaScript);
        webSettings.setDomStorageEnabled(restoreWebSettings.enableDomStorage);
        webSettings.setMediaPlaybackRequiresUserGesture(restoreWebSettings.mediaPlaybackRequiresUserGesture);
        webSettings.setMixedContentMode(restoreWebSettings.mixContentMode);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(this, false);
        if (creativeBridge != null) {
            creativeBridge.detach();
            creativeBridge = null;
        }
        destroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tells page listeners the ad is no longer viewable. The check skips pages where mraid was
        // never injected, and the isViewable value kept in the script stays unchanged.
        evaluateJavascript("if(typeof mraid !== 'undefined') { mraid.fireEvent('viewableChange', {viewable: false}); }", null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends viewable true to page listeners after the WebView resumes, using the same check as
        // onPause.
        evaluateJavascript("if(typeof mraid !== 'undefined') { mraid.fireEvent('viewableChange', {viewable: true}); }", null);
    }

    public void onBackPressed() {
        if (mraidInterface != null) {
            // Sends the back button down the same close path the creative reaches through
            // mraid.close().
            mraidInterface.close();
        }
    }

    /**
     * Sets listener for page load completion
     */
    public void setOnPageFinishedListener(OnPageFinishedListener listener) {
        // Called last in onPageFinished, after telemetry and the bridge.
        this.onPageFinishedListener = listener;
    }

    public void setGameLifeCircleInterface(GameLifeCircleInterface gameLifeCircleInterface) {
        // The interface is set during construction, so after that the call is always passed on.
        if (mraidInterface != null) {
            mraidInterface.setGameLifeCircleInterface(gameLifeCircleInterface);
        }
    }

    public interface SoundStateCallback {
        void onStateReceived(boolean isMute);
    }

    /**
     * This class calls onPageStarted, onPageFinished, onPageError and onMraidReady. It never calls
     * the other three methods itself.
     */
    public interface TelemetryListener {
        void onPageStarted(String url);

        void onPageFinished(String url, long loadDurationMs);

        void onPageError(int errorCode, String description, String failingUrl);

        void onMraidReady(String mraidVersion);

        void onMraidApiCall(String apiName, String detail);

        void onMraidExposureChange(double current, double previous);

        void onMraidAudioVolumeChange(double currentPercentage, double previousPercentage);
    }
}
