/*
 * Runs a banner ad through the shared WebAssembly core, falling back to a locally drawn banner
 * when the core cannot serve it. load() fetches the core module, then prepare() checks the
 * required exports. prepareOnRuntime(), on the runtime queue, creates an instance and dispatches
 * the load. Core events come back through onCallback(), and a successful load hands an
 * AdapterBannerAd to the listener on the main thread. Attaching the lazily built view asks the
 * core to present into it; later errors switch to startFallback(). The disposed flag gates every
 * path, and instanceRef is published and cleared under the presenter's lock.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.MessageConcatenator;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapBannerAd;
import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.internal.ionia.IoniaAdWindowTracker;
import com.tapsdk.tapad.internal.ionia.IoniaIdentityManager;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.ShowHostFacts;
import com.tapsdk.tapad.internal.runtime.WasmAdInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.stub.InlineAdSurfaceHost;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 横幅广告 Dirichlet 内核适配（{@code ad_*_instance} 导出）。
 */
public final class WasmBannerPresenter implements AdCallbackListener {

    private static final String TAG = "WasmBannerPresenter";
    /**
     * After a fallback banner is drawn, the valid-show event is reported this long afterwards,
     * unless the ad is disposed first or valid-show was already reported.
     */
    private static final long FALLBACK_VALID_DELAY_MS = 1_000L;
    private static final String FN_IS_READY = "ad_is_ready_instance";
    private static final String FN_LOAD = "ad_load_instance";
    private static final String FN_LOSS = "ad_send_loss_notification_instance";
    private static final String FN_PRESENT = "ad_present_banner_instance_v2";
    private static final String FN_RENDER = "ad_render_banner";
    private static final String FN_WIN = "ad_send_win_notification_instance";

    private final Context context;
    private final WeakReference<Context> viewContextRef;
    private final AdRequest request;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final WasmAdnLoadAttempt loadAttempt = new WasmAdnLoadAttempt();

    private WeakReference<WasmAdInstance> instanceRef = new WeakReference<>(null);
    private FrameLayout root;
    private int hostToken = -1;
    private TapBannerAd.BannerInteractionListener interactionListener;
    private TapAdNative.BannerAdListener loadListener;
    private AdapterBannerAd callbackAd;

    private long price;
    private String trackId = "";
    private int orientation;
    private int preferredWidthDp;
    /**
     * Default height in dp; handleLoaded only accepts values from 48 to 200 and otherwise keeps
     * 94.
     */
    private int preferredHeightDp = 94;
    private IoniaAdWindowTracker ioniaWindowTracker;
    private final Map<String, Object> mediaExtraInfo = new HashMap<>();

    /**
     * Volatile because onCallback reads these flags to choose between a fallback and a load
     * failure, and it may run off the main thread.
     */
    private volatile boolean ready;
    private volatile boolean showing;
    /**
     * Set once on the main thread; after that, neither completeLoad nor failLoadOnMain notifies
     * the load listener again.
     */
    private boolean loadFinished;
    private boolean shown;
    /**
     * fallbackOnly means a show draws the local shell; fallbackActive means that shell has
     * actually been rendered and makes startFallback a no-op.
     */
    private boolean fallbackOnly;
    private boolean fallbackActive;
    private boolean validShown;
    private final AtomicBoolean disposed = new AtomicBoolean(false);

    /**
     * Posted by startFallback so a fallback banner still produces exactly one valid-show, whether
     * or not the core already sent one.
     */
    private final Runnable fallbackValid = () -> {
        if (!disposed.get() && fallbackActive && !validShown) {
            validShown = true;
            TapBannerAd.BannerInteractionListener l = interactionListener;
            if (l != null) {
                l.onAdValidShow();
            }
        }
    };

    public WasmBannerPresenter(Context context, AdRequest request) {
        // The application context goes to runtime and ADN setup, while views are built from the
        // weakly held original context, so the presenter does not keep an Activity alive.
        this.context = context.getApplicationContext();
        this.viewContextRef = new WeakReference<>(context);
        this.request = request;
    }

