/*
 * Hosts one plugin ad surface in an Android Activity. onCreate looks up a live SurfaceSession from
 * the surface id in the Intent, builds a root FrameLayout, attaches a DefaultViewRenderer, and
 * calls a WASM render entry once the container's viewport has settled to the expected orientation.
 * Lifecycle, memory, result, permission, intent, configuration and focus events go to
 * DirichletRuntime only while the module exports wasm_dispatch_envelope and the core has not
 * failed. Surface callbacks arrive through handleNativeCallback and run on the UI thread. If the
 * core fails before presentation is committed, the renderer is torn down and a
 * FallbackPresentationController draws the session's fallback display spec, reporting at most one
 * terminal result.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.window.OnBackInvokedCallback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.IoniaPlaybackSource;
import com.tapsdk.tapad.internal.ionia.IoniaIdentityManager;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.SurfaceSession;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.fallback.AndroidFallbackPlatform;
import com.tapsdk.tapad.internal.runtime.fallback.AndroidFallbackViewRenderer;
import com.tapsdk.tapad.internal.runtime.fallback.FallbackPresentationController;
import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.DefaultViewRenderer;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderActionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;
import com.tapsdk.tapad.internal.runtime.plugin.WebViewDialogFragment;
import com.tapsdk.tapad.internal.runtime.plugin.utils.SystemBarUtils;
import com.tapsdk.tapad.model.entities.DynamicHeader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告 Activity 基类。
 *
 * <p>此类管理插件广告的容器，与 Activity 的关联由 DirichletRuntime 直接管理。
 *
 * <p><b>核心能力：</b>
 * <ul>
 *   <li>Surface 生命周期：onCreate / onResume / onPause / onDestroy</li>
 *   <li>配置改变：onConfigurationChanged</li>
 *   <li>权限结果：onRequestPermissionsResult</li>
 *   <li>Activity 结果：onActivityResult</li>
 *   <li>系统事件：onLowMemory / onTrimMemory / onNewIntent 等</li>
 *   <li>容器：FrameLayout</li>
 *   <li>回调：handleNativeCallback — 分发来自 surface 的 SDK 回调</li>
 *   <li>内部 WebView：openInternalWebView</li>
 * </ul>
 *
 * <p>子类按广告类型差异化，例如可选 override getContainerBackgroundColor()。
 *
 * <p><b>AdActivityConfig：</b> 统一的系统 UI Options 配置（状态栏颜色、导航栏颜色、是否全面屏、刘海屏适配）。
 *
 * @see SurfaceSession 会话绑定
 * @see DirichletRuntime 宿主能力桥接入口
 */
