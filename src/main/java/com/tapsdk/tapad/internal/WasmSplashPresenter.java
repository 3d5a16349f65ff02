/*
 * Loads and presents a splash ad through a Core Wasm instance, and falls back to a local Android
 * view. The load path goes from load through WasmCoreModuleLoader to prepare, which checks the six
 * exports. prepareOnRuntime then creates the instance and dispatches ad_load, and Core answers
 * through onCallback; onSplashAdLoaded fills price, ids, expiry and media extras, then hands an
 * AdapterSplashAd to the listener on the main thread. Showing starts when the container from
 * splashView is attached: beginPresent registers an inline host and asks Core to present into it.
 * A rejected admission disposes the presenter; other failures switch to AndroidSplashFallback in
 * the same container. The disposed, loadFinished, ready, showing and fallbackActive flags make
 * each load finish once and each show or fallback start once.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapSplashAd;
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
 * Splash ad backed by a Wasm Core instance, with a local Android fallback view
 * used when the Core surface cannot be presented.
 */
public final class WasmSplashPresenter implements AdCallbackListener {

    private static final String TAG = "WasmSplashPresenter";
    /**
     * Names of Core exports; prepare requires all six on the module before it creates an instance.
     */
    private static final String FN_LOAD = "ad_load_instance";
    private static final String FN_IS_READY = "ad_is_ready_instance";
    private static final String FN_PRESENT = "ad_present_splash_instance_v2";
    private static final String FN_RENDER = "ad_render_splash";
    private static final String FN_WIN = "ad_send_win_notification_instance";
    private static final String FN_LOSS = "ad_send_loss_notification_instance";

    private final Context context;
    private final AdRequest request;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Records whether ad_load was dispatched and whether a failure was already marked; failLoad
     * reads this to choose between the fallback and an error.
     */
    private final WasmAdnLoadAttempt loadAttempt = new WasmAdnLoadAttempt();
    private final Map<String, Object> mediaExtraInfo = new HashMap<>();
    /**
     * Set once by dispose; callbacks, load steps and show steps all check it first.
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);

    /**
     * Starts empty, is published in prepareOnRuntime under the same lock disposeCore uses, and is
     * cleared by disposeCore; instance() also hides instances that report themselves disposed.
     */
    private WeakReference<WasmAdInstance> instanceRef = new WeakReference<>(null);
    private TapAdNative.SplashAdListener loadListener;
    private AdapterSplashAd callbackAd;
    private TapSplashAd.AdInteractionListener interactionListener;
    private FrameLayout root;
    /**
     * Set by the static factory or by a failure before ad_load; beginPresent then goes straight to
     * the fallback.
     */
    private boolean fallbackOnly;
    /**
     * True while a fallback session runs; it stops onAdClose from disposing and stops a second
     * fallback from starting.
     */
    private boolean fallbackActive;
    private boolean loadFinished;
    /**
     * True once Core reported onAdShow or a fallback started; after that a failed present result
     * no longer starts a fallback, and reattaching re-sends the shown notification.
     */
    private boolean shown;
    private volatile boolean showing;
    /**
     * Means loaded and not yet presented; beginPresent clears it while setting showing, so isValid
     * turns false once a show begins.
     */
    private volatile boolean ready;
    private long price;
    private String trackId = "";
    private String imageUrl = "";
    /**
     * -1 means no inline host is held; positive tokens from InlineAdSurfaceHost.register are
     * either released or taken over, and then reset.
     */
    private int hostToken = -1;
    private AndroidSplashFallback.Session fallbackSession;
    /**
     * Seconds from the payload's expire_time, clamped at 0; it stays 0 when the field is absent or
     * the payload fails to parse.
     */
    private volatile long expirationEpochSeconds;

    private IoniaAdWindowTracker ioniaWindowTracker;

    public WasmSplashPresenter(Context context, AdRequest request) {
        // Only the application context is kept; views are built from the Activity passed to
        // splashView.
        this.context = context.getApplicationContext();
        this.request = request;
    }