    /**
     * 本地兜底适配器：不创建 Dirichlet 实例、不请求 ADN，展示时绘制内置横幅资源和关闭按钮。
     */
    public static TapBannerAd fallbackOnly(Context context) {
        // Space id 0 is never loaded; ready is set so that isValid returns true and the first
        // attach goes straight to startFallback.
        AdRequest fallbackRequest = new AdRequest.Builder().withSpaceId(0L).build();
        WasmBannerPresenter presenter = new WasmBannerPresenter(context, fallbackRequest);
        presenter.fallbackOnly = true;
        presenter.ready = true;
        presenter.trackId = "dirichlet-extreme-banner";
        presenter.mediaExtraInfo.put("extreme_fallback", Boolean.TRUE);
        presenter.callbackAd = new AdapterBannerAd(presenter);
        return presenter.callbackAd;
    }

    public void load(TapAdNative.BannerAdListener listener) {
        this.loadListener = listener;
        // The module callback may arrive on any thread; prepare and failLoad cope with that
        // themselves.
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        WasmCoreModuleLoader.load(runtime, new WasmCoreModuleLoader.Callback() {
            @Override
            public void onLoaded(WasmModule module) {
                prepare(runtime, module);
            }

            @Override
            public void onError(Exception e) {
                failLoad(e);
            }
        });
    }

    private void prepare(DirichletRuntime runtime, WasmModule module) {
        // A dispose or an earlier failure that lands while the module was loading stops all
        // further work here.
        if (disposed.get() || loadFinished) {
            return;
        }
        String[] exports = {
                "ad_load_instance", "ad_is_ready_instance", "ad_present_banner_instance_v2",
                "ad_render_banner", "ad_send_win_notification_instance", "ad_send_loss_notification_instance"
        };
        // Each missing export fails the load before any instance exists, so failLoad sees
        // BEFORE_AD_LOAD timing and reports success with the local shell.
        for (String export : exports) {
            if (!module.hasFunction(export)) {
                failLoad(new IllegalStateException(MessageConcatenator.concat("Core Banner export missing: ", export)));
                return;
            }
        }
        // A false return means the task was never queued, so nothing else would report an outcome.
        if (!runtime.runOnRuntimeQueue(() -> prepareOnRuntime(runtime, module))) {
            failLoad(new IllegalStateException("Core runtime queue unavailable"));
        }
    }

    private void prepareOnRuntime(DirichletRuntime runtime, WasmModule module) {
        try {
            if (!AdnRuntimeBootstrap.getInstance().ensurePublisherInstalled(context, runtime, module)) {
                failLoad(new IllegalStateException("ADN publisher is not initialized"));
                return;
            }
            // The instance reports its events to onCallback; a null or already disposed presenter
            // releases the new instance at once.
            WeakReference<WasmAdInstance> created = WasmAdInstance.create(module, this::onCallback);
            WasmAdInstance instance = created.get();
            if (instance == null || disposed.get()) {
                if (instance != null) instance.dispose();
                failLoad(new IllegalStateException("Core Banner instance creation failed"));
                return;
            }
            // Checked and published under disposeCore's lock: a dispose either finds the instance
            // or has already marked the presenter disposed, and then the instance is released here.
            synchronized (this) {
                if (disposed.get()) {
                    instance.dispose();
                    return;
                }
                instanceRef = created;
            }
            // Registering before the load call lets the core find this presenter as soon as it
            // begins loading.
            runtime.registerAdSurface(instance.instanceId(), module, this, this);
            JSONObject payload = WasmAdnLoadRequest.create(request);
            // This marks the point after which a failure is reported to the listener as an error
            // instead of a local fallback; a false return means a failure was already recorded, so
            // no load is sent.
            if (!loadAttempt.tryMarkAdLoadDispatched()) {
                return;
            }
            module.callVoidSync(FN_LOAD, instance.instanceId(), "banner", payload.toString());
        } catch (Throwable t) {
            // Every failure here, including exceptions from the core call, is turned into a load
            // failure.
            failLoad(new RuntimeException("Core Banner preparation failed", t));
        }
    }

