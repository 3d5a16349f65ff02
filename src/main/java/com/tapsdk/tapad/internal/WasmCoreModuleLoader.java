/*
 * Fetches the single core WebAssembly module from the "core" bundle for every ad type and passes
 * the runtime's success or error straight to the caller's callback.
 */
package com.tapsdk.tapad.internal;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;

/**
 * 内核 core 模块加载。
 */
public final class WasmCoreModuleLoader {

    private WasmCoreModuleLoader() {
    }

    public interface Callback {
        void onLoaded(WasmModule module);

        void onError(Exception error);
    }

    /**
     * All three entry points share the same loading path.
     */
    public static void load(DirichletRuntime runtime, Callback callback) {
        loadCore(runtime, callback);
    }

    public static void loadAd(DirichletRuntime runtime, Callback callback) {
        loadCore(runtime, callback);
    }

    public static void loadAuction(DirichletRuntime runtime, Callback callback) {
        loadCore(runtime, callback);
    }

    /**
     * 所有入口均加载统一的 core 模块。
     */
    private static void loadCore(DirichletRuntime runtime, Callback callback) {
        loadDomain(runtime, "core/module.wasm", "core", callback);
    }

    private static void loadDomain(
            DirichletRuntime runtime,
            String assetName,
            String moduleId,
            Callback callback
    ) {
        // Both outcomes are forwarded unchanged, on whatever thread the runtime invokes them.
        runtime.loadModuleFromBundle("core", assetName, moduleId, new DirichletRuntime.ModuleLoadCallback() {
            @Override
            public void onSuccess(WasmModule module) {
                callback.onLoaded(module);
            }

            @Override
            public void onError(Exception error) {
                callback.onError(error);
            }
        });
    }
}