@SuppressWarnings({"java:S1124", "java:S1128"})
public abstract class BaseAdActivity extends Activity
        implements SurfaceSession.CallbackHandler {
    // Intent extra keys read in onCreate. A missing extra reads as -1, and onCreate then drops the
    // session and finishes.
    public static final String EXTRA_SURFACE_ID = "surface_id";
    public static final String EXTRA_INSTANCE_ID = "instance_id";
    private static final String TAG = "BaseAdActivity";
    // Per-edge tolerance in safeAreaEquals: two safe areas whose edges differ by at most 0.5 dp
    // count as equal, so sub-dp inset jitter never triggers a re-render.
    private static final float SAFE_AREA_EPSILON_DP = 0.5f;
    // Delay used by debounceViewportResizeRender. Each new request inside this window cancels the
    // pending one and reposts it, so a burst of layout changes ends in a single render request 64
    // ms after the last one.
    private static final long VIEWPORT_RESIZE_DEBOUNCE_MS = 64L;
    // A width or height must differ by at least 2 px from the last rendered value to count as a
    // change. For example, 1080 to 1081 is ignored, while 1080 to 1082 is a change.
    private static final int VIEWPORT_SIZE_EPSILON_PX = 2;
    // Readiness polling interval. A poll needs VIEWPORT_READY_STABLE_FRAMES identical ready
    // samples in a row, and it gives up after MAX_VIEWPORT_READY_ATTEMPTS reposts, which is at
    // least 120 × 16 ms, about 1.9 s of polling.
    private static final long VIEWPORT_READY_RETRY_MS = 16L;
    private static final int VIEWPORT_READY_STABLE_FRAMES = 2;
    private static final int MAX_VIEWPORT_READY_ATTEMPTS = 120;

    // ================================================================
    // AdActivityConfig — 广告 Activity 配置
    // ================================================================
    /**
     * 广告 Activity 配置。
     *
     * <p>所有系统 UI 隐藏参数的唯一来源。
     */
    public static class AdActivityConfig {
        // ===== 系统 UI 配置 =====

        public boolean hideStatusBar = true;

        /**
         * When hideStatusBar and hideNavigationBar are both true, applySystemBarConfig uses the
         * fullscreen or translucent setup and never applies the two bar colors. A hidden bar is
         * also left out of the safe area computed by toSafeAreaDp.
         */
        public boolean hideNavigationBar = true;

        /**
         * Passed through to SystemBarUtils. enableEdgeToEdge sets the cutout layout mode whatever
         * this flag holds.
         */
        public boolean enableNotchSupport = true;

        /**
         * Read once, in onCreate. The keep-screen-on window flag is added there only when this is
         * true and is never cleared afterwards by this class.
         */
        public boolean keepScreenOn = true;

        /**
         * ARGB colors with opaque black as the default. Each is applied only in the branches of
         * applySystemBarConfig where its bar is not hidden.
         */
        public int statusBarColor = 0xFF000000;

        public int navigationBarColor = 0xFF000000;

        // ===== 布局配置 =====

        public int containerBackgroundColor = 0xFF000000;

        // ===== 广告类型标识 =====

        public AdType adType = null;

        // surfaceKind 逻辑档位；布局方向以此为准
        @Nullable
        public String surfaceKind = null;

        /** 默认全屏配置 */
        public static AdActivityConfig fullscreenDefault() {
            // Starts from constructor defaults that already hold these values; the explicit
            // assignments restate them for the fullscreen case.
            AdActivityConfig cfg = new AdActivityConfig();
            cfg.hideStatusBar = true;
            cfg.hideNavigationBar = true;
            cfg.containerBackgroundColor = 0xFF000000;
            return cfg;
        }

        /**
         * 默认插屏配置。
         * 默认背景透明，而非黑色。
         */
        public static AdActivityConfig interstitialDefault() {
            AdActivityConfig cfg = new AdActivityConfig();
            cfg.hideStatusBar = true;
            cfg.hideNavigationBar = true;
            // An alpha byte of 0 makes the container background fully transparent; the defaults
            // used by fullscreenDefault are opaque black.
            cfg.containerBackgroundColor = 0x00000000;  // 透明
            return cfg;
        }

        /**
         * Each setter returns this so calls chain, for example
         * fullscreenDefault().setKeepScreenOn(false).setStatusBarColor(0xFF202020).
         */
        public AdActivityConfig setHideStatusBar(boolean v) { this.hideStatusBar = v; return this; }

        public AdActivityConfig setHideNavigationBar(boolean v) { this.hideNavigationBar = v; return this; }

        public AdActivityConfig setEnableNotchSupport(boolean v) { this.enableNotchSupport = v; return this; }

        public AdActivityConfig setKeepScreenOn(boolean v) { this.keepScreenOn = v; return this; }

        public AdActivityConfig setStatusBarColor(int v) { this.statusBarColor = v; return this; }

        public AdActivityConfig setNavigationBarColor(int v) { this.navigationBarColor = v; return this; }

        public AdActivityConfig setContainerBackgroundColor(int v) { this.containerBackgroundColor = v; return this; }
    }

    // ================================================================
    // 自身字段
    // ================================================================

    protected int mSurfaceId = -1;        // 会话 ID（SurfaceSession 使用）
    // Starts as the Intent value. onCreate replaces it with the session's instanceId when a live
    // session is found.
    protected int mInstanceId = -1;       // 插件 instance ID
    protected FrameLayout mContainer;

    // 插件核心
    private WasmModule mModule;
    // Kept as a plain Object. Capabilities are detected only through instanceof
    // FullscreenProviderHost and IoniaPlaybackSource checks.
    private Object mAdImpl;
    // WASM export chosen by the session. The two names "ad_render" and "ad_render_interstitial"
    // are called through their _with_safe_area variants after the viewport settles; any other name
    // is called directly with the size only.
    private String mWasmFunction = "ad_render";
    // Viewport and safe area of the last scheduled render. The initial -1 and null values make
    // hasRenderedViewportChanged report a change until the first render records real values.
    private int mLastRenderedWidthPx = -1;
    private int mLastRenderedHeightPx = -1;
    private float[] mLastRenderedSafeAreaDp = null;
    // Set once the renderer is attached in onCreate; onDestroy sends triggerDestroy only when it
    // is set.
    private boolean mSurfaceStarted;
    // Set by beginFallbackTakeover. From then on lifecycle triggers and every dispatchUnifiedEvent
    // call stop reaching the core.
    private boolean mCoreRuntimeFailed;
    // Set by onAdShow or onCorePresentationCommitted. After this, a core failure ends with a
    // FAILED terminal instead of starting the fallback presentation.
    private boolean mCorePresentationCommitted;
    // Fallback display spec copied from the session at takeover; the controller's result callback
    // settles the terminal outcome against it.
    private byte[] mFallbackDisplaySnapshot;
    private FallbackPresentationController mFallbackController;
    // One-shot guards: takeover starts at most once, and deliverFallbackTerminal sends at most one
    // terminal.
    private boolean mFallbackTakeoverStarted;
    private boolean mFallbackTerminalDelivered;

    // Typed as Object and null below API 33; only Api33BackCompat casts it to
    // OnBackInvokedCallback.
    @Nullable
    private Object mBackInvokedCallback;  // API 33+ OnBackInvokedCallback

    @Nullable protected DefaultViewRenderer mRenderer;

    // Render lambda built in onCreate for the two safe-area entries only. While it is null,
    // requestSurfaceRender does nothing.
    @Nullable private Runnable mSurfaceRenderInvoke;
    @Nullable private ProviderActionSlots mProviderActionSlots;
    @Nullable private ProviderActionSlots.Listener mProviderActionSlotsListener;
    @Nullable private ProviderInteractionViews mRegisteredProviderInteractionViews;

    // SDK 回调监听器
    @Nullable private AdCallbackListener mCallbackListener;

    // Set just before the first scheduled render runs. Until then the layout listener ignores
    // every change, and requestSurfaceRender schedules a poll without comparing sizes.
    private boolean mHasRenderedSurface;

    // True only for the ad_render and ad_render_interstitial entries; debounceViewportResizeRender
    // and the layout listener do nothing without it.
    private boolean mSurfaceRenderEntry;

    // Keeps at most one readiness poll in flight; it is cleared when that poll renders, gives up
    // or is cancelled.
    private boolean mRenderScheduled;

    // Incremented for each new poll and in onDestroy. A poll whose captured generation no longer
    // matches stops without rendering.
    private int mRenderGeneration;

    // Prevents binding the provider surface twice. It is also set when the core owns an H5 browse
    // reward and no host bind is made.
    private boolean mProviderSurfaceBound;

    // Tracks whether an Ionia playback window is open, so show and close notifications alternate
    // instead of repeating.
    private boolean mIoniaPlaybackWindowOpen;

    // Set while mProviderActionUpdate is queued, so repeated slot notifications cause a single
    // refresh.
    private boolean mProviderActionUpdateScheduled;

    // Posted by debounceViewportResizeRender and removed in onDestroy. It reaches
    // requestSurfaceRender, which re-checks size and safe area before scheduling.
    private final Runnable mViewportResizeRender = () -> requestSurfaceRender("viewport resize");

    private final Runnable mProviderActionUpdate = this::refreshProviderActionViews;

    private final View.OnLayoutChangeListener mViewportLayoutListener =
            (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // 旋转 / 键盘 / split-screen 事件后，wasm 端视口参数会变化。
                // 这里用 debounce 合并连续 layout，避免每次动画帧都重新渲染一遍。
                if (!mSurfaceRenderEntry || !mHasRenderedSurface || mContainer == null) {
                    return;
                }
                // Sizes are derived from the new and old bounds; a zero or negative size means the
                // view is not laid out and is ignored.
                final int widthPx = right - left;
                final int heightPx = bottom - top;
                final int oldWidthPx = oldRight - oldLeft;
                final int oldHeightPx = oldBottom - oldTop;
                if (widthPx <= 0 || heightPx <= 0) {
                    return;
                }
                // Layout passes that keep the same size, such as a child relayout, are dropped
                // here before any inset query.
                if (widthPx == oldWidthPx && heightPx == oldHeightPx) {
                    return;
                }
                if (!isViewportReadyForRender(widthPx, heightPx)) {
                    // Ignore layouts whose orientation does not yet match the expected surface kind.
                    return;
                }
                // Compares against the last rendered values with the 2 px and 0.5 dp tolerances.
                // For example, 1080x2340 becoming 1080x2341 with the same insets is not
                // re-rendered.
                final float[] safeAreaDp = getSafeAreaDp();
                if (!hasRenderedViewportChanged(widthPx, heightPx, safeAreaDp)) {
                    return;
                }
                debounceViewportResizeRender();
    };

    // ================================================================
    // 静态工厂方法 — 只负责动作，不负责 Activity 查找
    // ================================================================

    @Nullable
    public static WebViewDialogFragment buildInternalWebViewDialog(@Nullable
                                                                   final JSONObject map, @Nullable
                                                                           AdType adType, final int defaultInstanceId, final int defaultSurfaceId) {
        // Returns null for a null map or an empty url. Each field is read from its snake_case key
        // first, falling back to camelCase. For example, {"url":"u","requestId":"r1"} gives
        // requestId "r1" because request_id is absent. Download fields come from a nested
        // android_download object when one exists, otherwise from the map itself. Ids fall back to
        // the given defaults, and sessionId falls back to -1.
        if (map == null) {
            return null;
        }
        final String url = map.optString("url", "");
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        final String requestId = map.optString("request_id", map.optString("requestId", ""));
        final String trackId = map.optString("track_id", map.optString("trackId", ""));
        final int sessionId = map.optInt("sessionId", -1);
        final int instanceId = map.optInt("instanceId", defaultInstanceId);
        final int surfaceId = map.optInt("surfaceId", defaultSurfaceId);
        final JSONObject downloadMap = map.optJSONObject("android_download") == null ? map : map.optJSONObject("android_download");
        final String packageName = downloadMap.optString("package_name", downloadMap.optString("packageName", ""));
        final String appName = downloadMap.optString("app_name", downloadMap.optString("appName", ""));
        final String apkMd5 = downloadMap.optString("apk_md5", downloadMap.optString("apkMd5", ""));
        // The presence of the snake_case key decides which key is used. If apk_size exists but is
        // not numeric, the result is -1 rather than the apkSize value.
        final long apkSize = downloadMap.has("apk_size") ? downloadMap.optLong("apk_size", -1L) : downloadMap.optLong("apkSize", -1L);
        final int apkVerifyType = downloadMap.has("apk_verify_type") ? downloadMap.optInt("apk_verify_type", -1) :
                downloadMap.optInt("apkVerifyType", -1);
        return WebViewDialogFragment.newInstance(
                url,
                map.optString("title", ""),
                requestId,
                trackId,
                map.optBoolean("track_landing", false),
                readDynamicHeaders(map.optJSONArray("landing_headers")),
                sessionId, instanceId, surfaceId, adType, packageName, appName, apkMd5, apkSize, apkVerifyType
        );
    }

    // Negative ids are ignored. Otherwise the runtime's session registry finishes the surfaces of
    // that instance.
    public static void finishActivitiesForInstance(final int instanceId) {
        if (instanceId < 0) {
            return;
        }
        DirichletRuntime.getInstance().surfaceSessions().finishSurfacesForInstance(instanceId);
    }

    // Returns null, not an empty list, for a missing or empty array, or when no element is a JSON
    // object. Non-string entries in valueList are skipped; a missing name becomes "" and a missing
    // mode becomes 0.
    private static List<DynamicHeader> readDynamicHeaders(@Nullable final JSONArray array) {
        if (array == null || array.length() == 0) {
            return null;
        }
        final List<DynamicHeader> headers = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            final JSONObject obj = array.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            final JSONArray values = obj.optJSONArray("valueList");
            final List<String> valueList = new ArrayList<>(values != null ? values.length() : 0);
            if (values != null) {
                for (int j = 0; j < values.length(); j++) {
                    final Object value = values.opt(j);
                    if (value instanceof String) {
                        valueList.add((String) value);
                    }
                }
            }
            headers.add(new DynamicHeader(obj.optString("name", ""), valueList, obj.optInt("mode", 0)));
        }
        return headers.isEmpty() ? null : headers;
    }

    // ================================================================
    // 第一部分：Activity Surface 生命周期
    // ================================================================

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Runs before super.onCreate. On API 26 only, it resets a fixed screen orientation through
        // reflection.
        handleOrientationForOreoTranslucentActivity();
        super.onCreate(savedInstanceState);
        // From API 33, back gestures go to handleBackRequest, which only closes an active fallback
        // controller.
        registerBackInvokedCallback();

        // 获取会话 ID 和 instance ID
        mSurfaceId = getIntent().getIntExtra(EXTRA_SURFACE_ID, -1);
        mInstanceId = getIntent().getIntExtra(EXTRA_INSTANCE_ID, -1);

        // 从 SurfaceSession 获取数据
        final DirichletRuntime service = DirichletRuntime.getInstance();
        // With no live session, the fields keep their defaults (mModule stays null), and the
        // checks below finish the Activity.
        final SurfaceSession session = service.surfaceSessions().getLive(mSurfaceId);
        if (mSurfaceId >= 0 && session != null) {
            mInstanceId = session.instanceId();
            mModule = session.module();
            mAdImpl = session.adImpl();
            mWasmFunction = session.wasmFunction();
            // A session without a config gets a fresh default. With no session at all, the field
            // initializer's default config stays in place.
            mConfig = session.config() != null ? session.config() : new AdActivityConfig();
            mCallbackListener = session.callbackListener();
        }

        // 窗口初始化
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window flags and system bars are configured before the session checks and before
        // setContentView, so even a window that is about to finish gets them.
        if (mConfig.keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        applySystemBarConfig();
        enableEdgeToEdge(getWindow());

        final int instanceId = mInstanceId;
        // Both ids must be non-negative. The instance id here is the session's value when a live
        // session was found.
        final boolean hasSession = mSurfaceId >= 0 && instanceId >= 0;

        if (!hasSession) {
            service.destroySurfaceSessionFromActivity(mSurfaceId);
            finish();
            return;
        }

        // 插件引擎 ID 校验
        // mModule is null whenever no live session was found. Both that case and a dead instance
        // close the window and drop the session.
        if (mModule == null || instanceId < 0 || !service.isInstanceLive(instanceId)) {
            // 会话残留但 instance 已销毁。静默关闭此广告窗口。
            service.destroySurfaceSessionFromActivity(mSurfaceId);
            finish();
            return;
        }

        // 注册结构化生命周期回调处理器。
        service.surfaceSessions().registerCallbackHandler(mSurfaceId, this);

        // 容器
        mContainer = createActivityRoot();
        // The color comes from the overridable getContainerBackgroundColor, so subclasses can
        // replace the config color.
        mContainer.setBackgroundColor(getContainerBackgroundColor());
        setContentView(mContainer);
        // Registered before the first render, but the listener ignores events until
        // mHasRenderedSurface is set.
        mContainer.addOnLayoutChangeListener(mViewportLayoutListener);

        // 渲染器 + 渲染管线
        mRenderer = new DefaultViewRenderer(this, mContainer, service, mInstanceId, mSurfaceId);
        // The renderer is attached to the runtime under this surface id before any render entry is
        // called.
        service.attachSurfaceRenderer(mSurfaceId, mRenderer);
        mSurfaceStarted = true;

        // 调用 WASM surface 入口。ad_render / ad_render_interstitial 等视口尺寸稳定后
        // 再调用带安全区的入口；其他入口在容器 post 后直接调用。
        if (mModule != null) {
            // A null function name from the session falls back to ad_render.
            final String wasmFn = mWasmFunction == null ? "ad_render" : mWasmFunction;
            final boolean modernRenderEntry = "ad_render".equals(wasmFn)
                    || "ad_render_interstitial".equals(wasmFn);
            // The lambda runs later, from a post or from the readiness poll, so it re-checks that
            // the Activity and the instance are still alive. Sizes are in dp, and the safe area is
            // ordered top, right, bottom, left.
            final Runnable invokeRender = () -> {
                if (isFinishing() || isDestroyed() || !DirichletRuntime.getInstance().isInstanceLive(mInstanceId)) {
                    finish();
                    return;
                }
                final float[] viewportDp = getViewportSizeDp();
                final float widthDp = viewportDp[0];
                final float heightDp = viewportDp[1];
                final float[] safeAreaDp = getSafeAreaDp();
                if ("ad_render".equals(wasmFn)) {
                    mModule.callVoid(
                            "ad_render_surface_with_safe_area",
                            mInstanceId,
                            mSurfaceId,
                            widthDp,
                            heightDp,
                            safeAreaDp[0],
                            safeAreaDp[1],
                            safeAreaDp[2],
                            safeAreaDp[3]
                    );
                } else if ("ad_render_interstitial".equals(wasmFn)) {
                    mModule.callVoid(
                            "ad_render_interstitial_with_safe_area",
                            mInstanceId,
                            mSurfaceId,
                            widthDp,
                            heightDp,
                            safeAreaDp[0],
                            safeAreaDp[1],
                            safeAreaDp[2],
                            safeAreaDp[3]
                    );
                } else {
                    // Other entries receive only the viewport size, for example (instance,
                    // surface, 411.4, 891.4), with no safe area.
                    mModule.callVoid(wasmFn, mInstanceId, mSurfaceId, widthDp, heightDp);
                }
            };
            // The two safe-area entries wait for a stable, orientation-matching viewport. Any
            // other entry is just queued on the container and runs with whatever size it has then.
            if (modernRenderEntry) {
                mSurfaceRenderEntry = true;
                mSurfaceRenderInvoke = invokeRender;
                requestSurfaceRender("initial");
            } else {
                mContainer.post(invokeRender);
            }
        } else {
            finish();
        }
    }

    @Override
    public void onResume() {
        // When fallback is active, only the fallback controller and Ionia are resumed; the
        // renderer and the core are skipped.
        super.onResume();
        applySystemBarConfig();
        if (mFallbackController != null) {
            notifyIoniaPlaybackShow();
            mFallbackController.resume();
            return;
        }
        final DirichletRuntime service = DirichletRuntime.getInstance();
        // A negative instance id skips this check and falls through to the renderer and core
        // steps.
        if (mInstanceId >= 0 && !service.isInstanceLive(mInstanceId)) {
            // wasm 引擎实例已失效，关闭此 Activity
            finish();
            return;
        }
        // 重新绑定 renderer 并恢复 Web 创意
        if (mRenderer != null) {
            // The renderer is attached again under the same surface id on each resume, and paused
            // web creatives restart.
            service.attachSurfaceRenderer(mSurfaceId, mRenderer);
            mRenderer.resumeWebCreatives();
        }

        // Core lifecycle triggers require that the core has not failed and that the module exports
        // wasm_dispatch_envelope, the same export that hasUnifiedDispatch checks.
        if (!mCoreRuntimeFailed
                && mModule != null
                && mModule.hasFunction("wasm_dispatch_envelope")) {
            service.triggerResume(mInstanceId, mSurfaceId);
        }
        notifyIoniaPlaybackShow();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The Ionia close is sent first on every path, including fallback, so it pairs with the
        // show sent in onResume.
        notifyIoniaPlaybackClose();
        if (mFallbackController != null) {
            mFallbackController.pause();
            return;
        }
        if (mRenderer != null) {
            mRenderer.pauseWebCreatives();
        }
        final DirichletRuntime service = DirichletRuntime.getInstance();
        // Unlike onResume, the pause trigger also requires a live instance.
        if (service.isInstanceLive(mInstanceId)
                && !mCoreRuntimeFailed
                && mModule != null
                && mModule.hasFunction("wasm_dispatch_envelope")) {
            service.triggerPause(mInstanceId, mSurfaceId);
        }
    }

    // ================================================================
    // 生命周期公开 API（子类可 override）
    // ================================================================

    /** 广告即将展示。子类可 override 处理上报等。 */
    public void onAdShow() {
    }

    /** 广告关闭。默认行为：finish()。子类可 override。 */
    public void onAdClose() {
        // Default close and error handling just finish; onDestroy then tears down the renderer and
        // the session.
        finish();
    }

    /** 广告错误。默认行为：finish()。子类可 override。 */
    public void onError(final String message) {
        finish();
    }

    /** 视频播放完成。 */
    public void onVideoComplete() {
    }

    /** 跳过视频 */
    public void onSkippedVideo() {
    }

    /** 广告点击 */
    public void onAdClick() {
    }

    /** 奖励验证 */
    public void onRewardVerify(final String data) {
    }

    // ================================================================
    // 工具方法
    // ================================================================

    /** 获取容器背景色。子类 override。 */
    public int getContainerBackgroundColor() {
        // Reads mConfig, which onCreate has already replaced from the session by the time the
        // container is colored.
        return mConfig.containerBackgroundColor;
    }

    // Uses the provider's root when mAdImpl implements FullscreenProviderHost and returns a
    // non-null view without throwing; any other case gets a plain FrameLayout.
    private FrameLayout createActivityRoot() {
        if (mAdImpl instanceof FullscreenProviderHost) {
            try {
                final FrameLayout root = ((FullscreenProviderHost) mAdImpl).createFullscreenRoot(this);
                if (root != null) {
                    return root;
                }
            } catch (final Throwable ignored) {
                // Falls back to a plain FrameLayout below.
            }
        }
        return new FrameLayout(this);
    }

    // Dropped when the instance is not live at call time. The switch runs on the UI thread, so
    // this can be called from any thread. onError is suppressed once fallback takeover has
    // started, because the fallback then reports its own terminal. onCoreRuntimeFatal starts
    // takeover with fault kind "wasm_trap", and unknown types are ignored.
    public void handleNativeCallback(String callbackType, String data) {
        if (!DirichletRuntime.getInstance().isInstanceLive(mInstanceId)) {
            return;
        }
        runOnUiThread(() -> {
            switch (callbackType) {
                case "onAdShow" -> {
                    // The commit flag is set before onAdShow runs, so any later core fault
                    // delivers a FAILED terminal instead of starting fallback.
                    mCorePresentationCommitted = true;
                    onAdShow();
                }
                case "onAdClose" -> onAdClose();
                case "onError" -> {
                    if (!mFallbackTakeoverStarted) {
                        onError(data);
                    }
                }
                case "onCoreRuntimeFatal" -> beginFallbackTakeover("wasm_trap", data);
                case "onCorePresentationCommitted" -> mCorePresentationCommitted = true;
                // Finishes whatever the payload holds.
                case "onFallbackTerminal" -> finish();
                case "onProviderSurfaceReady", "onProviderInterstitialSurfaceReady" ->
                        bindProviderFullscreenSurface();
                case "onVideoComplete" -> onVideoComplete();
                case "onSkippedVideo" -> onSkippedVideo();
                case "onAdClick" -> onAdClick();
                case "onRewardVerify" -> onRewardVerify(data);
                case "open_internal_webview" -> openInternalWebView(data);
                default -> {}
            }
        });
    }

    @Override
    public void onSurfaceCallback(final String callbackType, final String data) {
        // Structured session callbacks share the same dispatch as native callbacks.
        handleNativeCallback(callbackType, data);
    }

    // Runs at most once per Activity. For interstitials, the media view is the first of the
    // provider or image debug keys; otherwise it is the first visible provider media slot. The
    // media container is the media view when it is a ViewGroup, else its parent. The host is told
    // about every failure through onFullscreenSurfaceBindFailed.
    private void bindProviderFullscreenSurface() {
        if (mProviderSurfaceBound
                || !(mAdImpl instanceof FullscreenProviderHost)) {
            return;
        }
        final FullscreenProviderHost host = (FullscreenProviderHost) mAdImpl;
        final DefaultViewRenderer renderer = mRenderer;
        if (renderer == null || mContainer == null) {
            host.onFullscreenSurfaceBindFailed("Provider renderer is unavailable");
            return;
        }
        final boolean interstitial = "interstitial".equals(host.providerSurfaceFormat());
        final View mediaView = interstitial
                ? firstView(renderer, "interstitial.media.provider", "interstitial.media.image")
                : firstVisible(renderer.getProviderMediaSlots().snapshot());
        final ViewParent parent = mediaView == null ? null : mediaView.getParent();
        final ViewGroup mediaContainer = mediaView instanceof ViewGroup
                ? (ViewGroup) mediaView
                : parent instanceof ViewGroup ? (ViewGroup) parent : null;
        if (mediaContainer == null) {
            // With no media container but a core-owned H5 browse webview, the surface is marked
            // bound without calling the host.
            if (isCoreOwnedH5BrowseReward(renderer, interstitial)) {
                mProviderSurfaceBound = true;
                return;
            }
            host.onFullscreenSurfaceBindFailed("Provider media slot is unavailable");
            return;
        }
        final ProviderActionSlots actionSlots = renderer.getProviderActionSlots();
        final ProviderInteractionViews interactionViews =
                buildProviderInteractionViews(renderer, mContainer, mediaView, interstitial);
        // The creative is the first visible creative view, or the first one when none is visible,
        // or null for an empty list.
        final View creative = firstVisible(interactionViews.getCreativeViews());
        // Ownership of every interaction view is transferred before the host registers them.
        for (final View view : interactionViews.allViews()) {
            ProviderInteractionOwnership.transfer(view);
        }
        try {
            host.bindFullscreenSurface(
                    this,
                    mContainer,
                    mediaContainer,
                    creative,
                    interactionViews,
                    renderer.getProviderAttributionSlots()
            );
            // The registration is recorded and action slots are observed only after the bind
            // succeeds. A throw instead reports its message, or its class name when the message is
            // null.
            mRegisteredProviderInteractionViews = interactionViews;
            mProviderSurfaceBound = true;
            observeProviderActionSlots(actionSlots);
        } catch (final Throwable throwable) {
            host.onFullscreenSurfaceBindFailed(throwable.getMessage() == null
                    ? throwable.getClass().getSimpleName() : throwable.getMessage());
        }
    }

    // Always clears any previous observation first, so at most one listener is attached; null
    // slots leave nothing observed. The listener ignores its argument and only schedules a
    // refresh.
    private void observeProviderActionSlots(@Nullable final ProviderActionSlots actionSlots) {
        stopObservingProviderActionSlots();
        if (actionSlots == null) {
            return;
        }
        mProviderActionSlots = actionSlots;
        final ProviderActionSlots.Listener listener = ignored -> scheduleProviderActionUpdate();
        mProviderActionSlotsListener = listener;
        actionSlots.addListener(listener);
    }

    // Coalesces notifications: while a refresh is queued, further ones are dropped.
    // refreshProviderActionViews clears the flag first.
    private void scheduleProviderActionUpdate() {
        if (!mProviderSurfaceBound || mProviderActionUpdateScheduled
                || !(mAdImpl instanceof FullscreenProviderHost) || mContainer == null) {
            return;
        }
        mProviderActionUpdateScheduled = true;
        mContainer.post(mProviderActionUpdate);
    }

    // Rebuilds the interaction view set and re-registers it only when it differs from the last
    // registration. The new set is recorded only when the host returns true.
    private void refreshProviderActionViews() {
        mProviderActionUpdateScheduled = false;
        final ProviderActionSlots actionSlots = mProviderActionSlots;
        if (!mProviderSurfaceBound || actionSlots == null
                || !(mAdImpl instanceof FullscreenProviderHost) || isSurfaceGone()) {
            return;
        }
        final FullscreenProviderHost host = (FullscreenProviderHost) mAdImpl;
        final boolean interstitial = "interstitial".equals(host.providerSurfaceFormat());
        final View mediaView = interstitial
                ? firstView(mRenderer, "interstitial.media.provider", "interstitial.media.image")
                : firstVisible(mRenderer.getProviderMediaSlots().snapshot());
        final ProviderInteractionViews interactionViews = buildProviderInteractionViews(
                mRenderer,
                mContainer,
                mediaView,
                interstitial
        );
        if (interactionViews.sameViews(mRegisteredProviderInteractionViews)) {
            return;
        }
        // Transfer ownership of every current node before re-registering them with the host.
        for (final View view : interactionViews.allViews()) {
            ProviderInteractionOwnership.transfer(view);
        }
        try {
            if (host.updateFullscreenInteractionViews(interactionViews)) {
                mRegisteredProviderInteractionViews = interactionViews;
            }
        } catch (final Throwable ignored) {
            // Keeps the previous registration.
        }
    }

    // Cancels a queued refresh, detaches the listener and forgets the registered views. A second
    // call finds null fields and only resets the flag.
    private void stopObservingProviderActionSlots() {
        if (mContainer != null) {
            mContainer.removeCallbacks(mProviderActionUpdate);
        }
        mProviderActionUpdateScheduled = false;
        final ProviderActionSlots actionSlots = mProviderActionSlots;
        final ProviderActionSlots.Listener listener = mProviderActionSlotsListener;
        if (actionSlots != null && listener != null) {
            actionSlots.removeListener(listener);
        }
        mProviderActionSlots = null;
        mProviderActionSlotsListener = null;
        mRegisteredProviderInteractionViews = null;
    }

    // True only for non-interstitial surfaces whose renderer holds a view keyed
    // reward.h5_browse.webview.
    public static boolean isCoreOwnedH5BrowseReward(
            @Nullable final DefaultViewRenderer renderer,
            final boolean interstitial) {
        return !interstitial && renderer != null
                && renderer.findViewByDebugKey("reward.h5_browse.webview") != null;
    }

    private static ProviderInteractionViews buildProviderInteractionViews(
            @NonNull final DefaultViewRenderer renderer,
            @NonNull final View root,
            @Nullable final View mediaView,
            final boolean interstitial) {
        // Click views are ordered as the media view first, then the keyed views in array order,
        // then the slot click views, with duplicates dropped.
        final List<View> clicks = new ArrayList<>();
        addUniqueVisible(clicks, mediaView, root);
        final String[] keys = interstitial
                ? new String[]{
                "interstitial.cta",
                "interstitial.info",
                "interstitial.info.title",
                "interstitial.info.description",
        }
                : new String[]{
                "reward.cta",
                "reward.cta.button",
                "reward.portrait.banner",
                "reward.portrait.banner.info",
                "reward.app_icon.image",
                "reward.landscape.banner.cta",
                "reward.landscape.banner.cta.button",
                "reward.landscape.banner",
                "reward.landscape.banner.info",
                "reward.landscape.banner.icon.image",
                "reward.csj.cta",
                "reward.csj.cta.button",
                "reward.csj.banner",
                "reward.csj.app_icon.image",
        };
        for (final String key : keys) {
            addUniqueVisible(clicks, renderer.findViewByDebugKey(key), root);
        }
        // Also register the click views held by the Core-owned action slots.
        final ProviderInteractionViews slotViews =
                renderer.getProviderActionSlots().snapshot(root);
        addUnique(clicks, slotViews.getClickViews());
        return new ProviderInteractionViews(
                clicks,
                slotViews.getCreativeViews(),
                slotViews.getDirectDownloadViews());
    }

    private static void addUniqueVisible(
            @NonNull final List<View> target,
            @Nullable final View candidate,
            @Nullable final View root) {
        // Adds the candidate only if it and every ancestor up to root are VISIBLE and root lies on
        // its parent chain, and it is not tagged as an action slot. For example, a CTA inside a
        // GONE banner is skipped, and so is a detached view whose chain ends without reaching
        // root.
        if (candidate == null
                || root == null
                || Boolean.TRUE.equals(candidate.getTag(
                R.id.tapad_dirichlet_provider_action_slot_tag))) {
            return;
        }
        View cursor = candidate;
        while (cursor != null && cursor.getVisibility() == View.VISIBLE) {
            if (cursor == root) {
                addUnique(target, candidate);
                return;
            }
            final ViewParent parent = cursor.getParent();
            cursor = parent instanceof View ? (View) parent : null;
        }
    }

    private static void addUnique(
            @NonNull final List<View> target,
            @Nullable final List<View> candidates) {
        if (candidates == null) {
            return;
        }
        for (final View candidate : candidates) {
            addUnique(target, candidate);
        }
    }

    private static void addUnique(
            @NonNull final List<View> target,
            @Nullable final View candidate) {
        // Uses a linear contains check, so building the list costs O(n²) for n views.
        if (candidate != null && !target.contains(candidate)) {
            target.add(candidate);
        }
    }

    @Nullable
    private static View firstView(@NonNull final DefaultViewRenderer renderer, final String ... keys) {
        for (final String key : keys) {
            final View view = renderer.findViewByDebugKey(key);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    @Nullable
    private static View firstVisible(@Nullable final List<View> views) {
        if (views == null || views.isEmpty()) {
            return null;
        }
        for (final View view : views) {
            if (view != null && view.getVisibility() == View.VISIBLE) {
                return view;
            }
        }
        return views.get(0);
    }

    @Override
    public void onDestroy() {
        // The back callback, slot observation and fallback controller are released before
        // super.onDestroy.
        unregisterBackInvokedCallback();
        stopObservingProviderActionSlots();
        if (mFallbackController != null) {
            mFallbackController.destroy();
            mFallbackController = null;
        }
        super.onDestroy();
        notifyIoniaPlaybackClose();

        // 让未完成的视口就绪检查失效
        mRenderGeneration++;
        mRenderScheduled = false;
        if (mContainer != null) {
            mContainer.removeCallbacks(mViewportResizeRender);
            mContainer.removeOnLayoutChangeListener(mViewportLayoutListener);
        }
        final DirichletRuntime service = DirichletRuntime.getInstance();
        final boolean liveInstance = service.isInstanceLive(mInstanceId);
        // triggerDestroy needs the same conditions as onPause plus mSurfaceStarted. In every other
        // case a provider host is told the core is unavailable.
        if (mSurfaceStarted
                && !mCoreRuntimeFailed
                && liveInstance
                && mModule != null
                && mModule.hasFunction("wasm_dispatch_envelope")) {
            service.triggerDestroy(mInstanceId, mSurfaceId);
        } else if (mAdImpl instanceof FullscreenProviderHost) {
            ((FullscreenProviderHost) mAdImpl).onFullscreenCoreUnavailable();
        }
        if (mRenderer != null) {
            // The renderer is detached from the runtime before it is destroyed, so the runtime no
            // longer holds it.
            service.detachSurfaceRenderer(mSurfaceId, mRenderer);
            mRenderer.destroy();
            mRenderer = null;
        }
        service.surfaceSessions().unregisterCallbackHandler(mSurfaceId, this);
        // The session is destroyed on every path, whether the core or the fallback presentation
        // was running.
        service.destroySurfaceSessionFromActivity(mSurfaceId);

        // Ionia Identity — 通知自渲染 surface 已关闭
        IoniaIdentityManager.getInstance().onSelfRenderedSurfaceClosed();

        // 清空引用
        mContainer = null;
        mModule = null;
        mAdImpl = null;
        mCallbackListener = null;
        mSurfaceRenderInvoke = null;
        mFallbackDisplaySnapshot = null;
    }

    // Reposts itself to the main thread when called elsewhere. It does nothing if takeover has
    // started, a terminal was sent, or the Activity is going away. It marks the core as failed
    // even when fallback cannot start. It needs a non-empty spec copy and a container. It then
    // tears down the renderer and its views and starts a controller whose result settles the
    // outcome via FallbackTerminalSettlement.settle.
    private void beginFallbackTakeover(final String reasonCode, final String detail) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> beginFallbackTakeover(reasonCode, detail));
            return;
        }
        if (mFallbackTakeoverStarted || mFallbackTerminalDelivered || isSurfaceGone()) {
            return;
        }
        mCoreRuntimeFailed = true;
        // Once presentation is committed, fallback is not shown; a FAILED terminal with terminal
        // reason 0 is sent instead.
        if (mCorePresentationCommitted) {
            deliverFallbackTerminal(FallbackTerminalSettlement.FAILED, 0, reasonCode,
                    "Core failed after presentation commit");
            return;
        }
        final SurfaceSession session =
                DirichletRuntime.getInstance().surfaceSessions().getLive(mSurfaceId);
        final byte[] snapshot =
                session == null ? null : session.fallbackDisplaySpecCopy();
        if (snapshot == null
                || snapshot.length == 0
                || mContainer == null) {
            deliverFallbackTerminal(FallbackTerminalSettlement.FAILED, 0, reasonCode, detail);
            return;
        }
        // The flag is set before the lifecycle dispatch and the teardown, so an onError that
        // arrives meanwhile is suppressed in handleNativeCallback.
        mFallbackTakeoverStarted = true;
        mFallbackDisplaySnapshot = snapshot;
        dispatchFallbackLifecycle("onFallbackTakeoverStarted");
        final DirichletRuntime service = DirichletRuntime.getInstance();
        if (mRenderer != null) {
            stopObservingProviderActionSlots();
            service.detachSurfaceRenderer(mSurfaceId, mRenderer);
            mRenderer.destroy();
            mRenderer = null;
        }
        // Removing all core views leaves the container empty for AndroidFallbackViewRenderer.
        mContainer.removeAllViews();
        try {
            final FallbackPresentationController controller =
                    new FallbackPresentationController(
                            mInstanceId,
                            mSurfaceId,
                            new AndroidFallbackViewRenderer(mContainer),
                            result -> deliverFallbackTerminal(
                                    FallbackTerminalSettlement.settle(
                                            mFallbackDisplaySnapshot,
                                            result.getReason().getStableCode()),
                                    result.getReason().getStableCode(),
                                    reasonCode,
                                    detail),
                            AndroidFallbackPlatform.systemClock(),
                            AndroidFallbackPlatform.mainDispatcher(),
                            AndroidFallbackPlatform.mainScheduler());
            mFallbackController = controller;
            // The controller is stored before start, so onResume, onPause and back handling reach
            // it even if start reports a result synchronously.
            controller.start(snapshot);
        } catch (final Throwable throwable) {
            // Any failure while building or starting the controller ends in a FAILED terminal
            // carrying the exception's class name.
            deliverFallbackTerminal(FallbackTerminalSettlement.FAILED, 0, reasonCode,
                    throwable.getClass().getSimpleName());
        }
    }

    private void deliverFallbackTerminal(
            final int outcome,
            final int terminalReason,
            final String faultKind,
            final String detail) {
        // One-shot. It sends JSON such as
        // {"outcome":o,"terminal_reason":0,"fault_kind":"wasm_trap","detail":"..."}, with null
        // strings sent as "". If the runtime reports the callback as not dispatched, or anything
        // throws, the Activity finishes itself; otherwise finishing waits for the
        // onFallbackTerminal callback.
        if (mFallbackTerminalDelivered) {
            return;
        }
        mFallbackTerminalDelivered = true;
        try {
            final JSONObject terminal = new JSONObject();
            terminal.put("outcome", outcome);
            terminal.put("terminal_reason", terminalReason);
            terminal.put("fault_kind", faultKind == null ? "" : faultKind);
            terminal.put("detail", detail == null ? "" : detail);
            if (!DirichletRuntime.getInstance().dispatchSurfaceCallback(
                    mSurfaceId,
                    "onFallbackTerminal",
                    terminal.toString())) {
                finish();
            }
        } catch (final Throwable ignored) {
            finish();
        }
    }

    // Dropped once a terminal has been sent. The payload is always "{}", and the dispatch result
    // is ignored.
    private void dispatchFallbackLifecycle(final String callbackType) {
        if (mFallbackTerminalDelivered) {
            return;
        }
        DirichletRuntime.getInstance().dispatchSurfaceCallback(
                mSurfaceId,
                callbackType,
                "{}");
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so back never finishes the Activity directly; it only closes a
        // fallback controller when one exists.
        handleBackRequest();
    }

    private void handleBackRequest() {
        if (mFallbackController != null) {
            mFallbackController.close();
        }
    }

    // A show is sent only when mAdImpl implements IoniaPlaybackSource and no window is open, so
    // repeated onResume calls produce one show per close.
    private void notifyIoniaPlaybackShow() {
        // Ionia Identity — 广告 Activity 展示
        if (isIoniaPlaybackSurface() && !mIoniaPlaybackWindowOpen) {
            IoniaIdentityManager.getInstance().onAdPlaybackShowAsync(ioniaWindowKey(), ioniaTriggerCorrelationId());
            mIoniaPlaybackWindowOpen = true;
        }
    }

    private void notifyIoniaPlaybackClose() {
        // Ionia Identity — 广告 Activity 关闭
        if (mIoniaPlaybackWindowOpen && isIoniaPlaybackSurface()) {
            IoniaIdentityManager.getInstance().onAdPlaybackCloseAsync(ioniaWindowKey(), ioniaTriggerCorrelationId());
            mIoniaPlaybackWindowOpen = false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        // Touch events are recorded only while a playback window is open; every event still goes
        // through normal dispatch.
        if (mIoniaPlaybackWindowOpen && isIoniaPlaybackSurface()) {
            IoniaIdentityManager.getInstance().recordAdPlaybackMotionEventAsync(ioniaWindowKey(), ioniaTriggerCorrelationId(), ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    private String ioniaWindowKey() {
        // These casts are reached only after an isIoniaPlaybackSurface check by the callers.
        return ((IoniaPlaybackSource) mAdImpl).ioniaWindowKey();
    }

    private String ioniaTriggerCorrelationId() {
        return ((IoniaPlaybackSource) mAdImpl).ioniaTriggerCorrelationId();
    }

    private boolean isIoniaPlaybackSurface() {
        return mAdImpl instanceof IoniaPlaybackSource;
    }

    // Keeps the OnBackInvokedCallback references in one holder. register adds a PRIORITY_DEFAULT
    // callback that runs the handler, and returns the object that unregister later needs.
    public static final class Api33BackCompat {
        private Api33BackCompat() {
        }

        @NonNull
        public static Object register(@NonNull final Activity activity, @NonNull final Runnable backHandler) {
            final OnBackInvokedCallback callback = backHandler::run;
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    callback
            );
            return callback;
        }

        public static void unregister(@NonNull final Activity activity, @NonNull final Object callback) {
            activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
                    (OnBackInvokedCallback) callback
            );
        }
    }

    private void registerBackInvokedCallback() {
        // Skips registration below API 33 and when a callback is already registered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || mBackInvokedCallback != null) {
            return;
        }

        mBackInvokedCallback = Api33BackCompat.register(this, this::handleBackRequest);
    }

    private void unregisterBackInvokedCallback() {
        // Only a callback previously stored by registerBackInvokedCallback is unregistered, and
        // the field is cleared so a second call returns early.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || mBackInvokedCallback == null) {
            return;
        }

        Api33BackCompat.unregister(this, mBackInvokedCallback);
        mBackInvokedCallback = null;
    }

    @Override
    public void onTrimMemory(final int level) {
        // The trim level is passed through unchanged, and only under the dispatchUnifiedEvent
        // conditions.
        super.onTrimMemory(level);
        // 内存压力等级转发给插件
        dispatchUnifiedEvent(() -> DirichletRuntime.getInstance()
                .triggerMemoryPressure(level));
    }

    @Override
    public void onLowMemory() {
        // Low memory is reported as the strongest trim level, TRIM_MEMORY_COMPLETE.
        super.onLowMemory();
        // 低内存直接触发高压态
        dispatchUnifiedEvent(() -> DirichletRuntime.getInstance()
                .triggerMemoryPressure(TRIM_MEMORY_COMPLETE));
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only intent metadata is reported: extras are flagged with hasExtras, not copied.
        super.onActivityResult(requestCode, resultCode, data);
        // 这里只做 Intent 结果上报，不改写 surface/instance 路由。
        dispatchUnifiedEvent(() -> DirichletRuntime.getInstance()
                .triggerActivityResult(requestCode, resultCode, intentToJson(data)));
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @Nullable
    final String[] permissions, @Nullable
                                                   final int[] grantResults) {
        // Permission names are paired with their grant results by index in permissionsToJson.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 权限结果（含 grantResults）回传给插件
        dispatchUnifiedEvent(() -> DirichletRuntime.getInstance().triggerPermissionResult(
                requestCode,
                permissionsToJson(permissions, grantResults)));
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // 只把新 Intent 的元数据交给插件。
        dispatchUnifiedEvent(() -> DirichletRuntime.getInstance()
                .triggerNewIntent(intentToJson(intent)));
    }

    // 配置改变：系统 UI 可见性可能被改变，需要重新应用沉浸式/自定义状态栏
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Bars are reapplied first. A null config is reported as orientation 0 with 0x0 dp. The
        // resize debounce only acts for the two safe-area render entries.
        super.onConfigurationChanged(newConfig);
        applySystemBarConfig();
        final int orientation = newConfig != null ? newConfig.orientation : 0;
        final int widthDp = newConfig != null ? newConfig.screenWidthDp : 0;
        final int heightDp = newConfig != null ? newConfig.screenHeightDp : 0;
        // 通知 wasm engine 新的屏幕方向与尺寸
        dispatchUnifiedEvent(() -> DirichletRuntime.getInstance()
                .triggerConfigurationChanged(orientation, widthDp, heightDp));
        debounceViewportResizeRender();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // 窗口焦点变化，转发给插件
        if (hasFocus) {
            // 获得焦点后重新应用系统 UI 配置
            applySystemBarConfig();
        }
        // The focus change is forwarded whether it is a gain or a loss; bars are reapplied only on
        // a gain.
        dispatchUnifiedEvent(() -> DirichletRuntime.getInstance().triggerWindowFocusChanged(mInstanceId, mSurfaceId, hasFocus));
    }

    // ================================================================
    // 系统 UI 配置
    // ================================================================

    /**
     * 根据当前 AdActivityConfig 应用系统 UI。
     *
     * <p>子类可 override 自定义行为。
     */
    public void applySystemBarConfig() {
        // Chooses one of four cases from the two hide flags. Both hidden uses the translucent or
        // fullscreen setup; only the status bar hidden colors the navigation bar; only the
        // navigation bar hidden colors the status bar; neither hidden colors both. It runs in
        // onCreate, onResume, on focus gain and on configuration change.
        if (mConfig.hideStatusBar && mConfig.hideNavigationBar) {
            // 同时隐藏状态栏和导航栏
            if (isTranslucentWindow()) {
                SystemBarUtils.setupTranslucentAdActivity(this, mConfig.enableNotchSupport);
            } else {
                SystemBarUtils.setupFullscreenAdActivity(this, mConfig.enableNotchSupport, false);
            }
        } else if (mConfig.hideStatusBar) {
            SystemBarUtils.hideStatusBar(this, mConfig.enableNotchSupport);
            if (!mConfig.hideNavigationBar) {
                SystemBarUtils.setNavigationBarColor(this, mConfig.navigationBarColor);
            }
        } else if (mConfig.hideNavigationBar) {
            SystemBarUtils.hideNavigationBar(this, mConfig.enableNotchSupport);
            SystemBarUtils.setStatusBarColor(this, mConfig.statusBarColor);
        } else {
            SystemBarUtils.setStatusBarColor(this, mConfig.statusBarColor);
            SystemBarUtils.setNavigationBarColor(this, mConfig.navigationBarColor);
        }
    }

    /**
     * @return true 表示当前 Activity 使用透明窗口
     */
    public boolean isTranslucentWindow() {
        // The base class returns false, which selects the fullscreen rather than the translucent
        // setup when both bars are hidden.
        return false;
    }

    /**
     * 启用边到边显示：内容延伸到系统栏下方，并允许绘制到刘海区域。
     */
    public static void enableEdgeToEdge(final Window window) {
        // A null window is ignored. From API 30 the decor no longer fits system windows, and
        // cutout mode is ALWAYS; on API 28–29 it is SHORT_EDGES. Exceptions are swallowed.
        if (window == null) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final WindowManager.LayoutParams params = window.getAttributes();
                params.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                        : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(params);
            }
        } catch (final Exception e) {
            // ignore — API 级别不支持时忽略
        }
    }

    // Android 8.0 上清除 Activity 的固定屏幕方向
    private void handleOrientationForOreoTranslucentActivity() {
        // Applies only on API 26. It reads Activity's private mActivityInfo field and sets any
        // fixed orientation to unspecified.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return;
        }
        try {
            final Field activityInfoField = Activity.class.getDeclaredField("mActivityInfo");
            activityInfoField.setAccessible(true);
            final ActivityInfo info = (ActivityInfo) activityInfoField.get(this);
            if (info != null && info.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                info.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            }
            activityInfoField.setAccessible(false);
        } catch (final Exception ignored) {
            // Reflection failure leaves the orientation unchanged.
        }
    }

    @Override
    public boolean isSurfaceGone() {
        // Counts a finishing Activity as gone, so callbacks stop as soon as finish has been
        // called, not only after destruction.
        return isFinishing() || isDestroyed();
    }

    @Override
    public void finishSurface() {
        // Posts to the UI thread and checks again there, so a surface already finishing is not
        // finished twice.
        runOnUiThread(() -> {
            if (isSurfaceGone()) {
                return;
            }
            finish();
        });
    }

    // ================================================================
    // 内部 WebView
    // ================================================================

    /**
     * 打开内部 WebView。
     */
    public void openInternalWebView(final String data) {
        // Passes the config's adType, or null when there is no config, along with this Activity's
        // ids.
        InternalWebViewCallbackActuator.open(this, data, mConfig != null ? mConfig.adType : null,
                mInstanceId, mSurfaceId);
    }

    private static void putJson(@NonNull final JSONObject target, final String key, final String value)
            throws JSONException {
        // Null values are skipped, so absent intent fields are missing keys rather than JSON null.
        if (value != null) {
            target.put(key, value);
        }
    }

    private static String intentToJson(@Nullable final Intent intent) {
        // A null intent yields "{}". For example, a VIEW intent with a data URI and extras yields
        // {"action":"android.intent.action.VIEW","data":"<uri>","hasExtras":true}. Fields added
        // before a failure are kept.
        final JSONObject data = new JSONObject();
        if (intent == null) {
            return data.toString();
        }
        try {
            putJson(data, "action", intent.getAction());
            putJson(data, "type", intent.getType());
            putJson(data, "package", intent.getPackage());
            if (intent.getData() != null) {
                putJson(data, "data", intent.getData().toString());
            }
            if (intent.getExtras() != null) {
                data.put("hasExtras", true);
            }
        } catch (final Throwable ignored) {
            // Metadata is best-effort and must not affect wasm delivery.
        }
        return data.toString();
    }

    private static String permissionsToJson(
            @Nullable final String[] permissions,
            @Nullable final int[] grantResults) {
        // Pairs names with results by index; a missing result becomes -1 and granted false. For
        // example, permissions [A,B] with grantResults [0] yield A with grantResult 0 and granted
        // true, and B with -1 and false.
        final JSONObject data = new JSONObject();
        final JSONArray items = new JSONArray();
        final int n = permissions != null ? permissions.length : 0;
        for (int i = 0; i < n; i++) {
            final JSONObject item = new JSONObject();
            final int result = grantResults != null && i < grantResults.length ? grantResults[i] : -1;
            try {
                item.put("permission", permissions[i]);
                item.put("grantResult", result);
                item.put("granted", result == PackageManager.PERMISSION_GRANTED);
                items.put(item);
            } catch (final Throwable ignored) {
                // Metadata is best-effort.
            }
        }
        try {
            data.put("permissions", items);
        } catch (final Throwable ignored) {
            // Metadata is best-effort.
        }
        return data.toString();
    }

    private void requestSurfaceRender(@NonNull final String reason) {
        // Before the first render, it only starts a poll when none is pending. After that, it
        // schedules a poll only when the current size fits the expected orientation and differs
        // from the last render by the size or safe-area tolerance.
        if (mContainer == null || mSurfaceRenderInvoke == null || isSurfaceGone()) {
            return;
        }
        if (!mHasRenderedSurface) {
            if (!mRenderScheduled) {
                scheduleRenderWhenViewportReady(mSurfaceRenderInvoke, reason);
            }
            return;
        }
        final int widthPx = mContainer.getWidth();
        final int heightPx = mContainer.getHeight();
        final float[] safeAreaDp = getSafeAreaDp();
        if (!isViewportReadyForRender(widthPx, heightPx)) {
            return;
        }
        if (!hasRenderedViewportChanged(widthPx, heightPx, safeAreaDp)) {
            return;
        }
        if (!mRenderScheduled) {
            scheduleRenderWhenViewportReady(mSurfaceRenderInvoke, reason);
        }
    }

    private void debounceViewportResizeRender() {
        // Works only for the two safe-area entries; it removes any pending resize render and
        // reposts it after 64 ms.
        if (mContainer == null || !mSurfaceRenderEntry) {
            return;
        }
        mContainer.removeCallbacks(mViewportResizeRender);
        mContainer.postDelayed(mViewportResizeRender, VIEWPORT_RESIZE_DEBOUNCE_MS);
    }

    private void scheduleRenderWhenViewportReady(
            @Nullable final Runnable invokeRender,
            @NonNull final String reason) {
        // Polling state lives in one-element arrays so the lambda can update it. Trace: the first
        // ready sample of 1080x2340 sets the count to 1, and a second identical sample makes it 2,
        // so the render runs. A sample that is not ready resets the count to 0. After 120 retries
        // the poll gives up, and only a surface never rendered falls back with
        // "viewport_unavailable".
        if (mContainer == null || invokeRender == null) {
            return;
        }
        mRenderScheduled = true;
        // The captured generation is compared on every run, so a newer poll or onDestroy silently
        // stops this one.
        final int generation = ++mRenderGeneration;
        final int[] attemptCount = new int[]{0};
        final int[] stableFrameCount = new int[]{0};
        final int[] lastWidthPx = new int[]{-1};
        final int[] lastHeightPx = new int[]{-1};
        final float[][] lastSafeAreaDp = new float[][]{null};

        // The array lets the lambda repost itself.
        final Runnable[] checkReadiness = new Runnable[1];
        checkReadiness[0] = () -> {
            if (generation != mRenderGeneration) {
                return;
            }
            if (isSurfaceGone() || !DirichletRuntime.getInstance().isInstanceLive(mInstanceId)) {
                mRenderScheduled = false;
                return;
            }
            final View container = mContainer;
            if (container == null) {
                mRenderScheduled = false;
                return;
            }
            final int widthPx = container.getWidth();
            final int heightPx = container.getHeight();
            final float[] safeArea = getSafeAreaDp();
            final boolean ready = isViewportReadyForRender(widthPx, heightPx);
            // Stability counts only ready samples equal to the previous one. A changed but ready
            // sample restarts the count at 1, which is why two identical samples are needed.
            final boolean stableLayout = ready
                    && widthPx == lastWidthPx[0]
                    && heightPx == lastHeightPx[0]
                    && safeAreaEquals(safeArea, lastSafeAreaDp[0]);
            if (stableLayout) {
                stableFrameCount[0]++;
            } else if (ready) {
                stableFrameCount[0] = 1;
                lastWidthPx[0] = widthPx;
                lastHeightPx[0] = heightPx;
                lastSafeAreaDp[0] = safeArea;
            } else {
                stableFrameCount[0] = 0;
                lastWidthPx[0] = widthPx;
                lastHeightPx[0] = heightPx;
                lastSafeAreaDp[0] = safeArea;
            }
            // The rendered size and insets are recorded before the render runs, so later change
            // checks compare against them.
            if (ready && stableFrameCount[0] >= VIEWPORT_READY_STABLE_FRAMES) {
                mRenderScheduled = false;
                mHasRenderedSurface = true;
                mLastRenderedWidthPx = widthPx;
                mLastRenderedHeightPx = heightPx;
                mLastRenderedSafeAreaDp = safeArea;
                invokeRender.run();
                return;
            }
            if (attemptCount[0] < MAX_VIEWPORT_READY_ATTEMPTS) {
                attemptCount[0]++;
                container.postDelayed(checkReadiness[0], VIEWPORT_READY_RETRY_MS);
                return;
            }
            mRenderScheduled = false;
            final String message = "surface viewport did not settle for "
                    + reason
                    + ", surfaceId="
                    + mSurfaceId
                    + ", instanceId="
                    + mInstanceId
                    + ", viewport="
                    + widthPx
                    + "x"
                    + heightPx
                    + ", surfaceKind="
                    + (mConfig != null ? mConfig.surfaceKind : null);
            // Once a render has happened, a resize that never settles is dropped silently and the
            // previous render stays on screen.
            if (!mHasRenderedSurface) {
                failSurfaceRender(message);
            }
        };

        // The first check is posted to the decor view, and from there to the container, which
        // defers it by two message-queue turns.
        getWindow().getDecorView().post(() -> {
            final View container = mContainer;
            if (container == null) {
                mRenderScheduled = false;
                return;
            }
            container.post(checkReadiness[0]);
        });
    }

    private float[] getViewportSizeDp() {
        // Container size in px divided by density. When the container has not been laid out, it
        // falls back to the window bounds (API 30+) or the real display metrics, whose density is
        // then used. For example, 1080x2340 px at density 2.625 gives about 411.4x891.4 dp.
        float density = getResources().getDisplayMetrics().density;
        int widthPx = mContainer != null ? mContainer.getWidth() : 0;
        int heightPx = mContainer != null ? mContainer.getHeight() : 0;
        if (widthPx <= 0 || heightPx <= 0) {
            // 容器尚未布局时退回到窗口尺寸
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final Rect bounds = getWindowManager().getCurrentWindowMetrics().getBounds();
                widthPx = bounds.width();
                heightPx = bounds.height();
            } else {
                final DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                density = metrics.density;
                widthPx = metrics.widthPixels;
                heightPx = metrics.heightPixels;
            }
        }
        return new float[]{widthPx / density, heightPx / density};
    }

    /**
     * 安全区（dp），顺序为 top / right / bottom / left。
     * 取窗口度量 insets 与 decor view 根 insets 的较大值。
     */
    private float[] getSafeAreaDp() {
        // For each edge, takes the larger of the window-metrics insets (API 30+) and the decor
        // root insets. For example, a metrics top of 0 and a root top of 32 gives 32. An exception
        // keeps the values gathered so far; negative metric values are clamped to 0.
        final float density = getResources().getDisplayMetrics().density;
        float top = 0f;
        float right = 0f;
        float bottom = 0f;
        float left = 0f;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final WindowInsets metricsInsets = getWindowManager().getCurrentWindowMetrics().getWindowInsets();
                final float[] fromMetrics = toSafeAreaDp(metricsInsets, density,
                        mConfig.hideStatusBar, mConfig.hideNavigationBar);
                top = Math.max(0f, fromMetrics[0]);
                right = Math.max(0f, fromMetrics[1]);
                bottom = Math.max(0f, fromMetrics[2]);
                left = Math.max(0f, fromMetrics[3]);
            }
            final WindowInsets rootInsets = getWindow().getDecorView().getRootWindowInsets();
            if (rootInsets != null) {
                final float[] fromRoot = toSafeAreaDp(rootInsets, density,
                        mConfig.hideStatusBar, mConfig.hideNavigationBar);
                top = Math.max(top, fromRoot[0]);
                right = Math.max(right, fromRoot[1]);
                bottom = Math.max(bottom, fromRoot[2]);
                left = Math.max(left, fromRoot[3]);
            }
        } catch (final Exception ignored) {
            // Keeps the insets resolved before the failure.
        }
        return new float[]{top, right, bottom, left};
    }

    /**
     * 将 WindowInsets 转为安全区（dp），顺序为 top / right / bottom / left。
     * 隐藏的系统栏不计入安全区。
     */
    public static float[] toSafeAreaDp(@Nullable final WindowInsets insets, final float density,
                                       final boolean hideStatusBar, final boolean hideNavigationBar) {
        // A null insets object gives all zeros. On API 30+, the display cutout and caption bar
        // always count, and status or navigation bars count only when not hidden. Below API 30,
        // cutout safe insets (API 28+) are combined with system window insets: the top comes from
        // the status bar, and the other edges from the navigation bar. For example, a 63 px status
        // bar at density 2.625 gives a top of 24 dp.
        if (insets == null) {
            return new float[]{0f, 0f, 0f, 0f};
        }
        final int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.R) {
            int types = WindowInsets.Type.displayCutout() | WindowInsets.Type.captionBar();
            if (!hideStatusBar) {
                types |= WindowInsets.Type.statusBars();
            }
            if (!hideNavigationBar) {
                types |= WindowInsets.Type.navigationBars();
            }
            final Insets typeInsets = insets.getInsets(types);
            return new float[]{typeInsets.top / density, typeInsets.right / density,
                    typeInsets.bottom / density, typeInsets.left / density};
        }
        float top = 0f;
        float right = 0f;
        float bottom = 0f;
        float left = 0f;
        if (sdk >= Build.VERSION_CODES.P) {
            final DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                top = cutout.getSafeInsetTop() / density;
                right = cutout.getSafeInsetRight() / density;
                bottom = cutout.getSafeInsetBottom() / density;
                left = cutout.getSafeInsetLeft() / density;
            }
        }
        if (!hideStatusBar) {
            top = Math.max(top, insets.getSystemWindowInsetTop() / density);
        }
        if (!hideNavigationBar) {
            right = Math.max(right, insets.getSystemWindowInsetRight() / density);
            bottom = Math.max(bottom, insets.getSystemWindowInsetBottom() / density);
            left = Math.max(left, insets.getSystemWindowInsetLeft() / density);
        }
        return new float[]{top, right, bottom, left};
    }

    private boolean expectsLandscapeSurface() {
        // A non-empty surfaceKind decides, matched case-insensitively. Otherwise the subclass type
        // decides. A kind containing neither LANDSCAPE nor PORTRAIT makes both checks false, so
        // any orientation counts as ready.
        final String surfaceKind = mConfig != null ? mConfig.surfaceKind : null;
        if (!TextUtils.isEmpty(surfaceKind)) {
            return surfaceKind.toUpperCase(Locale.US).contains("LANDSCAPE");
        }
        return this instanceof LandscapeActivity || this instanceof LandscapeTranslucentActivity;
    }

    private boolean expectsPortraitSurface() {
        final String surfaceKind = mConfig != null ? mConfig.surfaceKind : null;
        if (!TextUtils.isEmpty(surfaceKind)) {
            return surfaceKind.toUpperCase(Locale.US).contains("PORTRAIT");
        }
        return this instanceof PortraitActivity || this instanceof PortraitTranslucentActivity;
    }

    private boolean isViewportReadyForRender(final int widthPx, final int heightPx) {
        // Landscape requires width strictly greater than height, while portrait accepts a square.
        // For example, 1080x1080 is ready for a portrait surface but not for a landscape one.
        if (widthPx <= 0 || heightPx <= 0) {
            return false;
        }
        if (expectsLandscapeSurface()) {
            return widthPx > heightPx;
        }
        if (expectsPortraitSurface()) {
            return heightPx >= widthPx;
        }
        return true;
    }

    private boolean hasRenderedViewportChanged(
            final int widthPx,
            final int heightPx,
            @Nullable final float[] safeAreaDp) {
        // For example, a last render of 1080x2340 and a current 1081x2340 differ by 1 px, below
        // the 2 px tolerance, so the result depends on the safe area alone.
        if (Math.abs(widthPx - mLastRenderedWidthPx) >= VIEWPORT_SIZE_EPSILON_PX
                || Math.abs(heightPx - mLastRenderedHeightPx) >= VIEWPORT_SIZE_EPSILON_PX) {
            return true;
        }
        return !safeAreaEquals(safeAreaDp, mLastRenderedSafeAreaDp);
    }

    private boolean safeAreaEquals(@Nullable final float[] left, @Nullable final float[] right) {
        // The same reference, including both null, counts as equal. One null side, or an array
        // shorter than 4, counts as unequal. Otherwise each edge must be within 0.5 dp.
        if (left == right) {
            return true;
        }
        if (left == null || right == null || left.length < 4 || right.length < 4) {
            return false;
        }
        for (int index = 0; index < 4; index++) {
            if (Math.abs(left[index] - right[index]) > SAFE_AREA_EPSILON_DP) {
                return false;
            }
        }
        return true;
    }

    private void failSurfaceRender(@NonNull final String message) {
        // A viewport that never settles takes the same fallback path as a core fault, with fault
        // kind "viewport_unavailable".
        beginFallbackTakeover("viewport_unavailable", message);
    }

    /**
     * 仅在 Core 未失败、模块支持统一分发且实例存活时执行事件上报。
     */
    private void dispatchUnifiedEvent(@NonNull final Runnable task) {
        // The task runs synchronously on the calling thread. It is skipped after a core failure,
        // without the wasm_dispatch_envelope export, or for a dead instance.
        if (mCoreRuntimeFailed) {
            return;
        }
        if (hasUnifiedDispatch() && DirichletRuntime.getInstance().isInstanceLive(mInstanceId)) {
            task.run();
        }
    }

    private boolean hasUnifiedDispatch() {
        return mModule != null && mModule.hasFunction("wasm_dispatch_envelope");
    }

    // Initialized at construction, so it is non-null before onCreate runs; onCreate replaces it
    // with the session's config when one exists.
    private AdActivityConfig mConfig = new AdActivityConfig();

}