    @Override
    public void onCallback(String type, String json) {
        if (disposed.get()) return;
        // Unknown event types are ignored.
        switch (type) {
            case "onBannerAdLoaded":
                handleLoaded(json);
                break;
            case "onBannerAdError":
                failLoad(WasmRewardPresenter.parseLoadError(json));
                break;
            case "onAdShow":
                shown = true;
                notifyIoniaShown();
                forward(type);
                break;
            case "onAdValidShow":
                validShown = true;
                forward(type);
                break;
            case "onAdClick":
                forward(type);
                break;
            case "onAdClose":
                // Closing touches views, so it is moved to the main thread.
                mainHandler.post(this::finishWithClose);
                break;
            case "onError":
            case "onCoreRuntimeFatal":
                // Once the ad has loaded or is showing, core errors switch to the local banner;
                // before that they fail the load.
                if (showing || ready) {
                    mainHandler.post(() -> startFallback(type));
                } else {
                    failLoad(WasmRewardPresenter.parseLoadError(json));
                }
                break;
            default:
                break;
        }
    }

    private void handleLoaded(String json) {
        try {
            // A null snapshot is parsed as an empty object so the defaults below apply.
            JSONObject snapshot = new JSONObject(json == null ? "{}" : json);
            price = snapshot.optLong("price", 0L);
            trackId = firstNonEmpty(snapshot.optString("adn_track_id", ""), snapshot.optString("track_id", ""));
            orientation = snapshot.optInt("orientation", 0);
            preferredWidthDp = snapshot.optInt("preferred_width_dp", 0);
            int height = snapshot.optInt("preferred_height_dp", 94);
            // For example, 30 becomes 94 and 120 stays 120.
            preferredHeightDp = height >= 48 && height <= 200 ? height : 94;
            // With orientation 2 and no width given, the banner is fixed at 375 dp instead of
            // filling its parent.
            if (preferredWidthDp <= 0 && orientation == 2) {
                preferredWidthDp = 375;
            }
            copyMediaExtra(snapshot);
            // This must run after copyMediaExtra, because the correlation id is read from the
            // req_uuid it stores.
            ioniaWindowTracker = IoniaAdWindowTracker.forBanner(trackId, ioniaTriggerCorrelationId());
            enrichIonia();
        } catch (Throwable ignored) {
        }
        ready = true;
        completeLoad();
    }