    public void load(TapAdNative.SplashAdListener listener) {
        this.loadListener = listener;
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // Module loading completes asynchronously: success continues in prepare, and errors go
        // through failLoad, where loadAttempt decides the outcome.
        WasmCoreModuleLoader.load(runtime, new WasmCoreModuleLoader.Callback() {
            @Override
            public void onLoaded(WasmModule module) {
                prepare(runtime, module);
            }

            @Override
            public void onError(Exception error) {
                failLoad(error);
            }
        });
    }

    /**
     * Creates a splash ad that only shows the local fallback view.
     */
    public static TapSplashAd fallbackOnly(Context context) {
        // Never loaded, so the request is not sent; the presenter is ready at once and its first
        // attach shows the fallback with an empty image URL.
        AdRequest request = new AdRequest.Builder().withSpaceId(0L).build();
        WasmSplashPresenter presenter = new WasmSplashPresenter(context, request);
        presenter.fallbackOnly = true;
        presenter.ready = true;
        presenter.callbackAd = new AdapterSplashAd(presenter);
        return presenter.callbackAd;
    }

    public void dispose() {
        // compareAndSet lets only the first caller, on any thread, run the teardown.
        if (!disposed.compareAndSet(false, true)) {
            return;
        }
        // The hidden notification must go out before the tracker reference is dropped.
        notifyIoniaHidden();
        ioniaWindowTracker = null;
        // Teardown order: fallback session, inline host token, Core instance, then the view.
        releaseFallbackSession();
        releaseHostedSurface();
        disposeCore();
        if (root != null && root.getParent() instanceof ViewGroup) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        if (root != null) {
            root.removeAllViews();
        }
        root = null;
        ready = false;
        showing = false;
        loadListener = null;
        interactionListener = null;
    }

    private void prepare(final DirichletRuntime runtime, final WasmModule module) {
        // A failure posted earlier may already have finished the load, so preparation stops here.
        if (disposed.get() || loadFinished) {
            return;
        }
        final String[] exports = new String[]{
                FN_LOAD, FN_IS_READY, FN_PRESENT, FN_RENDER, FN_WIN, FN_LOSS
        };
        // A missing export fails the load before any instance exists, so nothing needs disposing.
        for (String export : exports) {
            if (!module.hasFunction(export)) {
                failLoad(new IllegalStateException("Core Splash export missing: " + export));
                return;
            }
        }
        // A false result means the task was not queued, so the load would otherwise never finish.
        if (!runtime.runOnRuntimeQueue(() -> prepareOnRuntime(runtime, module))) {
            failLoad(new IllegalStateException("Core runtime queue unavailable"));
        }
    }

    private void prepareOnRuntime(final DirichletRuntime runtime, final WasmModule module) {
        try {
            // The publisher must be installed on this module before ad_load.
            if (!AdnRuntimeBootstrap.getInstance().ensurePublisherInstalled(context, runtime, module)) {
                failLoad(new IllegalStateException("ADN publisher is not initialized"));
                return;
            }
            // The instance reports back through onCallback.
            WeakReference<WasmAdInstance> ref = WasmAdInstance.create(module, this::onCallback);
            WasmAdInstance created = ref.get();
            // A dispose that ran during creation leaves an instance nobody would release, so it is
            // disposed here.
            if (created == null || disposed.get()) {
                if (created != null) {
                    created.dispose();
                }
                failLoad(new IllegalStateException("Core Splash instance creation failed"));
                return;
            }
            // Checked and published under disposeCore's lock: a dispose either finds the instance
            // or has already marked the presenter disposed, and then the instance is released here.
            synchronized (this) {
                if (disposed.get()) {
                    created.dispose();
                    return;
                }
                instanceRef = ref;
            }
            // Registered without an Activity at this point; beginPresent registers again with the
            // Activity once the view is attached.
            runtime.registerAdSurface(created.instanceId(), module, WasmSplashPresenter.this, WasmSplashPresenter.this);
            JSONObject requestJson = WasmAdnLoadRequest.create(request);
            // The dispatch mark is set before the call, so the FailureTiming that failLoad later
            // reads reflects whether ad_load was reached.
            if (!loadAttempt.tryMarkAdLoadDispatched()) {
                return;
            }
            // Asynchronous results come back as onSplashAdLoaded or onSplashAdError.
            module.callVoidSync(FN_LOAD, created.instanceId(), "splash", requestJson.toString());
        } catch (Throwable t) {
            // Any throwable during preparation, including JSON building or the Core call, fails
            // the load.
            failLoad(new RuntimeException("Core Splash preparation failed", t));
        }
    }

