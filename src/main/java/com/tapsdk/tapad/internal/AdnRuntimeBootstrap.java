package com.tapsdk.tapad.internal;

import android.content.Context;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.internal.config.AdnPlatformStateStore;
import com.tapsdk.tapad.internal.platform.AndroidEnvironmentHost;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.WasmRuntimeController;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Brings the ADN side of the core up: keeps the publisher's config from init, warms the runtime,
 * and installs the publisher (media id, key, settings and device facts) into each core module
 * before its first ad_load.
 *
 * <p>The install is the core export {@value #EXPORT_INSTALL_PUBLISHER}: it takes the JSON of
 * WasmAdnCoreEnvironment.createBootstrapPayload and answers 1 once the publisher is installed.
 * The platform state the core sends back arrives as the control callback
 * {@value #CALLBACK_PLATFORM_EFFECTS} ({runtime_delivery, framework_profile, ionia}).
 */
public final class AdnRuntimeBootstrap {

    static final String EXPORT_INSTALL_PUBLISHER = "adn_install_publisher";
    static final String CALLBACK_PLATFORM_EFFECTS = "onAdnPlatformEffects";
    private static final int INSTALLED = 1;

    private static final AdnRuntimeBootstrap INSTANCE = new AdnRuntimeBootstrap();

    private volatile Context mContext;
    private volatile TapAdConfig mConfig;
    /**
     * Modules the publisher is installed in. WasmModule keeps Object identity, and a module that
     * is unloaded and dropped leaves the map by itself; a reloaded module is a new key.
     */
    private final Map<WasmModule, Boolean> mInstalledModules =
            Collections.synchronizedMap(new WeakHashMap<>());
    private final DirichletRuntime.NativeCallback mPlatformEffects = (type, json) -> {
        try {
            AdnPlatformStateStore.get().apply(new JSONObject(json == null ? "{}" : json));
            WasmRuntimeController.getInstance().refreshFromAdnPlatformEffects(mContext);
        } catch (Throwable ignored) {
            // A malformed state keeps the previous one.
        }
    };

    private AdnRuntimeBootstrap() {
    }

    public static AdnRuntimeBootstrap getInstance() {
        return INSTANCE;
    }

    /**
     * Runs synchronously inside TapAdSdk.init: keeps the config and binds the publisher's
     * controller for the request facts. Nothing here touches the engine.
     */
    public void prepare(Context context, TapAdConfig config) {
        if (context == null || config == null) {
            return;
        }
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mConfig = config;
        AndroidEnvironmentHost.bindAdnController(config.mCustomController);
    }

    /**
     * Runs on the IO thread after init: starts the runtime, loads the core module and installs
     * the publisher in it, so the first ad load finds all three ready. A failure is left for the
     * ad loads, which start the runtime again and fall back on their own; nothing is thrown.
     */
    public void start(Context context, TapAdConfig config) {
        try {
            Context appContext = mContext;
            if (appContext == null
                    || !WasmRuntimeController.getInstance().ensureAdCoreInitialized(appContext)) {
                return;
            }
            DirichletRuntime runtime = DirichletRuntime.getInstance();
            WasmCoreModuleLoader.load(runtime, new WasmCoreModuleLoader.Callback() {
                @Override
                public void onLoaded(WasmModule module) {
                    runtime.runOnRuntimeQueue(() -> ensurePublisherInstalled(appContext, runtime, module));
                }

                @Override
                public void onError(Exception error) {
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * True once the publisher is installed in this module; installs it on the first call. Called
     * on the runtime queue by the presenters and on the main thread by the user action reporter,
     * so the export runs inline on the calling thread and nothing waits on the queue. No lock is
     * held across the call: two first calls racing may both install, which the core takes as a
     * repeat. False without a prepared config, or when the core lacks the export or refuses.
     */
    public boolean ensurePublisherInstalled(Context context, DirichletRuntime runtime, WasmModule module) {
        if (module == null || module.isUnloaded()) {
            return false;
        }
        if (mInstalledModules.containsKey(module)) {
            return true;
        }
        TapAdConfig config = mConfig;
        Context target = context != null ? context : mContext;
        if (config == null || target == null) {
            return false;
        }
        try {
            if (!module.hasFunction(EXPORT_INSTALL_PUBLISHER)) {
                return false;
            }
            if (runtime != null) {
                runtime.registerControlCallback(CALLBACK_PLATFORM_EFFECTS, mPlatformEffects);
            }
            String payload = WasmAdnCoreEnvironment.createBootstrapPayload(target, config).toString();
            if (module.callIntSync(EXPORT_INSTALL_PUBLISHER, payload) != INSTALLED) {
                return false;
            }
            mInstalledModules.put(module, Boolean.TRUE);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