    private void completeLoad() {
        // The listener is always called on the main thread; off it, the method re-posts itself.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::completeLoad);
            return;
        }
        if (disposed.get() || loadFinished) return;
        loadFinished = true;
        callbackAd = new AdapterBannerAd(this);
        TapAdNative.BannerAdListener l = loadListener;
        loadListener = null;
        if (l != null) l.onBannerAdLoad(callbackAd);
    }

    private void failLoad(Exception error) {
        // Only the first failure proceeds; the timing is taken on the caller's thread before any
        // post, so it reflects whether the core load had been dispatched.
        WasmAdnLoadAttempt.FailureTiming timing = loadAttempt.markFailed();
        if (timing == WasmAdnLoadAttempt.FailureTiming.ALREADY_FAILED) {
            return;
        }
        boolean beforeAdLoadDispatch = timing == WasmAdnLoadAttempt.FailureTiming.BEFORE_AD_LOAD;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> failLoadOnMain(error, beforeAdLoadDispatch));
            return;
        }
        failLoadOnMain(error, beforeAdLoadDispatch);
    }

    private void failLoadOnMain(Exception error, boolean beforeAdLoadDispatch) {
        if (disposed.get() || loadFinished) {
            return;
        }
        disposeCore();
        // Failures before the core load was sent still deliver an ad, backed by the local shell,
        // through completeLoad.
        if (beforeAdLoadDispatch) {
            fallbackOnly = true;
            ready = true;
            trackId = "dirichlet-extreme-banner";
            mediaExtraInfo.put("extreme_fallback", Boolean.TRUE);
            completeLoad();
            return;
        }
        loadFinished = true;
        TapAdNative.BannerAdListener l = loadListener;
        loadListener = null;
        if (l != null) {
            l.onError(
                    WasmRewardPresenter.resolvePublicLoadErrorCode(error, ErrorCodeEnum.INTERNAL_ERROR.getCode()),
                    WasmRewardPresenter.loadErrorMessage(error));
        }
    }

    /**
     * Built once and cached in root. Returns null after dispose or once the original context has
     * been collected.
     */
    private FrameLayout bannerView() {
        if (disposed.get()) return null;
        if (root != null) return root;
        Context c = viewContextRef.get();
        if (c == null) return null;
        FrameLayout created = new FrameLayout(c) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // Touches are fed to the window tracker before the normal dispatch, and the
                // dispatch result is left unchanged.
                IoniaAdWindowTracker tracker = ioniaWindowTracker;
                if (tracker != null) tracker.onTouchEvent(ev);
                return super.dispatchTouchEvent(ev);
            }
        };
        created.setBackgroundColor(Color.WHITE);
        created.setMinimumHeight(dp(created, preferredHeightDp));
        int width = preferredWidthDp > 0 ? dp(created, preferredWidthDp) : ViewGroup.LayoutParams.MATCH_PARENT;
        created.setLayoutParams(new FrameLayout.LayoutParams(width, dp(created, preferredHeightDp)));
        created.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Each attach calls beginPresent, but only the first passes its showing check;
                // later re-attaches of a shown banner just resume tracking.
                beginPresent(created);
                if (shown) {
                    notifyIoniaShown();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                notifyIoniaHidden();
            }
        });
        root = created;
        return created;
    }

    private void beginPresent(FrameLayout view) {
        // Presentation uses up the ready state, so isValid turns false and a second attach does
        // nothing.
        if (disposed.get() || showing || !ready) return;
        showing = true;
        ready = false;
        if (fallbackOnly) {
            startFallback("embedded shell");
            return;
        }
        WasmAdInstance instance = instance();
        if (instance == null) {
            startFallback("Core Banner instance unavailable");
            return;
        }
        // The surface is registered again because the registration from prepareOnRuntime may no
        // longer be in place by show time.
        DirichletRuntime.getInstance().registerAdSurface(instance.instanceId(), instance.module(), this, this);
        hostToken = InlineAdSurfaceHost.register(view, AdType.Banner);
        // A token of zero or less means the view could not be hosted.
        if (hostToken <= 0) {
            startFallback("Banner inline host registration failed");
            return;
        }
        // The result arrives asynchronously. An admission rejection disposes the ad with no
        // fallback, and any other result of zero or less draws the local banner. Both cases are
        // skipped once onAdShow has fired or the ad is disposed.
        instance.module().callInt(FN_PRESENT, result -> {
            if (ShowHostFacts.isAdmissionRejection(result) && !shown && !disposed.get()) {
                dispose();
                return;
            }
            if (result <= 0 && !shown && !disposed.get()) {
                startFallback("Core Banner surface attach failed: " + result);
            }
        }, instance.instanceId(), hostToken, 1, ShowHostFacts.forInline(view));
    }

    private void startFallback(String reason) {
        // Runs at most once per presenter. Tracking stops because the fallback has no tracker.
        if (disposed.get() || fallbackActive) {
            return;
        }
        notifyIoniaHidden();
        ioniaWindowTracker = null;
        if (hostToken > 0) {
            // The host may hand back its view, which then replaces root as the drawing target.
            FrameLayout taken = InlineAdSurfaceHost.takeOverForFallback(hostToken);
            if (taken != null) {
                root = taken;
            }
            hostToken = -1;
        }
        disposeCore();
        // With no view to draw into, the core is still released but nothing is shown or reported.
        if (root == null) {
            return;
        }
        fallbackOnly = true;
        fallbackActive = true;
        price = 0L;
        trackId = "dirichlet-extreme-banner";
        synchronized (mediaExtraInfo) {
            mediaExtraInfo.clear();
            mediaExtraInfo.put("extreme_fallback", Boolean.TRUE);
        }
        renderFallback(root);
        // onAdShow is forwarded only if the core never reported it, so the listener sees it once.
        if (!shown) {
            shown = true;
            forward("onAdShow");
        }
        mainHandler.postDelayed(fallbackValid, FALLBACK_VALID_DELAY_MS);
    }

    private void renderFallback(FrameLayout target) {
        // Any views left from the core surface are removed, so the image and close button fill the
        // whole view.
        target.removeAllViews();
        target.setBackgroundColor(Color.WHITE);
        ImageView image = new ImageView(target.getContext());
        image.setImageResource(R.drawable.tapad_banner_extreme_fallback);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setClickable(false);
        target.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView close = new TextView(target.getContext());
        close.setText("\u00d7");
        close.setTextColor(Color.WHITE);
        close.setTextSize(16);
        close.setGravity(Gravity.CENTER);
        GradientDrawable circle = new GradientDrawable();
        // Translucent black circle behind the white close glyph.
        circle.setColor(0x99000000);
        circle.setShape(GradientDrawable.OVAL);
        close.setBackground(circle);
        close.setOnClickListener(v -> finishWithClose());
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(dp(target, 24), dp(target, 24), Gravity.TOP | Gravity.RIGHT);
        closeLp.topMargin = dp(target, 6);
        closeLp.rightMargin = dp(target, 6);
        target.addView(close, closeLp);
    }

    /**
     * The disposed check means a core close event and a tap on the close button together produce
     * only one onAdClose.
     */
    private void finishWithClose() {
        if (disposed.get()) {
            return;
        }
        TapBannerAd.BannerInteractionListener listener = interactionListener;
        if (listener != null) {
            listener.onAdClose();
        }
        dispose();
    }

    /**
     * This shares a lock with the publishing step in prepareOnRuntime, so an instance created
     * during a dispose is never left live.
     */
    private synchronized void disposeCore() {
        WasmAdInstance instance = instanceRef.get();
        instanceRef = new WeakReference<>(null);
        if (instance != null) instance.dispose();
    }

    private WasmAdInstance instance() {
        WasmAdInstance current = instanceRef.get();
        // An instance that has been disposed counts as absent.
        return current == null || current.isDisposed() ? null : current;
    }

    /**
     * False while showing or after dispose. A fallback-only ad is valid while ready. Otherwise the
     * core is asked directly, where 1 means ready, and any exception counts as not ready.
     */
    private boolean isValid() {
        WasmAdInstance instance = instance();
        if (showing || disposed.get()) return false;
        if (fallbackOnly) return ready;
        if (instance == null) return false;
        try {
            return instance.module().callIntSync(FN_IS_READY, instance.instanceId()) == 1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Does nothing without a live instance, for example in fallback. A null payload is sent as an
     * empty JSON object.
     */
    private void reportBidding(boolean win, Map<String, Object> payload) {
        WasmAdInstance instance = instance();
        if (instance == null) return;
        try {
            JSONObject snapshot = payload == null ? new JSONObject() : new JSONObject(payload);
            instance.module().callVoid(
                    win ? FN_WIN : FN_LOSS, instance.instanceId(), snapshot.toString());
        } catch (Throwable ignored) {
        }
    }

    private void enrichIonia() {
        Object reqUuid;
        synchronized (mediaExtraInfo) {
            reqUuid = mediaExtraInfo.get("req_uuid");
        }
        // A missing req_uuid is passed as an empty string.
        IoniaIdentityManager.getInstance().enrichAfterGetAds(reqUuid == null ? "" : String.valueOf(reqUuid));
    }

    private String ioniaTriggerCorrelationId() {
        synchronized (mediaExtraInfo) {
            Object reqUuid = mediaExtraInfo.get("req_uuid");
            return reqUuid == null ? "" : String.valueOf(reqUuid);
        }
    }

    private void notifyIoniaShown() {
        IoniaAdWindowTracker tracker = ioniaWindowTracker;
        if (tracker != null) {
            tracker.onShown();
        }
    }

    private void notifyIoniaHidden() {
        IoniaAdWindowTracker tracker = ioniaWindowTracker;
        if (tracker != null) {
            tracker.onHidden();
        }
    }

    private void forward(String type) {
        TapBannerAd.BannerInteractionListener l = interactionListener;
        if (l == null) return;
        switch (type) {
            case "onAdShow": l.onAdShow(); break;
            case "onAdValidShow": l.onAdValidShow(); break;
            case "onAdClick": l.onAdClick(); break;
            default: break;
        }
    }

    /**
     * The map is built aside and swapped in under the lock, so getMediaExtraInfo never sees a
     * half-filled map.
     */
    private void copyMediaExtra(JSONObject snapshot) {
        Map<String, Object> copy = WasmAdMediaExtraInfo.fromLoadPayload(snapshot);
        copy.put("bid_price", price);
        putIfNotEmpty(copy, "adn_track_id", trackId);
        putIfNotEmpty(copy, "request_id", snapshot.optString("request_id", request.requestId));
        String reqUuid = snapshot.optString("req_uuid", "");
        putIfNotEmpty(copy, "req_uuid", reqUuid);
        // For example, an empty req_uuid with request id "r1" gives a trace_id of "r1".
        putIfNotEmpty(copy, "trace_id", firstNonEmpty(reqUuid, request.requestId));
        synchronized (mediaExtraInfo) {
            mediaExtraInfo.clear();
            mediaExtraInfo.putAll(copy);
        }
    }

    public void dispose() {
        // compareAndSet makes teardown run once. The delayed valid-show is cancelled first, then
        // tracking, the host token, the core instance and the view are released.
        if (!disposed.compareAndSet(false, true)) return;
        mainHandler.removeCallbacks(fallbackValid);
        notifyIoniaHidden();
        ioniaWindowTracker = null;
        if (hostToken > 0) {
            InlineAdSurfaceHost.release(hostToken);
            hostToken = -1;
        }
        disposeCore();
        if (root != null && root.getParent() instanceof ViewGroup) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        if (root != null) root.removeAllViews();
        root = null;
        ready = false;
        showing = false;
        fallbackActive = false;
        // Clearing the listeners stops any callback already posted from reaching the app after
        // dispose.
        loadListener = null;
        interactionListener = null;
    }

    private static void putIfNotEmpty(Map<String, Object> target, String key, String value) {
        if (!TextUtils.isEmpty(value)) target.put(key, value);
    }

    private static String firstNonEmpty(String left, String right) {
        // A null right side yields an empty string, so the result is never null.
        return TextUtils.isEmpty(left) ? (right == null ? "" : right) : left;
    }

    private static int dp(View view, int value) {
        float density = view.getResources().getDisplayMetrics().density;
        // A density of zero or less is treated as 1. For example, 94 dp at density 2.5 rounds to
        // 235 px.
        return Math.round(value * (density <= 0f ? 1f : density));
    }

    /**
     * Public face of the presenter; each call is delegated to it.
     */
    public static final class AdapterBannerAd implements TapBannerAd {
        private final WasmBannerPresenter presenter;

        public AdapterBannerAd(WasmBannerPresenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public void sendWinNotification(Map<String, Object> payload) {
            presenter.reportBidding(true, payload);
        }

        @Override
        public void sendLossNotification(Map<String, Object> payload) {
            presenter.reportBidding(false, payload);
        }

        @Override
        public Map<String, Object> getMediaExtraInfo() {
            synchronized (presenter.mediaExtraInfo) {
                // Returns a copy taken under the lock, so callers may change it freely.
                return new HashMap<>(presenter.mediaExtraInfo);
            }
        }

        @Override
        public long getPrice() {
            return presenter.price;
        }

        @Override
        public View getBannerView() {
            return presenter.bannerView();
        }

        @Override
        public void setBannerInteractionListener(BannerInteractionListener listener) {
            presenter.interactionListener = listener;
        }

        /**
         * Adds the banner to the activity's content view, at the top when gravityHorizontal is 0
         * and at the bottom otherwise. It is first detached from any current parent, and a
         * negative margin becomes 0.
         */
        @Override
        public void show(Activity activity, int gravityHorizontal, int marginPx) {
            if (activity == null) return;
            View banner = getBannerView();
            if (banner == null) return;
            if (banner.getParent() instanceof ViewGroup) {
                ((ViewGroup) banner.getParent()).removeView(banner);
            }
            // The content view is cast to FrameLayout before the null check.
            ViewGroup decor = (FrameLayout) activity.findViewById(android.R.id.content);
            if (decor == null) return;
            int height = dp(banner, presenter.preferredHeightDp);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    presenter.preferredWidthDp > 0 ? dp(banner, presenter.preferredWidthDp) : ViewGroup.LayoutParams.MATCH_PARENT,
                    height,
                    gravityHorizontal == 0 ? Gravity.TOP : Gravity.BOTTOM);
            if (gravityHorizontal == 0) {
                lp.topMargin = Math.max(0, marginPx);
            } else {
                lp.bottomMargin = Math.max(0, marginPx);
            }
            decor.addView(banner, lp);
        }

        @Override
        public boolean isValid() {
            return presenter.isValid();
        }

        @Override
        public void dispose() {
            presenter.dispose();
        }
    }
}
