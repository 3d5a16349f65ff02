/*
 * Loads and shows one interstitial ad through a module-hosted runtime, and falls back to a native
 * screen when that path fails. load resolves the core module and checks that it exports all six
 * required functions. On the runtime queue it then installs the publisher, creates an instance and
 * calls the load export. The instance reports back through onCallback, whose events complete or
 * fail the load, forward show and click to the interaction listener, close the ad, or switch to
 * the native fallback. Load results, close, error and fallback steps run on the main looper.
 * dispose is one-shot and releases the fallback session, hosting activities and the core instance.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.MessageConcatenator;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapInterstitialAd;
import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.internal.ionia.IoniaAdWindowTracker;
import com.tapsdk.tapad.internal.ionia.IoniaIdentityManager;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.ShowHostFacts;
import com.tapsdk.tapad.internal.runtime.WasmAdInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.stub.BaseAdActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class WasmInterstitialPresenter implements AdCallbackListener, IoniaPlaybackSource {
    private static final String TAG = "WasmInterstitialPresenter";
    /**
     * Export names the module must provide; prepare checks every one before any of them is called.
     */
    private static final String FN_LOAD = "ad_load_instance";
    private static final String FN_IS_READY = "ad_is_ready_instance";
    private static final String FN_PRESENT = "ad_present_interstitial_instance_v2";
    private static final String FN_RENDER = "ad_render_interstitial";
    private static final String FN_WIN = "ad_send_win_notification_instance";
    private static final String FN_LOSS = "ad_send_loss_notification_instance";

    private final Context context;
    private final AdRequest request;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * failLoad asks it whether a failure came before or after the load export was dispatched, and
     * only the first failure goes on.
     */
    private final WasmAdnLoadAttempt loadAttempt = new WasmAdnLoadAttempt();
    /**
     * Replaced wholesale by copyMediaExtra and read by the Ionia getters and getMediaExtraInfo,
     * all under this map's own lock.
     */
    private final Map<String, Object> mediaExtraInfo = new HashMap<>();
    private final AtomicBoolean disposed = new AtomicBoolean(false);

    /**
     * Weakly held; instance() also treats a disposed instance as absent.
     */
    private WeakReference<WasmAdInstance> instanceRef = new WeakReference<>(null);
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    private TapAdNative.InterstitialAdListener loadListener;
    private TapInterstitialAd.InterstitialAdInteractionListener interactionListener;
    private AdapterInterstitialAd callbackAd;
    private AndroidInterstitialFallback.Session fallbackSession;
    /**
     * When set, show opens the native fallback directly and isValid just returns ready.
     */
    private boolean fallbackOnly;
    private boolean loadFinished;
    private boolean closed;
    /**
     * Set while the core runs its own fallback, so an onError during show does not also start the
     * native one.
     */
    private boolean fallbackTakeoverPending;
    private boolean fallbackActive;
    private boolean shown;
    /**
     * ready stays true from a load success until show; showing stays true from show until dispose.
     */
    private volatile boolean ready;
    private volatile boolean showing;
    private long price;
    private String trackId = "";

    public WasmInterstitialPresenter(Context context, AdRequest request) {
        // Only the application context is kept; the showing activity is held weakly in
        // activityRef.
        this.context = context.getApplicationContext();
        this.request = request;
    }

    /**
     * Builds a presenter that never touches the runtime: a space id 0 request, ready at once, a
     * fixed track id and the extreme_fallback flag, so show opens the native fallback.
     * failLoadOnMain sets the same state after an early failure.
     */
    public static TapInterstitialAd fallbackOnly(Context context) {
        WasmInterstitialPresenter presenter = new WasmInterstitialPresenter(
                context,
                new AdRequest.Builder().withSpaceId(0L).build()
        );
        presenter.fallbackOnly = true;
        presenter.ready = true;
        presenter.trackId = "dirichlet-extreme-interstitial";
        presenter.mediaExtraInfo.put("extreme_fallback", Boolean.TRUE);
        presenter.callbackAd = new AdapterInterstitialAd(presenter);
        return presenter.callbackAd;
    }

    public void load(TapAdNative.InterstitialAdListener listener) {
        // Kept until completeLoad or failLoadOnMain delivers one result and clears it.
        loadListener = listener;
        DirichletRuntime runtime = DirichletRuntime.getInstance();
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

    private void prepare(DirichletRuntime runtime, WasmModule module) {
        // A dispose or an already delivered result makes a late module callback a no-op.
        if (disposed.get() || loadFinished) {
            return;
        }
        String[] functions = {
                FN_LOAD,
                FN_IS_READY,
                FN_PRESENT,
                FN_RENDER,
                FN_WIN,
                FN_LOSS
        };
        for (String function : functions) {
            // The first missing export fails the load before any runtime work is queued.
            if (!module.hasFunction(function)) {
                failLoad(new IllegalStateException(
                        MessageConcatenator.concat(
                                "Core Interstitial export missing: ",
                                function
                        )
                ));
                return;
            }
        }
        // A false return means the task was not queued; without this failure the listener would
        // get no result.
        if (!runtime.runOnRuntimeQueue(() -> prepareOnRuntime(runtime, module))) {
            failLoad(new IllegalStateException("Core runtime queue unavailable"));
        }
    }

    private void prepareOnRuntime(DirichletRuntime runtime, WasmModule module) {
        try {
            // The publisher must be installed before an instance can be created.
            if (!AdnRuntimeBootstrap.getInstance()
                    .ensurePublisherInstalled(context, runtime, module)) {
                failLoad(new IllegalStateException("ADN publisher is not initialized"));
                return;
            }
            WeakReference<WasmAdInstance> created = WasmAdInstance.create(module, this::onCallback);
            WasmAdInstance instance = created.get();
            // An instance created after a dispose started has no owner, so it is released before
            // the failure is reported.
            if (instance == null || disposed.get()) {
                if (instance != null) {
                    instance.dispose();
                }
                failLoad(new IllegalStateException("Core Interstitial instance creation failed"));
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
            // Registers this presenter for the instance id without an activity; show registers it
            // again with the activity.
            runtime.registerAdSurface(instance.instanceId(), module, this, this);
            JSONObject loadRequest = WasmAdnLoadRequest.create(request);
            // When the attempt refuses to be marked as dispatched, the load export is not called.
            if (!loadAttempt.tryMarkAdLoadDispatched()) {
                return;
            }
            module.callVoidSync(FN_LOAD, instance.instanceId(), "interstitial", loadRequest.toString());
        } catch (Throwable error) {
            // Any throwable here, including one from the load export, becomes a load failure.
            failLoad(new RuntimeException("Core Interstitial preparation failed", error));
        }
    }

    @Override
    public void onCallback(String event, String data) {
        // Events that arrive after dispose are dropped.
        if (disposed.get()) {
            return;
        }
        switch (event) {
            case "onInterstitialAdLoaded":
                handleLoaded(data);
                break;
            case "onInterstitialAdError":
                failLoad(WasmRewardPresenter.parseLoadError(data));
                break;
            case "onAdShow":
                // Once the core has shown, a later onError closes with an error instead of
                // starting the native fallback.
                shown = true;
                fallbackTakeoverPending = false;
                forward(event);
                break;
            case "onAdValidShow":
            case "onAdClick":
                forward(event);
                break;
            case "onAdClose":
                mainHandler.post(this::finishWithClose);
                break;
            case "onFallbackTakeoverStarted":
            case "onCoreRuntimeFatal":
                fallbackTakeoverPending = true;
                break;
            case "onError":
            case "onVideoError":
                // Showing with nothing shown and no core takeover starts the native fallback,
                // while showing after a show finishes with an error. Any other case goes to
                // failLoad, which does nothing once a result was delivered, as when a takeover is
                // pending during show.
                if (showing && !fallbackTakeoverPending && !shown) {
                    mainHandler.post(() -> startFallback(event));
                } else if (showing && shown) {
                    mainHandler.post(this::finishWithError);
                } else {
                    failLoad(WasmRewardPresenter.parseLoadError(data));
                }
                break;
            case "onFallbackTerminal":
                handleFallbackTerminal(data);
                break;
            default:
                break;
        }
    }

    private void handleLoaded(String data) {
        try {
            // Null data parses as an empty object, giving price 0 and an empty track id.
            JSONObject body = new JSONObject(data == null ? "{}" : data);
            price = body.optLong("price", 0L);
            // adn_track_id wins over track_id; if both are empty the track id is "".
            trackId = firstNonEmpty(
                    body.optString("adn_track_id", ""),
                    body.optString("track_id", "")
            );
            copyMediaExtra(body);
            enrichIonia();
        } catch (Throwable ignored) {
            // Keep the platform load result independent of auxiliary metadata.
        }
        // Set even when metadata parsing threw, so the load still succeeds.
        ready = true;
        completeLoad();
    }

    private void copyMediaExtra(JSONObject body) {
        // Built off the lock and swapped in at once, so readers see either the old set or the new
        // one.
        Map<String, Object> next = WasmAdMediaExtraInfo.fromLoadPayload(body);
        next.put("bid_price", price);
        putIfNotEmpty(next, "adn_track_id", trackId);
        // The request's own id is used when the payload has no request_id.
        putIfNotEmpty(next, "request_id", body.optString("request_id", request.requestId));
        String reqUuid = body.optString("req_uuid", "");
        putIfNotEmpty(next, "req_uuid", reqUuid);
        // For example, an empty req_uuid and a request id "r1" give trace_id "r1".
        putIfNotEmpty(next, "trace_id", firstNonEmpty(reqUuid, request.requestId));
        synchronized (mediaExtraInfo) {
            mediaExtraInfo.clear();
            mediaExtraInfo.putAll(next);
        }
    }

    private void enrichIonia() {
        final String reqUuid;
        synchronized (mediaExtraInfo) {
            Object value = mediaExtraInfo.get("req_uuid");
            reqUuid = value == null ? "" : String.valueOf(value);
        }
        IoniaIdentityManager.getInstance().enrichAfterGetAds(reqUuid);
    }

    private void completeLoad() {
        // Reposts itself so the listener is always called on the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::completeLoad);
            return;
        }
        // Checked again on the main thread, since a failure or dispose may have been handled
        // first.
        if (disposed.get() || loadFinished) {
            return;
        }
        loadFinished = true;
        // A fallback-only completion also gets its adapter here.
        callbackAd = new AdapterInterstitialAd(this);
        TapAdNative.InterstitialAdListener listener = loadListener;
        loadListener = null;
        if (listener != null) {
            listener.onInterstitialAdLoad(callbackAd);
        }
    }

    private void failLoad(Exception error) {
        // A repeated failure returns ALREADY_FAILED and is ignored.
        WasmAdnLoadAttempt.FailureTiming timing = loadAttempt.markFailed();
        if (timing == WasmAdnLoadAttempt.FailureTiming.ALREADY_FAILED) {
            return;
        }
        boolean beforeAdLoad = timing == WasmAdnLoadAttempt.FailureTiming.BEFORE_AD_LOAD;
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
        // The core instance is released before either outcome is delivered.
        disposeCore();
        // An early failure is reported as a successful load in fallback-only mode, so show later
        // opens the native fallback.
        if (beforeAdLoad) {
            fallbackOnly = true;
            ready = true;
            trackId = "dirichlet-extreme-interstitial";
            mediaExtraInfo.put("extreme_fallback", Boolean.TRUE);
            completeLoad();
            return;
        }
        loadFinished = true;
        CommonListener listener = loadListener;
        loadListener = null;
        if (listener != null) {
            // The public code is taken from the error, with INTERNAL_ERROR as the default.
            listener.onError(
                    WasmRewardPresenter.resolvePublicLoadErrorCode(
                            error,
                            ErrorCodeEnum.INTERNAL_ERROR.getCode()
                    ),
                    WasmRewardPresenter.loadErrorMessage(error)
            );
        }
    }

    private void show(Activity activity) {
        // An ad that is not valid or an unusable activity ends the ad with onAdError and a
        // dispose.
        if (!isValid() || activity == null || activity.isFinishing() || activity.isDestroyed()) {
            finishWithError();
            return;
        }
        // Setting showing first makes isValid return false and routes later onError events to
        // fallback or finish.
        showing = true;
        ready = false;
        activityRef = new WeakReference<>(activity);
        if (fallbackOnly) {
            startFallback("embedded shell");
            return;
        }
        WasmAdInstance instance = instance();
        if (instance == null) {
            startFallback("Core Interstitial instance unavailable");
            return;
        }
        try {
            // Registers the surface again, now with the activity the ad attaches to.
            DirichletRuntime.getInstance()
                    .registerAdSurface(instance.instanceId(), instance.module(), this, this, activity);
            instance.module().callInt(
                    FN_PRESENT,
                    result -> {
                        // An admission rejection ends the ad with an error and no fallback; any
                        // other result of zero or below, such as 0, starts the native fallback
                        // with reason "...: 0".
                        if (ShowHostFacts.isAdmissionRejection(result) && !shown && !disposed.get()) {
                            finishWithError();
                            return;
                        }
                        if (result <= 0 && !shown && !disposed.get()) {
                            mainHandler.post(() -> startFallback(
                                    "Core Interstitial surface attach failed: " + result
                            ));
                        }
                    },
                    instance.instanceId(),
                    ShowHostFacts.forFullscreen(activity, false)
            );
        } catch (Throwable error) {
            // A throw while presenting also falls back to the native screen.
            startFallback("Core Interstitial show failed");
        }
    }

    private boolean isValid() {
        WasmAdInstance instance = instance();
        // Showing or disposed presenters are never valid; without fallback, only a synchronous
        // ready result of exactly 1 counts.
        if (showing || disposed.get()) {
            return false;
        }
        if (fallbackOnly) {
            return ready;
        }
        if (instance == null) {
            return false;
        }
        try {
            return instance.module().callIntSync(FN_IS_READY, instance.instanceId()) == 1;
        } catch (Throwable error) {
            return false;
        }
    }

    private void reportBidding(boolean win, Map<String, Object> map) {
        WasmAdInstance instance = instance();
        if (instance == null) {
            // Without a live instance the notification is dropped; a null map sends "{}" and
            // failures are ignored.
            return;
        }
        try {
            JSONObject payload = map == null
                    ? new JSONObject()
                    : new JSONObject(map);
            instance.module().callVoid(
                    win ? FN_WIN : FN_LOSS,
                    instance.instanceId(),
                    payload.toString()
            );
        } catch (Throwable ignored) {
        }
    }

    private void forward(String event) {
        TapInterstitialAd.InterstitialAdInteractionListener listener = interactionListener;
        if (listener == null) {
            return;
        }
        // Only these three events map to listener methods.
        switch (event) {
            case "onAdShow":
                listener.onAdShow();
                break;
            case "onAdValidShow":
                listener.onAdValidShow();
                break;
            case "onAdClick":
                listener.onAdClick();
                break;
            default:
                break;
        }
    }

    private void finishWithClose() {
        // closed makes close and error one-time and mutually exclusive; each ends with dispose.
        if (closed || disposed.get()) {
            return;
        }
        closed = true;
        TapInterstitialAd.InterstitialAdInteractionListener listener = interactionListener;
        if (listener != null) {
            listener.onAdClose();
        }
        dispose();
    }

    private void finishWithError() {
        if (closed || disposed.get()) {
            return;
        }
        closed = true;
        TapInterstitialAd.InterstitialAdInteractionListener listener = interactionListener;
        if (listener != null) {
            listener.onAdError();
        }
        dispose();
    }

    private void startFallback(String reason) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> startFallback(reason));
            return;
        }
        // The native fallback starts at most once and never after the core or the fallback has
        // already shown.
        if (disposed.get() || fallbackActive || shown) {
            return;
        }
        WasmAdInstance instance = instance();
        if (instance != null) {
            // Closes any core activity for the instance before the native screen opens.
            BaseAdActivity.finishActivitiesForInstance(instance.instanceId());
        }
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            finishWithError();
            return;
        }
        // Both flags are set before show, so a second request returns early and a later onError
        // finishes with an error.
        fallbackActive = true;
        shown = true;
        try {
            fallbackSession = AndroidInterstitialFallback.show(
                    activity,
                    new AndroidInterstitialFallback.Listener() {
                        @Override
                        public void onShow() {
                            forward("onAdShow");
                        }

                        @Override
                        public void onValidShow() {
                            forward("onAdValidShow");
                        }

                        @Override
                        public void onClose() {
                            // Clears the flag before finishing, since the session is over.
                            fallbackActive = false;
                            finishWithClose();
                        }
                    },
                    IoniaAdWindowTracker.forFullscreen(
                            ioniaWindowKey(),
                            ioniaTriggerCorrelationId()
                    )
            );
        } catch (RuntimeException error) {
            // If the fallback cannot open, the ad ends with an error.
            fallbackActive = false;
            finishWithError();
        }
    }

    private void handleFallbackTerminal(String data) {
        fallbackTakeoverPending = false;
        // A missing or unreadable outcome counts as 2, so an empty payload starts the native
        // fallback when nothing was shown, or otherwise finishes with an error.
        int outcome = 2;
        try {
            JSONObject payload = new JSONObject(data == null ? "{}" : data);
            outcome = payload.optInt("outcome", 2);
        } catch (Throwable ignored) {
        }
        // Outcomes 1 and 3 are treated as a normal close.
        if (outcome == 1 || outcome == 3) {
            mainHandler.post(this::finishWithClose);
        } else if (!shown) {
            mainHandler.post(() -> startFallback("Core fallback settlement failed"));
        } else {
            mainHandler.post(this::finishWithError);
        }
    }

    private WasmAdInstance instance() {
        WasmAdInstance instance = instanceRef.get();
        return instance == null || instance.isDisposed() ? null : instance;
    }

    /**
     * Synchronized to pair with the publish block in prepareOnRuntime, so an instance is never
     * created and left undisposed.
     */
    private synchronized void disposeCore() {
        WasmAdInstance instance = instanceRef.get();
        instanceRef = new WeakReference<>(null);
        if (instance != null) {
            instance.dispose();
        }
    }

    public void dispose() {
        // compareAndSet makes dispose run only once, even from several threads.
        if (!disposed.compareAndSet(false, true)) {
            return;
        }
        AndroidInterstitialFallback.Session session = fallbackSession;
        fallbackSession = null;
        if (session != null) {
            session.release();
        }
        // Looked up before disposeCore clears the reference, so the instance's activities can be
        // finished.
        WasmAdInstance instance = instance();
        if (instance != null) {
            BaseAdActivity.finishActivitiesForInstance(instance.instanceId());
        }
        disposeCore();
        ready = false;
        showing = false;
        loadListener = null;
        interactionListener = null;
        activityRef = new WeakReference<>(null);
    }

    @Override
    public String ioniaTriggerCorrelationId() {
        synchronized (mediaExtraInfo) {
            Object value = mediaExtraInfo.get("req_uuid");
            return value == null ? "" : String.valueOf(value);
        }
    }

    @Override
    public String ioniaWindowKey() {
        // The window key is the track id only when a req_uuid exists; otherwise it is "".
        String reqUuid = ioniaTriggerCorrelationId();
        if (TextUtils.isEmpty(reqUuid)) {
            return "";
        }
        return trackId;
    }

    private static void putIfNotEmpty(Map<String, Object> map, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            map.put(key, value);
        }
    }

    private static String firstNonEmpty(String first, String second) {
        if (!TextUtils.isEmpty(first)) {
            return first;
        }
        return second == null ? "" : second;
    }

    /**
     * Public view of the presenter: each call goes straight to it, and getMediaExtraInfo returns a
     * copy taken under the map's lock.
     */
    public static final class AdapterInterstitialAd implements TapInterstitialAd {
        private final WasmInterstitialPresenter presenter;

        public AdapterInterstitialAd(WasmInterstitialPresenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public void setInteractionListener(InterstitialAdInteractionListener listener) {
            presenter.interactionListener = listener;
        }

        @Override
        public boolean isValid() {
            return presenter.isValid();
        }

        @Override
        public void show(Activity activity) {
            presenter.show(activity);
        }

        @Override
        public long getPrice() {
            return presenter.price;
        }

        @Override
        public void sendLossNotification(Map<String, Object> lossNotificationInfo) {
            presenter.reportBidding(false, lossNotificationInfo);
        }

        @Override
        public void sendWinNotification(Map<String, Object> winNotificationInfo) {
            presenter.reportBidding(true, winNotificationInfo);
        }

        @Override
        public Map<String, Object> getMediaExtraInfo() {
            synchronized (presenter.mediaExtraInfo) {
                return new HashMap<>(presenter.mediaExtraInfo);
            }
        }

        @Override
        public void dispose() {
            presenter.dispose();
        }
    }
}