    @Override
    public void onCallback(String name, String dataJson) {
        if (disposed.get()) {
            return;
        }
        switch (name) {
            case "onSplashAdLoaded":
                handleLoaded(dataJson);
                break;
            case "onSplashAdError":
                failLoad(WasmRewardPresenter.parseLoadError(dataJson));
                break;
            case "onAdShow":
                // Marking shown first prevents a later present result or error from replacing an
                // ad Core has already shown.
                shown = true;
                notifyIoniaShown();
                forward(name);
                break;
            case "onAdValidShow":
            case "onAdClick":
            case "onAdSkip":
            case "onAdTimeOver":
                forward(name);
                break;
            case "onAdClose":
                // While the fallback runs, finishFallback owns the teardown and sends skip or
                // time-over first.
                if (!fallbackActive) {
                    dispose();
                }
                break;
            case "onError":
            case "onCoreRuntimeFatal":
                // After the load completes (ready) or during a show, errors switch to the
                // fallback; before that they fail the load. For example, onError between
                // onSplashAdLoaded and getSplashView disposes Core with no container yet, so the
                // later attach finds no instance and shows the fallback.
                if (showing || ready) {
                    handleShowError(name);
                } else {
                    failLoad(WasmRewardPresenter.parseLoadError(dataJson));
                }
                break;
            case "onVideoError":
                // Always switches to the fallback, whatever the load or show state.
                handleShowError("Core Splash video failed");
                break;
            default:
                break;
        }
    }

    private void handleLoaded(String dataJson) {
        try {
            // A null payload is parsed as an empty object, so every field takes its default.
            JSONObject object = new JSONObject(dataJson == null ? "{}" : dataJson);
            price = object.optLong("price", 0L);
            // adn_track_id wins over track_id when both are present and non-empty.
            trackId = firstNonEmpty(object.optString("adn_track_id", ""), object.optString("track_id", ""));
            imageUrl = object.optString("image_url", "");
            expirationEpochSeconds = Math.max(0L, object.optLong("expire_time", 0L));
            // Must run after price and trackId are set, since copyMediaExtra reads both.
            copyMediaExtra(object);
            // The tracker's correlation id is req_uuid read back from the media extras, so this
            // follows copyMediaExtra.
            ioniaWindowTracker = IoniaAdWindowTracker.forFullscreen(trackId, ioniaTriggerCorrelationId());
            enrichIonia();
        } catch (Throwable t) {
            // A malformed payload still completes the load.
        }
        // Reached even when parsing threw, so the ad still loads with whatever fields were set.
        ready = true;
        completeLoad();
    }

    private void enrichIonia() {
        String requestId;
        // mediaExtraInfo is locked because AdapterSplashAd copies it from caller threads.
        synchronized (mediaExtraInfo) {
            Object raw = mediaExtraInfo.get("req_uuid");
            requestId = raw == null ? "" : String.valueOf(raw);
        }
        IoniaIdentityManager.getInstance().enrichAfterGetAds(requestId);
    }

    private String ioniaTriggerCorrelationId() {
        synchronized (mediaExtraInfo) {
            Object raw = mediaExtraInfo.get("req_uuid");
            return raw == null ? "" : String.valueOf(raw);
        }
    }

    private void notifyIoniaShown() {
        if (ioniaWindowTracker != null) {
            ioniaWindowTracker.onShown();
        }
    }

    private void notifyIoniaHidden() {
        if (ioniaWindowTracker != null) {
            ioniaWindowTracker.onHidden();
        }
    }

