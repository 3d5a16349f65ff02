/*
 * Loads ads of each format. Every load checks the request, takes its snapshot for this attempt,
 * needs an initialized SDK and a live context, and makes sure a runtime core is up before it
 * creates the format's Wasm presenter and calls load. When the core is unavailable or presenter
 * setup throws, banner, splash, interstitial and feed loads give the listener the presenter's
 * fallbackOnly result. Reward loads report an error instead. Native and express feed presenters
 * are added to two sets on the main thread, so pause, resume and dispose can reach them.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.internal.WasmBannerPresenter;
import com.tapsdk.tapad.internal.WasmExpressFeedPresenter;
import com.tapsdk.tapad.internal.WasmInterstitialPresenter;
import com.tapsdk.tapad.internal.WasmNativeFeedPresenter;
import com.tapsdk.tapad.internal.WasmRewardPresenter;
import com.tapsdk.tapad.internal.WasmSplashPresenter;
import com.tapsdk.tapad.internal.runtime.AdnRuntimeCoreBridge;
import com.tapsdk.tapad.internal.runtime.WasmRuntimeController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class TapAdNativeImpl implements TapAdNative {

    private static final String TAG = "TapAdNativeImpl";

    /**
     * A weak reference does not keep the context alive. Each load reads it again and reports an
     * error once it has been collected.
     */
    private final WeakReference<Context> contextWeakReference;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Feed presenters that started loading and have not been removed. HashSet is not thread-safe,
     * so the additions and the pause, resume and dispose walks go through runOnMain.
     */
    private final Set<WasmNativeFeedPresenter> nativeFeedPresenters = new HashSet<>();
    private final Set<WasmExpressFeedPresenter> expressFeedPresenters = new HashSet<>();

    public TapAdNativeImpl(Context context) {
        contextWeakReference = new WeakReference<>(context);
    }

    /**
     * Builds and delivers a fallback banner inline when already on the main thread and posts it
     * otherwise, so the listener gets it on the main thread. A null listener returns before any
     * fallback is built.
     */
    private static void deliverBannerFallbackOnMain(Context ctx, BannerAdListener listener) {
        if (listener == null) return;
        Runnable r = () -> listener.onBannerAdLoad(WasmBannerPresenter.fallbackOnly(ctx));
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    @Override
    public void loadRewardVideoAd(AdRequest adRequest, RewardVideoAdListener listener) {
        // Checks run in the same order for every format: invalid request, then uninitialized SDK,
        // then context. A null listener just means the failure goes unreported.
        if (adRequest == null) {
            if (listener != null) {
                ErrorCodeEnum errorCodeEnum = ErrorCodeEnum.INVALID_PARAMETER;
                listener.onError(errorCodeEnum.getCode(), errorCodeEnum.getDesc());
            }
        } else {
            // Later steps use the snapshot for this attempt rather than the caller's request
            // object.
            AdRequest request = adRequest.snapshotForLoadAttempt();

            if (TapAdSdk.isInitialized()) {

                loadCoreRewardVideoAd(request, listener);
            } else {
                if (listener != null) {
                    ErrorCodeEnum errorCodeEnum = ErrorCodeEnum.NOT_INITIALIZED;
                    listener.onError(errorCodeEnum.getCode(), errorCodeEnum.getDesc());
                }
            }

        }
    }

    /**
     * Reward loads have no fallback ad. A missing context, an unready core or a throwing presenter
     * each end in INTERNAL_ERROR for the listener.
     */
    private void loadCoreRewardVideoAd(AdRequest request, RewardVideoAdListener listener) {
        Context context = contextWeakReference.get();
        if (context == null) {
            if (listener != null) {
                listener.onError(ErrorCodeEnum.INTERNAL_ERROR.getCode(), "Reward Core context is unavailable");
            }
            return;
        }

        WasmRuntimeController runtimeController = WasmRuntimeController.getInstance();
        boolean coreReady = isDebugRewardSmokeRequest(request)
                ? runtimeController.ensureInitializedForDebugSmoke(context)
                : runtimeController.ensureRewardCoreInitialized(context);
        if (!coreReady) {
            if (listener != null) {
                listener.onError(ErrorCodeEnum.INTERNAL_ERROR.getCode(), "Reward Core runtime is unavailable");
            }
            return;
        }

        WasmRewardPresenter presenter = null;
        try {
            presenter = new WasmRewardPresenter(context, request);
            presenter.load(listener);
        } catch (Throwable ignored) {
            // If construction threw, presenter is null and an error is always reported. Otherwise
            // recordSynchronousLoadFailure decides, and the presenter is disposed either way.
            boolean shouldReportError = true;
            if (presenter != null) {
                shouldReportError = presenter.recordSynchronousLoadFailure();
                presenter.dispose();
            }
            if (shouldReportError && listener != null) {
                listener.onError(ErrorCodeEnum.INTERNAL_ERROR.getCode(), "Reward Core load failed");
            }
        }
    }

    private boolean isDebugRewardSmokeRequest(AdRequest request) {
        return false;
    }

    @Override
    public void loadBannerAd(AdRequest adRequest, BannerAdListener listener) {
        if (adRequest == null) {
            if (listener != null) {
                listener.onError(ErrorCodeEnum.INVALID_PARAMETER.getCode(), ErrorCodeEnum.INVALID_PARAMETER.getDesc());
            }
            return;
        }
        AdRequest request = adRequest.snapshotForLoadAttempt();

        if (!TapAdSdk.isInitialized()) {
            if (listener != null) {
                listener.onError(ErrorCodeEnum.NOT_INITIALIZED.getCode(), ErrorCodeEnum.NOT_INITIALIZED.getDesc());
            }
            return;
        }
        // Banner and interstitial report CONTEXT_NULL here, while the other formats report
        // INTERNAL_ERROR with their own message.
        Context context = contextWeakReference.get();
        if (context == null) {
            if (listener != null) {
                listener.onError(ErrorCodeEnum.CONTEXT_NULL.getCode(), ErrorCodeEnum.CONTEXT_NULL.getDesc());
            }
            return;
        }
        // Banner loads depend on the reward core, not the ad core. When it is unavailable, or the
        // presenter throws, the listener gets a fallback banner on the main thread instead of an
        // error.
        if (!WasmRuntimeController.getInstance().ensureRewardCoreInitialized(context)) {
            deliverBannerFallbackOnMain(context, listener);
            return;
        }
        try {
            new WasmBannerPresenter(context, request).load(listener);
        } catch (Throwable ignored) {
            deliverBannerFallbackOnMain(context, listener);
        }
    }

    @Override
    public void loadSplashAd(AdRequest adRequest, SplashAdListener listener) {
        if (adRequest == null) {
            if (listener != null) {
                listener.onError(ErrorCodeEnum.INVALID_PARAMETER.getCode(),
                        ErrorCodeEnum.INVALID_PARAMETER.getDesc());
            }
            return;
        }
        AdRequest request = adRequest.snapshotForLoadAttempt();

        if (!TapAdSdk.isInitialized()) {
            if (listener != null) {
                listener.onError(ErrorCodeEnum.NOT_INITIALIZED.getCode(),
                        ErrorCodeEnum.NOT_INITIALIZED.getDesc());
            }
            return;
        }
        Context context = contextWeakReference.get();
        if (context == null) {
            if (listener != null) {
                listener.onError(ErrorCodeEnum.INTERNAL_ERROR.getCode(), "Splash Core context is unavailable");
            }
            return;
        }
        WasmRuntimeController runtimeController = WasmRuntimeController.getInstance();
        // Splash, native feed and express feed use the ad core. For splash, an unready core or a
        // throwing presenter yields a fallback delivered on the calling thread, not through the
        // main handler.
        if (!runtimeController.ensureAdCoreInitialized(context)) {
            if (listener != null) {
                listener.onSplashAdLoad(WasmSplashPresenter.fallbackOnly(context));
            }
            return;
        }
        try {
            new WasmSplashPresenter(context, request).load(listener);
        } catch (Throwable ignored) {
            if (listener != null) {
                listener.onSplashAdLoad(WasmSplashPresenter.fallbackOnly(context));
            }
        }
    }

    @Override
    public void loadNativeFeedAd(AdRequest adRequest, NativeFeedAdListener listener) {
        if (adRequest == null) {
            if (listener != null) {
                listener.onError(ErrorCodeEnum.INVALID_PARAMETER.getCode(),
                        ErrorCodeEnum.INVALID_PARAMETER.getDesc());
            }
            return;
        }
        AdRequest request = adRequest.snapshotForLoadAttempt();

        if (!TapAdSdk.isInitialized()) {
            if (listener != null) {
                listener.onError(ErrorCodeEnum.NOT_INITIALIZED.getCode(),
                        ErrorCodeEnum.NOT_INITIALIZED.getDesc());
            }
            return;
        }
        Context context = contextWeakReference.get();
        if (context == null) {
            if (listener != null) {
                listener.onError(ErrorCodeEnum.INTERNAL_ERROR.getCode(),
                        "Native Feed Core context is unavailable");
            }
            return;
        }
        WasmRuntimeController runtimeController = WasmRuntimeController.getInstance();
        if (!runtimeController.ensureAdCoreInitialized(context)) {
            // When the ad core is not ready the fallback list is built even with no listener, so a
            // caller that has one gets ads rather than an error.
            List<TapFeedAd> ads = WasmNativeFeedPresenter.fallbackOnly(context);
            if (listener != null) {
                listener.onNativeFeedAdLoad(ads);
            }
            return;
        }
        try {
            WasmNativeFeedPresenter presenter = new WasmNativeFeedPresenter(context, request);
            // The presenter is built on the calling thread, but registering and loading happen on
            // the main thread. The hook is set before the presenter joins the set, so any later
            // dispose removes it again.
            runOnMain(() -> {
                presenter.setOnDisposed(() -> nativeFeedPresenters.remove(presenter));
                nativeFeedPresenters.add(presenter);
                try {
                presenter.load(new FeedAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        // On error the presenter leaves the set before it is disposed, so pause,
                        // resume and dispose skip it. A second remove by the hook has no effect on
                        // a HashSet.
                        nativeFeedPresenters.remove(presenter);
                        presenter.dispose();
                        if (listener != null) {
                            listener.onError(code, message);
                        }
                    }

                    @Override
                    public void onFeedAdLoad(List<TapFeedAd> ads) {
                        if (listener != null) {
                            listener.onNativeFeedAdLoad(ads);
                        }
                    }
                });
                } catch (Throwable t) {
                    // dispose runs the onDisposed hook above, which drops the presenter.
                    presenter.dispose();
                    throw t;
                }
            });
        } catch (Throwable ignored) {
            List<TapFeedAd> ads = WasmNativeFeedPresenter.fallbackOnly(context);
            if (listener != null) {
                listener.onNativeFeedAdLoad(ads);
            }
        }
    }

    @Override
    public void loadExpressFeedAd(AdRequest adRequest, FeedAdListener listener) {
        if (adRequest == null) {
            if (listener != null) {
                listener.onError(ErrorCodeEnum.INVALID_PARAMETER.getCode(),
                        ErrorCodeEnum.INVALID_PARAMETER.getDesc());
            }
            return;
        }
        AdRequest request = adRequest.snapshotForLoadAttempt();

        if (!TapAdSdk.isInitialized()) {
            if (listener != null) {
                listener.onError(ErrorCodeEnum.NOT_INITIALIZED.getCode(),
                        ErrorCodeEnum.NOT_INITIALIZED.getDesc());
            }
            return;
        }
        Context context = contextWeakReference.get();
        if (context == null) {
            if (listener != null) {
                listener.onError(ErrorCodeEnum.INTERNAL_ERROR.getCode(),
                        "Express Feed Core context is unavailable");
            }
            return;
        }
        WasmRuntimeController runtimeController = WasmRuntimeController.getInstance();
        if (!runtimeController.ensureAdCoreInitialized(context)) {
            if (listener != null) {
                List<TapFeedAd> ads = WasmExpressFeedPresenter.fallbackOnly(context);
                listener.onFeedAdLoad(ads);
            }
            return;
        }
        try {
            WasmExpressFeedPresenter presenter = new WasmExpressFeedPresenter(context, request);
            // Follows the native feed flow above, but tracks presenters in expressFeedPresenters
            // and forwards loaded ads to onFeedAdLoad.
            runOnMain(() -> {
                presenter.setOnDisposed(() -> expressFeedPresenters.remove(presenter));
                expressFeedPresenters.add(presenter);
                try {
                presenter.load(new FeedAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        expressFeedPresenters.remove(presenter);
                        presenter.dispose();
                        if (listener != null) {
                            listener.onError(code, message);
                        }
                    }

                    @Override
                    public void onFeedAdLoad(List<TapFeedAd> ads) {
                        if (listener != null) {
                            listener.onFeedAdLoad(ads);
                        }
                    }
                });
                } catch (Throwable t) {
                    // dispose runs the onDisposed hook above, which drops the presenter.
                    presenter.dispose();
                    throw t;
                }
            });
        } catch (Throwable ignored) {
            if (listener != null) {
                List<TapFeedAd> ads = WasmExpressFeedPresenter.fallbackOnly(context);
                listener.onFeedAdLoad(ads);
            }
        }
    }

    @Override
    public void loadFeedAd(AdRequest adRequest, FeedAdListener listener) {
        // Plain feed loads go through the native feed path. The adapter maps onNativeFeedAdLoad to
        // onFeedAdLoad, and a null listener stays null so loadNativeFeedAd's null checks still
        // apply.
        NativeFeedAdListener nativeFeedAdListener = listener == null ? null : new NativeFeedAdListener() {

            @Override
            public void onError(int code, String message) {
                listener.onError(code, message);
            }

            @Override
            public void onNativeFeedAdLoad(List<TapFeedAd> ads) {
                listener.onFeedAdLoad(ads);
            }
        };
        loadNativeFeedAd(adRequest, nativeFeedAdListener);
    }

    @Override
    public int canSwitchPassiveConnection() {

        return 0;
    }

    @Override
    public Context getContext() {
        return contextWeakReference.get();
    }

    @Override
    public void loadInterstitialAd(AdRequest adRequest, InterstitialAdListener listener) {
        if (adRequest == null) {
            if (listener != null) {
                listener.onError(ErrorCodeEnum.INVALID_PARAMETER.getCode(),
                        ErrorCodeEnum.INVALID_PARAMETER.getDesc());
            }
            return;
        }
        AdRequest request = adRequest.snapshotForLoadAttempt();

        if (!TapAdSdk.isInitialized()) {
            if (listener != null) {
                listener.onError(ErrorCodeEnum.NOT_INITIALIZED.getCode(),
                        ErrorCodeEnum.NOT_INITIALIZED.getDesc());
            }
            return;
        }
        Context context = contextWeakReference.get();
        if (context == null) {
            if (listener != null) {
                listener.onError(ErrorCodeEnum.CONTEXT_NULL.getCode(), ErrorCodeEnum.CONTEXT_NULL.getDesc());
            }
            return;
        }
        WasmRuntimeController runtimeController = WasmRuntimeController.getInstance();
        // Interstitial loads also use the reward core. As with splash, the fallback goes to the
        // listener on the calling thread.
        if (!runtimeController.ensureRewardCoreInitialized(context)) {
            if (listener != null) {
                listener.onInterstitialAdLoad(WasmInterstitialPresenter.fallbackOnly(context));
            }
            return;
        }
        try {
            new WasmInterstitialPresenter(context, request).load(listener);
        } catch (Throwable ignored) {
            if (listener != null) {
                listener.onInterstitialAdLoad(WasmInterstitialPresenter.fallbackOnly(context));
            }
        }
    }

    @Override
    public void sendLossNotification(String reason, Map<String, Object> lossInfo) {
        // Passes the loss reason and its details straight to the runtime core bridge.
        AdnRuntimeCoreBridge.reportLoadLoss(reason, lossInfo);
    }

    @Override
    public void pause() {
        // Only presenters still in the sets are paused; one removed after an error is no longer
        // touched.
        runOnMain(() -> {
            for (WasmNativeFeedPresenter presenter : nativeFeedPresenters) {
                presenter.pause();
            }
            for (WasmExpressFeedPresenter presenter : expressFeedPresenters) {
                presenter.pause();
            }
        });
    }

    @Override
    public void resume() {
        runOnMain(() -> {
            for (WasmNativeFeedPresenter presenter : nativeFeedPresenters) {
                presenter.resume();
            }
            for (WasmExpressFeedPresenter presenter : expressFeedPresenters) {
                presenter.resume();
            }
        });
    }

    /**
     * Runs inline when already on the main thread, which keeps it in order with the caller.
     * Otherwise the runnable is queued and runs after the caller returns.
     */
    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        mainHandler.post(runnable);
    }

    @Override
    public void dispose() {
        runOnMain(() -> {
            // The sets are copied and cleared before disposing, because each dispose runs the
            // onDisposed hook, which removes from the set. Removing while iterating the set itself
            // would break the iteration.
            List<WasmNativeFeedPresenter> nativePresenters = new ArrayList<>(nativeFeedPresenters);
            nativeFeedPresenters.clear();
            for (WasmNativeFeedPresenter presenter : nativePresenters) {
                presenter.dispose();

            }
            List<WasmExpressFeedPresenter> expressPresenters = new ArrayList<>(expressFeedPresenters);
            expressFeedPresenters.clear();
            for (WasmExpressFeedPresenter presenter : expressPresenters) {
                presenter.dispose();
            }
        });
    }
}
