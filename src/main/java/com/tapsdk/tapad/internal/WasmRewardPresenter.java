/*
 * Runs one reward video ad through a WebAssembly module on the DirichletRuntime. prepare loads the
 * core module, creates an instance on the runtime queue, checks the required exports and calls the
 * load export; the module then reports back through named events into onCallback. Load success and
 * load failure both finish on the main thread behind mLoadFinished, so a LoadCallback hears at
 * most one of them. After load, AdapterRewardVideoAd forwards bidding reports, readiness checks
 * and show requests to whichever presenter it currently points at. A change-ad event prepares a
 * second presenter, shows it, rebinds the adapter to it, and finishes and disposes this presenter
 * after short delays.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.CorrelationKeys;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapRewardVideoAd;
import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.exceptions.ClientException;
import com.tapsdk.tapad.internal.ionia.IoniaIdentityManager;
import com.tapsdk.tapad.internal.runtime.CoreModuleSelector;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.PublisherSettingsBridge;
import com.tapsdk.tapad.internal.runtime.ShowHostFacts;
import com.tapsdk.tapad.internal.runtime.WasmAdInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.stub.BaseAdActivity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AdCallbackListener so the runtime can deliver named events to onCallback. It also
 * implements IoniaPlaybackSource, and this is passed twice to registerAdSurface so the surface can
 * ask for the window key and correlation id.
 */
public class WasmRewardPresenter implements AdCallbackListener, IoniaPlaybackSource {

    private static final String TAG = "WasmRewardPresenter";
    private static final String EXTRA_BID_PRICE = "bid_price";
    private static final String EXTRA_REQUEST_ID = "request_id";
    private static final String EXTRA_TRACK_ID = "track_id";
    private static final String EXTRA_ADN_TRACK_ID = "adn_track_id";
    private static final String EXTRA_REQ_UUID = "req_uuid";
    private static final String EXTRA_TRACE_ID = "trace_id";
    private static final String FN_AD_LOAD_INSTANCE = "ad_load_instance";
    private static final String FN_AD_PRESENT_INSTANCE = "ad_present_instance_v2";
    private static final String FN_AD_IS_READY_INSTANCE = "ad_is_ready_instance";
    private static final String FN_AD_SEND_WIN_INSTANCE = "ad_send_win_notification_instance";
    private static final String FN_AD_SEND_LOSS_INSTANCE = "ad_send_loss_notification_instance";
    private static final String FN_CHANGE_AD_RESULT_SURFACE_INSTANCE =
            "on_change_ad_result_surface_instance";
    private static final String FN_CHANGE_AD_RESULT_INSTANCE = "on_change_ad_result_instance";
    /**
     * After a published change-ad, the old presenter's activities are finished at 300 ms and it is
     * disposed at 450 ms, so the finish always runs before the dispose.
     */
    private static final long CHANGE_AD_OLD_ACTIVITY_FINISH_DELAY_MS = 300L;
    private static final long CHANGE_AD_OLD_DISPOSE_DELAY_MS = 450L;
    /**
     * Checked before any instance is created. The surface variant of the change-ad result export
     * is not listed, so a module may lack it, and reportChangeAdResult then uses the non-surface
     * export.
     */
    private static final String[] REQUIRED_INSTANCE_EXPORTS = {
            FN_AD_LOAD_INSTANCE,
            FN_AD_PRESENT_INSTANCE,
            FN_AD_IS_READY_INSTANCE,
            FN_AD_SEND_WIN_INSTANCE,
            FN_AD_SEND_LOSS_INSTANCE,
            FN_CHANGE_AD_RESULT_INSTANCE
    };

    /**
     * beforeAdLoad is true only when mLoadAttempt reports the failure as BEFORE_AD_LOAD.
     */
    public interface LoadCallback {
        void onReady(WasmRewardPresenter presenter);
        void onError(Exception exception, boolean beforeAdLoad);
    }

    /**
     * REJECTED means not ready or no live instance. FAILED_TO_START covers a finishing or
     * destroyed activity, a missing present export, or an exception while presenting. The adapter
     * turns only FAILED_TO_START into onVideoError.
     */
    public enum ShowOutcome {
        STARTED,
        REJECTED,
        FAILED_TO_START,
    }

    private final Context mContext;
    private final AdRequest mRequest;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by its own monitor and replaced as a whole on each load payload; readers receive
     * copies.
     */
    private final Map<String, Object> mMediaExtraInfo = new HashMap<>();
    /**
     * Decides whether the load export may be dispatched and whether a failure was already
     * recorded, so repeated failures are reported once.
     */
    private final WasmAdnLoadAttempt mLoadAttempt = new WasmAdnLoadAttempt();
    /**
     * Guards reads and swaps of mInstanceRef between the runtime queue and the caller threads.
     */
    private final Object mInstanceLock = new Object();
    /**
     * Guards the mDisposed transition in dispose, mChangingAd and mNextPresenter, and the
     * pending-dispose flags in handleChangeAdDispatchFailure.
     */
    private final Object mChangeAdLock = new Object();

    private long mPrice;
    /**
     * While set, further prepare calls only replace mLoadCallback. It is cleared when the load
     * finishes or when the presenter is disposed.
     */
    private boolean mPreparing;
    private volatile boolean mLoadFinished;
    private volatile boolean mReady;
    private volatile boolean mShowing;
    private volatile boolean mDisposed;
    private LoadCallback mLoadCallback;
    private TapRewardVideoAd.RewardAdInteractionListener mInteractionListener;
    private TapRewardVideoAd mCallbackAd;
    /**
     * Filled from WasmAdInstance.create; instance() treats a cleared or disposed referent as no
     * instance.
     */
    private WeakReference<WasmAdInstance> mInstanceRef = new WeakReference<>(null);
    private WeakReference<Activity> mActivityRef = new WeakReference<>(null);
    private volatile String mTrackId;
    /**
     * mChangingAd is true while a replacement presenter is being prepared or shown, and it blocks
     * a second change-ad.
     */
    private boolean mChangingAd;
    /**
     * Set once a replacement is published, so the next close of this presenter takes the delayed
     * finish-and-dispose path instead of notifying the listener.
     */
    private boolean mPendingDispose;
    /**
     * Set when that delayed path has been scheduled. Later closes are then ignored, and terminal
     * errors are routed through handleAdClose.
     */
    private boolean mChangeAdDisposeScheduled;
    /**
     * Set by onCoreRuntimeFatal or onFallbackTakeoverStarted. While it is set, onError is not
     * treated as terminal; onFallbackTerminal and dispose clear it.
     */
    private boolean mFallbackTakeoverPending;
    private boolean mTerminalPresentationErrorHandled;
    /**
     * Carried into each replacement's request and presenter. For example, the first change sends a
     * change count of 1 and the second sends 2.
     */
    private int mChangeAdTimes;
    private WasmRewardPresenter mNextPresenter;

