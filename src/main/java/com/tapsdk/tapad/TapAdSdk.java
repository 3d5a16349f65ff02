/*
 * Initializes the ad SDK once and forwards a few static hooks to runtime singletons. init
 * validates the config, media key and context, then claims a shared atomic flag so that only one
 * caller proceeds. Quick setup runs on the calling thread and the rest goes to an IO task. If
 * synchronous setup throws or the task cannot be scheduled, the flag is cleared so that a later
 * init can retry.
 */
package com.tapsdk.tapad;

import android.content.Context;

import com.tapsdk.tapad.internal.AdnRuntimeBootstrap;
import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.ionia.IoniaIdentityManager;
import com.tapsdk.tapad.internal.oaid.OaidHelper;
import com.tapsdk.tapad.internal.observability.AdnTelemetryHost;
import com.tapsdk.tapad.internal.platform.AndroidLifecycleHost;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.PublisherSettingsBridge;
import com.tapsdk.tapad.internal.storage.SafeSP;
import com.tapsdk.tapad.internal.utils.AndroidUserAgent;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;
import com.tapsdk.tapad.log.TapADLogger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SDK init point.
 */
public final class TapAdSdk {

    /**
     * Cleared only when setup on the calling thread fails; the background task never clears it.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();

    private TapAdSdk() {
    }

    /**
     * A null config falls back to INFO level.
     */
    private static void configureLogging(TapAdConfig config) {
        TapADLogger.setLevel((config != null && config.mIsDebug) ? TapADLogger.Level.DEBUG : TapADLogger.Level.INFO);
    }

    /**
     * sdk init point.
     *
     * @param context application context
     * @param config  sdk config
     */
    public static void init(Context context, TapAdConfig config) {
        // Runs before the initialized check, so even a repeat call can switch the log level.
        configureLogging(config);
        // Cheap early exit; the compareAndSet below is what actually stops two concurrent callers
        // from both continuing.
        if (INITIALIZED.get()) {
            return;
        }
        if (config == null) {
            return;
        }
        // Media keys shorter than 64 characters are rejected.
        if (config.mMediaKey == null || config.mMediaKey.length() < 64) {
            return;
        }
        if (context == null || context.getApplicationContext() == null) {
            return;
        }
        if (!INITIALIZED.compareAndSet(false, true)) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        try {
            // GAID collection is allowed only when a custom controller is set and permits phone
            // state; a null controller means false.
            OaidHelper.getInstance().setGaidCollectionAllowed(
                    config.mCustomController != null && config.mCustomController.isCanUsePhoneState()
            );
            AppContextHolder.init(appContext);
            AndroidUserAgent.initialize(appContext);
            AdnRuntimeBootstrap.getInstance().prepare(appContext, config);
            if (!AsyncExecutor.tryExecuteIO(() -> initializeAndroidHost(appContext, config))) {
                INITIALIZED.set(false);
            }
        } catch (Throwable throwable) {
            INITIALIZED.set(false);
        }
    }

    /**
     * Runs on the IO thread. The storage, manager, identity and lifecycle steps are caught one by
     * one, so a throw in one does not skip those after it, and no failure here resets the flag.
     */
    private static void initializeAndroidHost(
            Context appContext,
            TapAdConfig config
    ) {
        try {
            SafeSP.initialize(appContext);
        } catch (Throwable throwable) {
        }
        AdnTelemetryHost.initialize(appContext, config);
        try {
            TapAdManager.initializeHost(appContext, config);
        } catch (Throwable throwable) {
        }
        try {
            IoniaIdentityManager
                    .getInstance()
                    .refreshFromPlatformState(appContext, config.mMediaId);
        } catch (Throwable throwable) {
        }
        try {
            AndroidLifecycleHost.getInstance().init(appContext);
        } catch (Throwable throwable) {
        }
    }

    /**
     * @return true when init success, false when init failed
     */
    public static boolean isInitialized() {
        // True as soon as a call claims the flag, which can be before the background host setup
        // has finished.
        return INITIALIZED.get();
    }

    /**
     * register pre-conversion hook
     *
     * @param hook hook
     */
    public static void preJump(MediaPreConversionHook hook) {
        DirichletRuntime.getInstance().setMediaPreConversionHook(hook);
    }


    /**
     * 媒体端设置透传字段数据
     *
     * @param key   [Json Entity]
     * @param value [Json Path Entity]
     */
    public static void putMediaGlobalSettings(String key, String value) {
        PublisherSettingsBridge.put(key, value);
    }

    /**
     * SDK VersionCode
     *
     * @return Versioncode
     */
    public static int getVersion() {
        return 50201009;
    }
}