    private void copyMediaExtra(JSONObject source) {
        Map<String, Object> parsed = WasmAdMediaExtraInfo.fromLoadPayload(source);
        // Payload fields come first, then fixed keys override them. With req_uuid empty and
        // requestId "r1", request_id and trace_id both become "r1" when the payload has no
        // request_id, and no req_uuid key is added.
        parsed.put("bid_price", price);
        putIfNotEmpty(parsed, "adn_track_id", trackId);
        putIfNotEmpty(parsed, "request_id", source.optString("request_id", request.requestId));
        String ioniaReq = source.optString("req_uuid", "");
        putIfNotEmpty(parsed, "req_uuid", ioniaReq);
        putIfNotEmpty(parsed, "trace_id", firstNonEmpty(ioniaReq, request.requestId));
        synchronized (mediaExtraInfo) {
            // Clear and putAll run under one lock, so readers never see a half-replaced map.
            mediaExtraInfo.clear();
            mediaExtraInfo.putAll(parsed);
        }
    }

    private View splashView(final Activity activity) {
        if (disposed.get() || activity == null) {
            return null;
        }
        // Repeated calls return the same container, which lets the show methods compare parents.
        if (root != null) {
            return root;
        }
        // Inline container that hosts the Core splash surface and forwards touches to the tracker.
        final FrameLayout view = new FrameLayout(activity) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                // The tracker is read into a local once per event, because dispose can null it
                // between check and use.
                IoniaAdWindowTracker tracker = ioniaWindowTracker;
                if (tracker != null) {
                    tracker.onTouchEvent(event);
                }
                return super.dispatchTouchEvent(event);
            }
        };
        view.setBackgroundColor(0xFF000000);
        view.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Every attach calls beginPresent, but the showing guard lets only the first
                // attach present; moving the view later only updates the tracker.
                beginPresent(activity, view);
                if (shown) {
                    notifyIoniaShown();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                notifyIoniaHidden();
            }
        });
        root = view;
        return view;
    }

    /** Presents the Core splash surface once the container is attached. */
    private void beginPresent(final Activity activity, final FrameLayout surface) {
        // Only the first attach after a load proceeds.
        if (disposed.get() || showing || !ready) {
            return;
        }
        showing = true;
        ready = false;
        if (fallbackOnly) {
            startFallback("embedded shell");
            return;
        }
        final WasmAdInstance instance = instance();
        if (instance == null) {
            startFallback("Core Splash instance unavailable");
            return;
        }
        // Registered again, this time with the Activity.
        DirichletRuntime.getInstance().registerAdSurface(
                instance.instanceId(), instance.module(), this, this, activity);
        hostToken = InlineAdSurfaceHost.register(surface, AdType.SplashAd);
        // Non-positive tokens mean registration failed.
        if (hostToken <= 0) {
            startFallback("Splash inline host registration failed");
            return;
        }
        // The callback gets Core's result code. A rejected admission before any show disposes the
        // presenter with no fallback; any other code of 0 or less before a show starts the
        // fallback; positive codes leave Core to drive the callbacks.
        instance.module().callInt(FN_PRESENT, code -> {
            // Admission rejected: release the presenter without a fallback.
            if (ShowHostFacts.isAdmissionRejection(code) && !shown && !disposed.get()) {
                dispose();
                return;
            }
            if (code <= 0 && !shown && !disposed.get()) {
                startFallback("Core Splash surface attach failed: " + code);
            }
        }, instance.instanceId(), hostToken, ShowHostFacts.forInline(surface));
    }

    private void failLoad(Exception error) {
        WasmAdnLoadAttempt.FailureTiming timing = loadAttempt.markFailed();
        // Only the first failure is handled; later ones are dropped.
        if (timing == WasmAdnLoadAttempt.FailureTiming.ALREADY_FAILED) {
            return;
        }
        final boolean beforeAdLoad = timing == WasmAdnLoadAttempt.FailureTiming.BEFORE_AD_LOAD;
        // The listener and view state are only touched on the main thread, so callers on other
        // threads hand off here.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> failLoadOnMain(error, beforeAdLoad));
            return;
        }
        failLoadOnMain(error, beforeAdLoad);
    }

    private void failLoadOnMain(Exception error, boolean beforeAdLoad) {
        if (disposed.get() || loadFinished) {
            return;
        }
        // The Core instance is released in both branches.
        disposeCore();
        if (beforeAdLoad) {
            // Failures before ad_load was dispatched still complete the load with the fallback view.
            fallbackOnly = true;
            ready = true;
            completeLoad();
            return;
        }
        // Set before the callback, and the listener is cleared, so onError runs at most once.
        loadFinished = true;
        TapAdNative.SplashAdListener listener = loadListener;
        loadListener = null;
        if (listener != null) {
            // The public code is resolved from the exception, with INTERNAL_ERROR as the default.
            listener.onError(WasmRewardPresenter.resolvePublicLoadErrorCode(
                            error, ErrorCodeEnum.INTERNAL_ERROR.getCode()),
                    WasmRewardPresenter.loadErrorMessage(error));
        }
    }

    private void forward(String name) {
        // Events that arrive before setSplashInteractionListener is called are dropped.
        TapSplashAd.AdInteractionListener listener = interactionListener;
        if (listener == null) {
            return;
        }
        switch (name) {
            case "onAdShow":
                listener.onAdShow();
                break;
            case "onAdValidShow":
                listener.onAdValidShow();
                break;
            case "onAdClick":
                listener.onAdClick();
                break;
            case "onAdSkip":
                listener.onAdSkip();
                break;
            case "onAdTimeOver":
                listener.onAdTimeOver();
                break;
            default:
                break;
        }
    }

    private void handleShowError(String reason) {
        // Posted to the main looper because startFallback swaps views and registers view
        // callbacks.
        mainHandler.post(() -> startFallback(reason));
    }

    private void startFallback(String reason) {
        if (disposed.get() || fallbackActive) {
            return;
        }
        // Take the hosted container back so the fallback view can be shown in it.
        if (hostToken > 0) {
            FrameLayout hosted = InlineAdSurfaceHost.takeOverForFallback(hostToken);
            if (hosted != null) {
                root = hosted;
            }
            hostToken = -1;
        }
        disposeCore();
        // With no container yet, Core is still disposed; a later beginPresent then finds no
        // instance and tries the fallback again.
        if (root == null) {
            return;
        }
        fallbackActive = true;
        shown = true;
        // The session is kept so dispose can release it.
        fallbackSession = AndroidSplashFallback.show(root, imageUrl, new AndroidSplashFallback.Listener() {
            @Override
            public void onShow(long durationMs) {
                notifyIoniaShown();
                TapSplashAd.AdInteractionListener listener = interactionListener;
                if (listener != null) {
                    listener.onAdShow();
                }
            }

            @Override
            public void onValidShow() {
                TapSplashAd.AdInteractionListener listener = interactionListener;
                if (listener != null) {
                    listener.onAdValidShow();
                }
            }

            @Override
            public void onFinished(boolean skipped) {
                finishFallback(skipped);
            }
        });
    }

    private void finishFallback(boolean skipped) {
        // fallbackActive makes this run once per fallback.
        if (!fallbackActive || disposed.get()) {
            return;
        }
        fallbackActive = false;
        TapSplashAd.AdInteractionListener listener = interactionListener;
        if (listener != null) {
            if (skipped) {
                listener.onAdSkip();
            } else {
                listener.onAdTimeOver();
            }
        }
        // Teardown comes after the skip or time-over callback, so the listener still gets its
        // final event.
        dispose();
    }

    private void completeLoad() {
        // Re-posts itself, so the rest always runs on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::completeLoad);
            return;
        }
        if (disposed.get() || loadFinished) {
            return;
        }
        loadFinished = true;
        // Built only once, because loadFinished blocks any second completion.
        callbackAd = new AdapterSplashAd(this);
        TapAdNative.SplashAdListener listener = loadListener;
        loadListener = null;
        if (listener != null) {
            listener.onSplashAdLoad(callbackAd);
        }
    }

    private boolean isValid() {
        if (showing || disposed.get()) {
            return false;
        }
        // Fallback-only presenters have no Core instance.
        if (fallbackOnly) {
            return ready;
        }
        WasmAdInstance created = instance();
        if (created == null) {
            return false;
        }
        try {
            // Core reports readiness by returning 1; any throwable counts as not ready.
            return created.module().callIntSync(FN_IS_READY, created.instanceId()) == 1;
        } catch (Throwable t) {
            return false;
        }
    }

    private void reportBidding(boolean win, Map<String, Object> payload) {
        WasmAdInstance created = instance();
        // After disposeCore, for example once a fallback has started, win or loss reports become
        // no-ops.
        if (created == null) {
            return;
        }
        String fn = win ? FN_WIN : FN_LOSS;
        try {
            // A null payload is sent as "{}"; serialization and call errors are swallowed.
            JSONObject object = payload == null ? new JSONObject() : new JSONObject(payload);
            created.module().callVoid(fn, created.instanceId(), object.toString());
        } catch (Throwable ignored) {
        }
    }

    private WasmAdInstance instance() {
        WasmAdInstance created = instanceRef.get();
        return created == null || created.isDisposed() ? null : created;
    }

    /**
     * Shares the lock with prepareOnRuntime's publish step, so an instance is either seen here or
     * disposed there.
     */
    private synchronized void disposeCore() {
        WasmAdInstance created = instanceRef.get();
        // Cleared before dispose so that instance() returns null right away.
        instanceRef = new WeakReference<>(null);
        if (created != null) {
            created.dispose();
        }
    }

    private void releaseFallbackSession() {
        AndroidSplashFallback.Session session = fallbackSession;
        fallbackSession = null;
        if (session != null) {
            session.release();
        }
    }

    private void releaseHostedSurface() {
        if (hostToken > 0) {
            InlineAdSurfaceHost.release(hostToken);
            hostToken = -1;
        }
    }

    private static String firstNonEmpty(String first, String second) {
        // ("", null) gives "", and ("", "b") gives "b".
        return TextUtils.isEmpty(first) ? (second == null ? "" : second) : first;
    }

    private static void putIfNotEmpty(Map<String, Object> target, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            target.put(key, value);
        }
    }

    /**
     * Public handle given to the load listener; every call delegates to the presenter, and
     * destroyView and dispose both run the same teardown.
     */
    public static final class AdapterSplashAd implements TapSplashAd {
        private final WasmSplashPresenter presenter;

        public AdapterSplashAd(WasmSplashPresenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public void destroyView() {
            presenter.dispose();
        }

        @Override
        public View getSplashView(Activity activity) {
            return presenter.splashView(activity);
        }

        @Override
        public void dispose() {
            presenter.dispose();
        }

        @Override
        public Map<String, Object> getMediaExtraInfo() {
            synchronized (presenter.mediaExtraInfo) {
                // Callers receive a copy, so later load payloads do not change maps already handed
                // out.
                return new HashMap<>(presenter.mediaExtraInfo);
            }
        }

        @Override
        public long getExpirationTimestamp() {
            // Seconds since the epoch, 0 when unknown.
            return presenter.expirationEpochSeconds;
        }

        @Override
        public boolean isValid() {
            return presenter.isValid();
        }

        @Override
        public long getPrice() {
            return presenter.price;
        }

        @Override
        public void setSplashInteractionListener(TapSplashAd.AdInteractionListener listener) {
            // Can be set at any time; forward reads it when each event arrives.
            presenter.interactionListener = listener;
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
        public void show(Activity activity) {
            if (activity == null) {
                return;
            }
            View view = getSplashView(activity);
            View root = activity.findViewById(android.R.id.content);
            // The view is added to the Activity's content frame only when it has no parent;
            // attaching it starts presentation.
            if (view != null && root instanceof ViewGroup && view.getParent() == null) {
                ((ViewGroup) root).addView(view, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        @Override
        public void show(ViewGroup container) {
            // The Activity is taken from the container's context chain; without one, nothing is
            // shown.
            Activity activity = resolveActivity(container);
            if (activity == null) {
                return;
            }
            View view = getSplashView(activity);
            if (view != null) {
                // A view held by another parent is moved into this container; the reattach does
                // not present again.
                if (view.getParent() instanceof ViewGroup && view.getParent() != container) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                if (view.getParent() == null) {
                    container.addView(view, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
        }
    }

    /**
     * Unwraps ContextWrapper base contexts until it finds an Activity; it stops at a non-wrapper
     * or a wrapper whose base is itself.
     */
    private static Activity resolveActivity(View view) {
        if (view == null) {
            return null;
        }
        Context context = view.getContext();
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            Context next = ((ContextWrapper) context).getBaseContext();
            if (next == context) {
                return null;
            }
            context = next;
        }
        return null;
    }
}