    /**
     * Keeps only the application context, so no activity is held through this field. The runtime
     * singleton is initialized on every construction, including replacement presenters.
     */
    public WasmRewardPresenter(Context context, AdRequest request) {
        mContext = context.getApplicationContext();
        mRequest = request;
        DirichletRuntime.getInstance().init(mContext);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Returns the first argument that is neither null nor empty, or "" if there is none. For
     * example, ("", null, "t1") gives "t1".
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Mutates and returns the same object, adding a fixed version code and version name for
     * chaining.
     */
    public static JSONObject appendSdkVersion(JSONObject payload) throws JSONException {
        payload.put("sdk_version_code", 50201009);
        payload.put("sdk_version_name", "5.2.1.9");
        return payload;
    }

    /**
     * These three methods only delegate to CoreModuleSelector.
     */
    public static String preferredProcessAotAbi(String[] supportedAbis) {
        return CoreModuleSelector.preferredProcessAotAbi(supportedAbis);
    }

    public static String preferredProcessAotAbi(String[] supportedAbis, Boolean classMatchEnabled) {
        return CoreModuleSelector.preferredProcessAotAbi(supportedAbis, classMatchEnabled);
    }

    public static String aotModuleEntryForAbi(String abi) {
        return CoreModuleSelector.aotEntryForAbi(abi);
    }

    /**
     * Maps both Java null and JSONObject.NULL to "". Any other value goes through String.valueOf,
     * so the number 12 becomes "12".
     */
    private static String asString(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        return String.valueOf(value);
    }

    /**
     * Uses containsKey, so an existing mapping is kept even when its value is null.
     */
    private static void putIfAbsent(Map<String, Object> map, String key, Object value) {
        if (!map.containsKey(key)) {
            map.put(key, value);
        }
    }

    public static String loadErrorMessage(Exception e) {
        if (e == null || TextUtils.isEmpty(e.getMessage())) {
            return ErrorCodeEnum.LOAD_FAILED.getDesc();
        }
        return e.getMessage();
    }

    /**
     * Positive codes pass through unchanged. 0 becomes NETWORK_ERROR and -2 becomes NO_AD_FILL.
     * Any other value, including Integer.MIN_VALUE from a non-numeric code, becomes LOAD_FAILED,
     * so -5 yields LOAD_FAILED.
     */
    private static int normalizeCoreLoadErrorCode(int code) {
        if (code > 0) {
            return code;
        }
        if (code == 0) {
            return ErrorCodeEnum.NETWORK_ERROR.getCode();
        }
        if (code == -2) {
            return ErrorCodeEnum.NO_AD_FILL.getCode();
        }
        return ErrorCodeEnum.LOAD_FAILED.getCode();
    }

    /**
     * Only a positive ClientException code is trusted; any other exception or code returns the
     * fallback.
     */
    public static int resolvePublicLoadErrorCode(Exception e, int fallback) {
        if (e instanceof ClientException) {
            int clientCode = ((ClientException) e).code;
            if (clientCode > 0) {
                return clientCode;
            }
        }
        return fallback;
    }

    /**
     * Defaults are LOAD_FAILED, an empty message and an empty request id, and any parse error
     * keeps whatever was set before it. For example, {"code":-2,"kind":"K","function":"f"} gives
     * NO_AD_FILL with the message "K at f".
     */
    public static ClientException parseLoadError(String result) {
        int code = ErrorCodeEnum.LOAD_FAILED.getCode();
        String message = "";
        String requestId = "";
        try {
            // A null result is parsed as an empty object, so all defaults apply.
            JSONObject obj = new JSONObject(result == null ? "{}" : result);
            if (obj.has("code")) {
                code = normalizeCoreLoadErrorCode(obj.optInt("code", Integer.MIN_VALUE));
            }
            message = obj.optString("message", "");
            requestId = obj.optString("request_id", "");
            if (TextUtils.isEmpty(message)) {
                String kind = obj.optString("kind", "");
                String function = obj.optString("function", "");
                if (!TextUtils.isEmpty(kind)) {
                    message = TextUtils.isEmpty(function) ? kind : kind + " at " + function;
                }
            }
        } catch (Throwable ignored) {
        }
        // An empty message falls back to the description of the resolved code.
        String description = TextUtils.isEmpty(message)
                ? ErrorCodeEnum.fromCode(code).getDesc()
                : message;
        ClientException exception = new ClientException(code, description);
        exception.requestId = requestId;
        return exception;
    }

    /**
     * Wraps prepare for the public listener. On ready it creates one adapter, records it as
     * mCallbackAd, and reports it as loaded and then as cached, in that order. If the listener is
     * null, no adapter is created.
     */
    public void load(final TapAdNative.RewardVideoAdListener loadListener) {
        prepare(new LoadCallback() {
            @Override
            public void onReady(WasmRewardPresenter wasmRewardPresenter) {
                if (loadListener == null) {
                    return;
                }
                TapRewardVideoAd ad = new AdapterRewardVideoAd(wasmRewardPresenter);
                mCallbackAd = ad;
                loadListener.onRewardVideoAdLoad(ad);
                loadListener.onRewardVideoCached(ad);
            }

            @Override
            public void onError(Exception exception, boolean beforeAdLoad) {
                if (loadListener != null) {
                    loadListener.onError(
                            resolvePublicLoadErrorCode(
                                    exception,
                                    ErrorCodeEnum.INTERNAL_ERROR.getCode()),
                            loadErrorMessage(exception));
                }
            }
        });
    }

    /**
     * mLoadCallback is set before the checks, so a repeat call while preparing replaces the
     * earlier callback. The ready check runs first and delivers on the main thread, directly or by
     * posting. A finished load answers with an error whose beforeAdLoad is false. Only the first
     * call starts the module load.
     */
    public void prepare(LoadCallback callback) {
        mLoadCallback = callback;
        if (mReady) {
            mLoadCallback = null;
            if (callback != null) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    callback.onReady(this);
                } else {
                    mMainHandler.post(() -> callback.onReady(WasmRewardPresenter.this));
                }
            }
            return;
        }
        if (mLoadFinished) {
            mLoadCallback = null;
            if (callback != null) {
                callback.onError(new IllegalStateException("wasm reward load already finished"), false);
            }
            return;
        }
        if (mPreparing) {
            return;
        }
        mPreparing = true;
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        loadPreferredRewardModule(runtime);
    }

    /**
     * A module-load failure goes through notifyLoadError with whatever timing mLoadAttempt reports
     * at that point.
     */
    private void loadPreferredRewardModule(DirichletRuntime runtime) {
        WasmCoreModuleLoader.load(runtime, new WasmCoreModuleLoader.Callback() {
            @Override
            public void onLoaded(WasmModule module) {
                onRewardModuleLoaded(runtime, module);
            }

            @Override
            public void onError(Exception exception) {
                notifyLoadError(exception);
            }
        });
    }

    /**
     * Work after this point runs on the runtime queue. If the queue refuses the task, the refusal
     * is reported as a load error.
     */
    private void onRewardModuleLoaded(DirichletRuntime runtime, WasmModule module) {
        if (mDisposed || mLoadFinished) {
            return;
        }
        if (!runtime.runOnRuntimeQueue(() -> prepareLoadedModule(runtime, module))) {
            notifyLoadError(new IllegalStateException("wasm runtime queue unavailable"));
        }
    }

    /**
     * Runs on the runtime queue. mDisposed and mLoadFinished are rechecked between stages, because
     * dispose or an error can arrive from other threads in between. Any throwable is wrapped and
     * reported as a load error.
     */
    private void prepareLoadedModule(DirichletRuntime runtime, WasmModule module) {
        try {
            if (mDisposed || mLoadFinished) {
                return;
            }
            String missingExport = firstMissingInstanceExport(module);
            if (missingExport != null) {
                notifyLoadError(new IllegalStateException(
                        "required wasm instance export not found: " + missingExport));
                return;
            }

            // The instance reports its events through this::onCallback from creation onwards.
            WeakReference<WasmAdInstance> instanceRef =
                    WasmAdInstance.create(module, this::onCallback);
            WasmAdInstance instance = instanceRef.get();
            if (instance == null) {
                notifyLoadError(new RuntimeException("ad_create_instance failed"));
                return;
            }
            // Publishing under the lock pairs with detachInstance. An instance created after
            // dispose or failure is disposed at once instead of being stored. The surface is
            // registered before the load call so load events can be routed.
            synchronized (mInstanceLock) {
                if (mDisposed || mLoadFinished) {
                    instance.dispose();
                    return;
                }
                mInstanceRef = instanceRef;
                runtime.registerAdSurface(instance.instanceId(), module, this, this);
            }

            if (!AdnRuntimeBootstrap.getInstance().ensurePublisherInstalled(mContext, runtime, module)) {
                notifyLoadError(new IllegalStateException("ADN publisher is not initialized"));
                return;
            }

            if (mDisposed || mLoadFinished) {
                return;
            }
            callAdLoad(module, instance.instanceId());
        } catch (Throwable t) {
            notifyLoadError(new RuntimeException("wasm reward prepare failed", t));
        }
    }

    /**
     * Returns the first missing name in array order, or null when all exports exist.
     */
    private static String firstMissingInstanceExport(WasmModule module) {
        for (String functionName : REQUIRED_INSTANCE_EXPORTS) {
            if (!module.hasFunction(functionName)) {
                return functionName;
            }
        }
        return null;
    }

    /**
     * Builds the load request from mRequest plus a snapshot of the publisher settings. If
     * mLoadAttempt refuses to mark the dispatch, the load export is not called.
     */
    private void callAdLoad(WasmModule module, int instanceId) throws org.json.JSONException {
        if (!module.hasFunction(FN_AD_LOAD_INSTANCE)) {
            notifyLoadError(new IllegalStateException(FN_AD_LOAD_INSTANCE + " not found"));
            return;
        }
        JSONObject loadRequest = WasmAdnLoadRequest.create(mRequest);
        loadRequest.put("media_global_settings", PublisherSettingsBridge.snapshot());
        appendDebugRewardTemplateOverride(loadRequest);
        if (!mLoadAttempt.tryMarkAdLoadDispatched()) {
            return;
        }
        module.callVoidSync(FN_AD_LOAD_INSTANCE, instanceId, "reward", loadRequest.toString());
    }

    private void appendDebugRewardTemplateOverride(JSONObject loadRequest) {
    }

    /**
     * Lifecycle events are handled before the listener check, so they take effect even with no
     * listener set. onCorePresentationCommitted is ignored. Other events reach the listener only
     * when both the listener and mCallbackAd are set.
     */
    @Override
    public void onCallback(String name, String result) {
        if (mDisposed) {
            return;
        }
        if ("onRewardAdLoaded".equals(name)) {
            handleRewardLoaded(result);
            return;
        }
        if ("onCorePresentationCommitted".equals(name)) {
            return;
        }
        // Fatal and fallback-start events only set the pending flag, and only while no terminal
        // error has been handled.
        if ("onCoreRuntimeFatal".equals(name)) {
            if (!mDisposed && !mTerminalPresentationErrorHandled) {
                mFallbackTakeoverPending = true;
            }
            return;
        }
        if ("onFallbackTakeoverStarted".equals(name)) {
            if (!mDisposed && !mTerminalPresentationErrorHandled) {
                mFallbackTakeoverPending = true;
            }
            return;
        }
        if ("onFallbackTerminal".equals(name)) {
            handleFallbackTerminal(result);
            return;
        }
        // Goes through notifyLoadError. After a successful load, the mLoadFinished check on the
        // main thread stops it from reaching any callback.
        if ("onRewardAdError".equals(name)) {
            notifyLoadError(parseLoadError(result));
            return;
        }
        if ("onChangeAd".equals(name)) {
            handleChangeAd();
            return;
        }
        if ("onAdClose".equals(name)) {
            handleAdClose();
            return;
        }
        // While a fallback takeover is pending, onError falls through to the switch, which has no
        // case for it, so it is dropped.
        if ("onError".equals(name) && !mFallbackTakeoverPending) {
            handleTerminalPresentationError();
            return;
        }

        TapRewardVideoAd ad = mCallbackAd;
        TapRewardVideoAd.RewardAdInteractionListener listener = mInteractionListener;
        if (listener == null || ad == null) {
            return;
        }
        switch (name) {
            case "onAdShow":
                listener.onAdShow(ad);
                break;
            case "onAdClick":
                listener.onAdClick(ad);
                break;
            case "onAdValidShow":
                listener.onAdValidShow(ad);
                break;
            case "onVideoComplete":
                listener.onVideoComplete(ad);
                break;
            case "onSkippedVideo":
                listener.onSkippedVideo(ad);
                break;
            // Clears the show and ready flags before forwarding, but does not dispose the
            // presenter.
            case "onVideoError":
                mShowing = false;
                mReady = false;
                listener.onVideoError(ad);
                break;
            case "onRewardVerify":
                forwardRewardVerify(listener, ad, result);
                break;
        }
    }

    /**
     * Parse errors are swallowed, yet the ad is still marked ready; in that case the price and
     * extras keep their earlier values. The track id prefers adn_track_id over track_id. mReady is
     * set before notification, so a prepare call in between sees the ad as ready.
     */
    private void handleRewardLoaded(String result) {
        try {
            JSONObject obj = new JSONObject(result == null ? "{}" : result);
            mPrice = obj.optLong("price", 0L);
            mTrackId = obj.optString(EXTRA_ADN_TRACK_ID, "");
            if (TextUtils.isEmpty(mTrackId)) {
                mTrackId = obj.optString(EXTRA_TRACK_ID, "");
            }
            updateMediaExtraInfo(obj);
            notifyIoniaGetAdsEnrich();
        } catch (Throwable ignored) {
        }
        mReady = true;
        notifyLoadReady();
    }

    /** Outcomes 1 and 3 close the ad normally; any other outcome is a terminal presentation error. */
    private void handleFallbackTerminal(String result) {
        if (mDisposed || mTerminalPresentationErrorHandled) {
            return;
        }
        // A missing or unparsable outcome stays 2, which leads to the terminal error path. The
        // pending flag is cleared first, so a later onError counts as terminal again.
        int outcome = 2;
        try {
            outcome = new JSONObject(result == null ? "{}" : result)
                    .optInt("outcome", 2);
        } catch (Exception ignored) {
        }
        mFallbackTakeoverPending = false;
        if (outcome == 1 || outcome == 3) {
            handleAdClose();
        } else {
            handleTerminalPresentationError();
        }
    }

    /**
     * Runs at most once per presenter. The listener, if present, hears onVideoError, and the
     * finally block closes the presenter even if the listener throws. After a published change-ad,
     * the close goes through handleAdClose to take the delayed path instead of disposing at once.
     */
    private void handleTerminalPresentationError() {
        if (mTerminalPresentationErrorHandled) {
            return;
        }
        mTerminalPresentationErrorHandled = true;
        mShowing = false;
        mReady = false;
        TapRewardVideoAd ad = mCallbackAd;
        TapRewardVideoAd.RewardAdInteractionListener listener = mInteractionListener;
        if (listener == null || ad == null) {
            if (mPendingDispose || mChangeAdDisposeScheduled) {
                handleAdClose();
            } else {
                dispose();
            }
            return;
        }
        try {
            listener.onVideoError(ad);
        } finally {
            if (mPendingDispose || mChangeAdDisposeScheduled) {
                handleAdClose();
            } else {
                dispose();
            }
        }
    }

    /**
     * Stays 0 until a load payload supplies a price.
     */
    public long getPrice() {
        return mPrice;
    }

    /**
     * Returns a copy taken under the lock, so callers may modify it freely.
     */
    public Map<String, Object> getMediaExtraInfo() {
        synchronized (mMediaExtraInfo) {
            return new HashMap<>(mMediaExtraInfo);
        }
    }

    /**
     * For example, payload {"price":100,"track_id":"t","req_uuid":"u"} gives bid_price 100,
     * adn_track_id "t", req_uuid "u" and trace_id "u". This holds when fromLoadPayload yields none
     * of those keys, and request_id then falls back to mRequest.requestId. The shared map is then
     * replaced as a whole.
     */
    private void updateMediaExtraInfo(JSONObject obj) {
        Map<String, Object> extras = WasmAdMediaExtraInfo.fromLoadPayload(obj);
        if (obj.has("price")) {
            extras.put(EXTRA_BID_PRICE, mPrice);
        }

        // Precedence is adn_track_id from the extras, then track_id from the extras, then the same
        // two keys from the raw payload.
        String trackId = firstNonEmpty(
                asString(extras.get(EXTRA_ADN_TRACK_ID)),
                asString(extras.get(EXTRA_TRACK_ID)),
                obj.optString(EXTRA_ADN_TRACK_ID, obj.optString(EXTRA_TRACK_ID, "")));
        if (!TextUtils.isEmpty(trackId)) {
            extras.put(EXTRA_ADN_TRACK_ID, trackId);
        }
        // Precedence is the extras, then the payload, then the requestId of the original request.
        String requestId = firstNonEmpty(
                asString(extras.get(EXTRA_REQUEST_ID)),
                obj.optString(EXTRA_REQUEST_ID, safe(mRequest.requestId)));
        if (!TextUtils.isEmpty(requestId)) {
            extras.put(EXTRA_REQUEST_ID, requestId);
        }
        // trace_id is only filled when the extras lack it: from req_uuid if present, otherwise
        // from request_id.
        String reqUuid = firstNonEmpty(
                asString(extras.get(EXTRA_REQ_UUID)),
                obj.optString(EXTRA_REQ_UUID, ""));
        if (!TextUtils.isEmpty(reqUuid)) {
            extras.put(EXTRA_REQ_UUID, reqUuid);
            putIfAbsent(extras, EXTRA_TRACE_ID, reqUuid);
        } else if (!TextUtils.isEmpty(requestId)) {
            putIfAbsent(extras, EXTRA_TRACE_ID, requestId);
        }

        synchronized (mMediaExtraInfo) {
            mMediaExtraInfo.clear();
            mMediaExtraInfo.putAll(extras);
        }
    }

    /**
     * Reads req_uuid after updateMediaExtraInfo has run, and passes "" when it is absent.
     */
    private void notifyIoniaGetAdsEnrich() {
        String correlationId;
        synchronized (mMediaExtraInfo) {
            correlationId = asString(mMediaExtraInfo.get(EXTRA_REQ_UUID));
        }
        IoniaIdentityManager.getInstance().enrichAfterGetAds(correlationId);
    }

    /**
     * Returns "" when there is no req_uuid, and otherwise prefers the track id. For example, with
     * req_uuid "u" and no track id, the key is CorrelationKeys.buildKey("u", "#wasm_reward").
     */
    @Override
    public String ioniaWindowKey() {
        String correlationId = ioniaTriggerCorrelationId();
        if (TextUtils.isEmpty(correlationId)) {
            return "";
        }
        if (!TextUtils.isEmpty(mTrackId)) {
            return mTrackId;
        }
        return CorrelationKeys.buildKey(correlationId, "#wasm_reward");
    }

    @Override
    public String ioniaTriggerCorrelationId() {
        synchronized (mMediaExtraInfo) {
            return safe(asString(mMediaExtraInfo.get(EXTRA_REQ_UUID)));
        }
    }

    /**
     * Asks the module synchronously instead of reading mReady. Only a result of 1 counts as ready,
     * and any throwable counts as not ready.
     */
    public boolean isReady() {
        WasmAdInstance instance = instance();
        if (mShowing || mDisposed || instance == null) {
            return false;
        }
        try {
            int ready = instance.module().callIntSync(
                    FN_AD_IS_READY_INSTANCE,
                    instance.instanceId());
            return ready == 1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Both values are replaced together; events are forwarded only while both are non-null.
     */
    public void setInteractionListener(
            TapRewardVideoAd.RewardAdInteractionListener listener,
            TapRewardVideoAd ad) {
        mInteractionListener = listener;
        mCallbackAd = ad;
    }

    public boolean showRewardVideoAd(Activity activity) {
        return tryShowRewardVideoAd(activity) == ShowOutcome.STARTED;
    }

    /**
     * A null activity passes the finishing check. The surface is registered with the activity, and
     * the flags are flipped before the asynchronous present call, so isReady returns false during
     * the show. A non-positive status undoes this: the surface is unregistered, the show flag is
     * cleared, and readiness is queried again. An exception restores mReady to true.
     */
    public ShowOutcome tryShowRewardVideoAd(Activity activity) {
        if (!isReady()) {
            return ShowOutcome.REJECTED;
        }
        if (activity != null && (activity.isFinishing() || activity.isDestroyed())) {
            return ShowOutcome.FAILED_TO_START;
        }
        WasmAdInstance instance = instance();
        if (instance == null) {
            return ShowOutcome.REJECTED;
        }
        WasmModule module = instance.module();
        try {
            if (!module.hasFunction(FN_AD_PRESENT_INSTANCE)) {
                return ShowOutcome.FAILED_TO_START;
            }
            mActivityRef = new WeakReference<>(activity);
            DirichletRuntime.getInstance().registerAdSurface(
                    instance.instanceId(),
                    module,
                    this,
                    this,
                    activity);
            mShowing = true;
            mReady = false;
            module.callInt(
                    FN_AD_PRESENT_INSTANCE,
                    status -> {
                        if (status <= 0) {
                            DirichletRuntime.getInstance().unregisterAdSurface(instance.instanceId());
                            mShowing = false;
                            module.callInt(
                                    FN_AD_IS_READY_INSTANCE,
                                    ready -> mReady = ready == 1,
                                    instance.instanceId());
                        }
                    },
                    instance.instanceId(),
                    ShowHostFacts.forFullscreen(activity, true));
            return ShowOutcome.STARTED;
        } catch (Throwable ignored) {
            mShowing = false;
            mReady = true;
            return ShowOutcome.FAILED_TO_START;
        }
    }

    /**
     * The mDisposed check under mChangeAdLock makes later calls return early. A pending
     * replacement presenter is disposed first, then the detached instance, and then every callback
     * and flag is cleared.
     */
    public void dispose() {
        WasmRewardPresenter nextPresenter;
        synchronized (mChangeAdLock) {
            if (mDisposed) {
                return;
            }
            mDisposed = true;
            mChangingAd = false;
            nextPresenter = mNextPresenter;
            mNextPresenter = null;
        }
        if (nextPresenter != null && nextPresenter != this) {
            nextPresenter.dispose();
        }
        WasmAdInstance instance = detachInstance();
        if (instance != null) {
            instance.dispose();
        }
        mLoadCallback = null;
        mInteractionListener = null;
        mCallbackAd = null;
        mReady = false;
        mShowing = false;
        mPreparing = false;
        mFallbackTakeoverPending = false;
    }

    /**
     * A disposed instance counts as absent, so every caller sees null after dispose.
     */
    private WasmAdInstance instance() {
        WasmAdInstance instance;
        synchronized (mInstanceLock) {
            instance = mInstanceRef.get();
        }
        return instance == null || instance.isDisposed() ? null : instance;
    }

    /**
     * Clears the reference so later instance() calls return null; the caller disposes the instance
     * outside the lock.
     */
    private WasmAdInstance detachInstance() {
        synchronized (mInstanceLock) {
            WasmAdInstance instance = mInstanceRef.get();
            mInstanceRef = new WeakReference<>(null);
            return instance;
        }
    }

    /**
     * Re-posts itself to the main thread. The check there drops a late ready event that follows an
     * error or dispose. The callback is cleared before it is invoked.
     */
    private void notifyLoadReady() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(this::notifyLoadReady);
            return;
        }
        if (mLoadFinished || mDisposed) {
            return;
        }
        mLoadFinished = true;
        mPreparing = false;
        LoadCallback callback = mLoadCallback;
        mLoadCallback = null;
        if (callback != null) {
            callback.onReady(this);
        }
    }

    /**
     * Returns true only when the load has not finished and this call recorded a new failure, and
     * false when a failure was already recorded.
     */
    public boolean recordSynchronousLoadFailure() {
        if (mLoadFinished) {
            return false;
        }
        return mLoadAttempt.markFailed() != WasmAdnLoadAttempt.FailureTiming.ALREADY_FAILED;
    }

    /**
     * ALREADY_FAILED means another path already reported, so this one stops.
     */
    private void notifyLoadError(Exception exception) {
        WasmAdnLoadAttempt.FailureTiming timing = mLoadAttempt.markFailed();
        if (timing == WasmAdnLoadAttempt.FailureTiming.ALREADY_FAILED) {
            return;
        }
        boolean beforeAdLoad = timing == WasmAdnLoadAttempt.FailureTiming.BEFORE_AD_LOAD;
        notifyLoadErrorOnMain(exception, beforeAdLoad);
    }

    /**
     * On the main thread it ends the load, disposes the partially built instance, and delivers
     * onError unless the load already finished or the presenter was disposed.
     */
    private void notifyLoadErrorOnMain(Exception exception, boolean beforeAdLoad) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(() -> notifyLoadErrorOnMain(exception, beforeAdLoad));
            return;
        }
        if (mLoadFinished || mDisposed) {
            return;
        }
        mLoadFinished = true;
        mPreparing = false;
        cleanupFailedLoadInstance();
        LoadCallback callback = mLoadCallback;
        mLoadCallback = null;
        if (callback != null) {
            callback.onError(exception, beforeAdLoad);
        }
    }

    private void cleanupFailedLoadInstance() {
        WasmAdInstance instance = detachInstance();
        mReady = false;
        mShowing = false;
        if (instance != null) {
            instance.dispose();
        }
    }

    /**
     * A null extraInfo is sent as "{}". It does nothing without a live instance or export, and
     * exceptions are swallowed.
     */
    public void reportBiddingResult(boolean win, Map<String, Object> extraInfo) {
        WasmAdInstance instance = instance();
        if (instance == null) {
            return;
        }
        WasmModule module = instance.module();
        String functionName = win ? FN_AD_SEND_WIN_INSTANCE : FN_AD_SEND_LOSS_INSTANCE;
        try {
            if (!module.hasFunction(functionName)) {
                return;
            }
            JSONObject payload = extraInfo == null ? new JSONObject() : new JSONObject(extraInfo);
            module.callVoid(functionName, instance.instanceId(), payload.toString());
        } catch (Throwable ignored) {
        }
    }

    /**
     * The lock check stops a second change while one is pending or published. Without an activity
     * to show on, it reports failure with -1 and an empty message.
     */
    private void handleChangeAd() {
        synchronized (mChangeAdLock) {
            if (mDisposed || mChangingAd || mPendingDispose || mChangeAdDisposeScheduled) {
                return;
            }
            mChangingAd = true;
        }
        Activity activity = mActivityRef.get();
        if (activity == null) {
            synchronized (mChangeAdLock) {
                mChangingAd = false;
            }
            reportChangeAdResult(false, -1, "");
            return;
        }
        mChangeAdTimes++;
        // Copies the original request fields, marks the request as coming from a change-ad, and
        // passes the incremented change count.
        AdRequest nextRequest = new AdRequest.Builder()
                .withSpaceId(mRequest.spaceId)
                .withExtra1(mRequest.extra1)
                .withRewardName(mRequest.rewardName)
                .withRewardAmount(mRequest.rewardAmount)
                .withUserId(mRequest.userId)
                .withQuery(mRequest.query)
                .withExpressViewAcceptedSize(
                        mRequest.expressViewAcceptedWidth,
                        mRequest.expressViewAcceptedHeight)
                .withFromChangeAd(true)
                .withChangeAdTimes(mChangeAdTimes)
                .withMinaId(mRequest.minaId)
                .build();
        WasmRewardPresenter nextPresenter = new WasmRewardPresenter(mContext, nextRequest);
        nextPresenter.mChangeAdTimes = mChangeAdTimes;
        // The replacement starts with this presenter's listener and adapter, so its events reach
        // the same public ad.
        nextPresenter.setInteractionListener(mInteractionListener, mCallbackAd);
        boolean retainedNextPresenter = false;
        // retainedNextPresenter is true only once mNextPresenter owns the replacement; the finally
        // block disposes it on every other path, such as a dispose that arrived meanwhile.
        try {
            synchronized (mChangeAdLock) {
                if (mDisposed || !mChangingAd) {
                    return;
                }
                mNextPresenter = nextPresenter;
                retainedNextPresenter = true;
                nextPresenter.prepare(new LoadCallback() {
                    @Override
                    public void onReady(WasmRewardPresenter readyPresenter) {
                        handleChangeAdReady(nextPresenter, readyPresenter);
                    }

                    @Override
                    public void onError(Exception exception, boolean beforeAdLoad) {
                        handleChangeAdLoadError(nextPresenter, exception);
                    }
                });
            }
        } catch (Throwable throwable) {
            boolean releasedNextPresenter = false;
            synchronized (mChangeAdLock) {
                if (mNextPresenter == nextPresenter) {
                    mNextPresenter = null;
                    mChangingAd = false;
                    releasedNextPresenter = true;
                }
            }
            if (releasedNextPresenter) {
                nextPresenter.dispose();
            }
            if (releasedNextPresenter && !mDisposed) {
                reportChangeAdResult(
                        false,
                        ErrorCodeEnum.INTERNAL_ERROR.getCode(),
                        loadErrorMessage(new RuntimeException("change-ad prepare failed", throwable)));
            }
        } finally {
            if (!retainedNextPresenter) {
                nextPresenter.dispose();
            }
        }
    }

    /**
     * Does nothing when this replacement is no longer pending, for example after dispose or a
     * newer change.
     */
    private void handleChangeAdLoadError(WasmRewardPresenter nextPresenter, Exception exception) {
        if (!releasePendingChangeAd(nextPresenter)) {
            return;
        }
        nextPresenter.dispose();
        reportChangeAdResult(
                false,
                resolvePublicLoadErrorCode(exception, ErrorCodeEnum.INTERNAL_ERROR.getCode()),
                loadErrorMessage(exception));
    }

    /**
     * Stale or foreign ready events are ignored. If the replacement cannot start on the saved
     * activity, it is released and disposed and failure is reported with -1.
     */
    private void handleChangeAdReady(
            WasmRewardPresenter nextPresenter,
            WasmRewardPresenter readyPresenter) {
        if (readyPresenter != nextPresenter || !ownsPendingChangeAd(nextPresenter)) {
            return;
        }
        Activity activity = mActivityRef.get();
        ShowOutcome outcome = activity != null
                ? readyPresenter.tryShowRewardVideoAd(activity)
                : ShowOutcome.REJECTED;
        if (outcome != ShowOutcome.STARTED) {
            if (releasePendingChangeAd(nextPresenter)) {
                readyPresenter.dispose();
                reportChangeAdResult(
                        false,
                        -1,
                        "");
            }
            return;
        }

        WasmAdInstance registeredInstance = null;
        boolean disposeReadyPresenter = false;
        boolean published = false;
        // If the adapter refuses the rebind because it was disposed, the replacement is dropped.
        // Otherwise the listener and ad are detached from this presenter so its later events are
        // not forwarded, and mPendingDispose is set so its close takes the delayed path.
        // mChangingAd stays true.
        synchronized (mChangeAdLock) {
            if (!mDisposed && mNextPresenter == nextPresenter) {
                if (mCallbackAd instanceof AdapterRewardVideoAd
                        && !((AdapterRewardVideoAd) mCallbackAd).rebind(readyPresenter)) {
                    mNextPresenter = null;
                    mChangingAd = false;
                    disposeReadyPresenter = true;
                } else {
                    mNextPresenter = null;
                    mInteractionListener = null;
                    mCallbackAd = null;
                    mPendingDispose = true;
                    published = true;
                    registeredInstance = instance();
                }
            }
        }

        if (published) {
            // Registers this::onCallback again for this presenter's own instance id before
            // reporting success to the module.
            if (registeredInstance != null) {
                DirichletRuntime.getInstance().registerCallback(
                        registeredInstance.instanceId(),
                        this::onCallback);
            }
            reportChangeAdResult(true, 0, "");
        } else if (disposeReadyPresenter) {
            // rebind already disposed the replacement when it refused; this second dispose returns
            // early.
            readyPresenter.dispose();
        }
    }

    /**
     * A compare-and-clear under the lock. It returns true only to the one caller that now owns
     * cleanup of the replacement.
     */
    private boolean releasePendingChangeAd(WasmRewardPresenter nextPresenter) {
        synchronized (mChangeAdLock) {
            if (mDisposed || mNextPresenter != nextPresenter) {
                return false;
            }
            mNextPresenter = null;
            mChangingAd = false;
            return true;
        }
    }

    private boolean ownsPendingChangeAd(WasmRewardPresenter nextPresenter) {
        synchronized (mChangeAdLock) {
            return !mDisposed && mNextPresenter == nextPresenter;
        }
    }

    /**
     * The first close after a change-ad is published schedules the delayed activity finish and
     * dispose, then switches to scheduled so later closes are ignored. A normal close clears the
     * flags, notifies onAdClose, and disposes even if the listener throws.
     */
    private void handleAdClose() {
        if (mPendingDispose) {
            mPendingDispose = false;
            mChangeAdDisposeScheduled = true;
            WasmAdInstance closingInstance = instance();
            if (closingInstance != null) {
                int closingInstanceId = closingInstance.instanceId();
                mMainHandler.postDelayed(
                        () -> BaseAdActivity.finishActivitiesForInstance(closingInstanceId),
                        CHANGE_AD_OLD_ACTIVITY_FINISH_DELAY_MS);
            }
            mMainHandler.postDelayed(this::dispose, CHANGE_AD_OLD_DISPOSE_DELAY_MS);
            return;
        }
        if (mChangeAdDisposeScheduled) {
            return;
        }
        mShowing = false;
        mReady = false;
        TapRewardVideoAd ad = mCallbackAd;
        TapRewardVideoAd.RewardAdInteractionListener listener = mInteractionListener;
        if (listener != null && ad != null) {
            try {
                listener.onAdClose(ad);
            } finally {
                dispose();
            }
        } else {
            dispose();
        }
    }

    /**
     * Prefers the surface export when the runtime has a positive active surface id for the
     * instance, and otherwise uses the non-surface export. For example, with a surface id of -1
     * and both exports present, the non-surface export is called. A missing instance, missing
     * exports or a throwing call goes to handleChangeAdDispatchFailure.
     */
    private void reportChangeAdResult(boolean success, int errorCode, String message) {
        WasmAdInstance instance = instance();
        if (instance == null) {
            handleChangeAdDispatchFailure(success);
            return;
        }
        WasmModule module = instance.module();
        boolean hasSurfaceResult = module.hasFunction(FN_CHANGE_AD_RESULT_SURFACE_INSTANCE);
        boolean hasLegacyResult = module.hasFunction(FN_CHANGE_AD_RESULT_INSTANCE);
        if (!hasSurfaceResult && !hasLegacyResult) {
            handleChangeAdDispatchFailure(success);
            return;
        }
        try {
            int surfaceId = -1;
            if (hasSurfaceResult) {
                surfaceId = DirichletRuntime.getInstance()
                        .surfaceSessions()
                        .activeSurfaceIdForInstance(
                                instance.instanceId());
            }
            if (surfaceId > 0) {
                module.callVoid(
                        FN_CHANGE_AD_RESULT_SURFACE_INSTANCE,
                        instance.instanceId(),
                        surfaceId,
                        success ? 1 : 0,
                        errorCode,
                        safe(message));
                return;
            }
            if (hasLegacyResult) {
                module.callVoid(
                        FN_CHANGE_AD_RESULT_INSTANCE,
                        instance.instanceId(),
                        success ? 1 : 0,
                        errorCode,
                        safe(message));
            } else {
                handleChangeAdDispatchFailure(success);
            }
        } catch (Throwable ignored) {
            handleChangeAdDispatchFailure(success);
        }
    }

    /**
     * Used when the module cannot be told the result. On success, mPendingDispose is set (unless a
     * dispose is already scheduled) so handleAdClose takes the delayed path; on failure it is
     * cleared so the close notifies the listener. The close then runs at once.
     */
    private void handleChangeAdDispatchFailure(boolean success) {
        synchronized (mChangeAdLock) {
            mChangingAd = false;
            if (success) {
                if (!mChangeAdDisposeScheduled) {
                    mPendingDispose = true;
                }
            } else {
                mPendingDispose = false;
            }
        }
        handleAdClose();
    }

    private void forwardRewardVerify(
            TapRewardVideoAd.RewardAdInteractionListener listener,
            TapRewardVideoAd ad,
            String result) {
        JSONObject obj;
        try {
            obj = new JSONObject(result == null ? "{}" : result);
        } catch (Throwable ignored) {
            return;
        }
        Object success = obj.opt("success");
        Object amount = obj.opt("amount");
        Object name = obj.opt("name");
        Object code = obj.opt("code");
        Object message = obj.opt("message");

        // Only forward payloads whose fields have the expected types and int-sized numbers.
        if (!(success instanceof Boolean)
                || !(amount instanceof Number)
                || !(name instanceof String)
                || !(code instanceof Number)
                || !(message instanceof String)) {
            return;
        }

        // longValue truncates fractions, so an amount of 2.7 becomes 2. The range checks reject
        // values such as 3000000000 instead of wrapping them.
        long amountLong = ((Number) amount).longValue();
        long codeLong = ((Number) code).longValue();
        if (amountLong < Integer.MIN_VALUE || amountLong > Integer.MAX_VALUE) {
            return;
        }
        if (codeLong < Integer.MIN_VALUE || codeLong > Integer.MAX_VALUE) {
            return;
        }

        listener.onRewardVerify(
                ad,
                (Boolean) success,
                (int) amountLong,
                (String) name,
                (int) codeLong,
                (String) message);
    }

    /**
     * The public handle whose target presenter can be swapped by rebind during a change-ad. After
     * dispose the target is null, and every method returns an empty map, 0, false, or does
     * nothing.
     */
    public static final class AdapterRewardVideoAd implements TapRewardVideoAd {

        private final AtomicReference<WasmRewardPresenter> mActive;
        private final AtomicBoolean mDisposed = new AtomicBoolean(false);

        public AdapterRewardVideoAd(WasmRewardPresenter presenter) {
            mActive = new AtomicReference<>(presenter);
        }

        private WasmRewardPresenter active() {
            return mActive.get();
        }

        @Override
        public Map<String, Object> getMediaExtraInfo() {
            WasmRewardPresenter presenter = active();
            return presenter != null ? presenter.getMediaExtraInfo() : Collections.emptyMap();
        }

        @Override
        public long getPrice() {
            WasmRewardPresenter presenter = active();
            return presenter != null ? presenter.getPrice() : 0L;
        }

        @Override
        public void sendWinNotification(Map<String, Object> extraInfo) {
            WasmRewardPresenter presenter = active();
            if (presenter != null) {
                presenter.reportBiddingResult(true, extraInfo);
            }
        }

        @Override
        public void sendLossNotification(Map<String, Object> extraInfo) {
            WasmRewardPresenter presenter = active();
            if (presenter != null) {
                presenter.reportBiddingResult(false, extraInfo);
            }
        }

        /**
         * Passes this adapter as the ad, so listener events carry the public handle.
         */
        @Override
        public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
            WasmRewardPresenter presenter = active();
            if (presenter != null) {
                presenter.setInteractionListener(listener, this);
            }
        }

        @Override
        public boolean isValid() {
            WasmRewardPresenter presenter = active();
            return presenter != null && presenter.isReady();
        }

        /**
         * A REJECTED show is ignored silently; only FAILED_TO_START reaches the listener as
         * onVideoError.
         */
        @Override
        public void showRewardVideoAd(Activity activity) {
            WasmRewardPresenter presenter = active();
            if (presenter != null
                    && presenter.tryShowRewardVideoAd(activity)
                            == ShowOutcome.FAILED_TO_START) {
                presenter.notifyVideoError(this);
            }
        }

        /**
         * compareAndSet makes only the first call detach and dispose the current presenter.
         */
        @Override
        public void dispose() {
            if (!mDisposed.compareAndSet(false, true)) {
                return;
            }
            WasmRewardPresenter presenter = mActive.getAndSet(null);
            if (presenter != null) {
                presenter.dispose();
            }
        }

        /**
         * mDisposed is checked again after the set, to cover a dispose that lands in between. The
         * presenter is removed only if it is still current, because dispose's getAndSet may
         * already have taken it. On every refusal the given presenter is disposed and false is
         * returned.
         */
        public boolean rebind(WasmRewardPresenter presenter) {
            if (presenter == null || mDisposed.get()) {
                if (presenter != null) {
                    presenter.dispose();
                }
                return false;
            }
            mActive.set(presenter);
            if (mDisposed.get()) {
                if (mActive.compareAndSet(presenter, null)) {
                    presenter.dispose();
                }
                return false;
            }
            return true;
        }
    }

    /**
     * Notifies the current listener with the ad passed in, not with mCallbackAd.
     */
    public void notifyVideoError(TapRewardVideoAd ad) {
        TapRewardVideoAd.RewardAdInteractionListener listener = mInteractionListener;
        if (listener != null) {
            listener.onVideoError(ad);
        }
    }
}
