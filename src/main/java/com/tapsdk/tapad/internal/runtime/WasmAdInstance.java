/*
 * Pairs an instance id created inside a WASM module with the native callback used for its events.
 * create asks the module for the id, registers the object with DirichletRuntime through
 * retainInstance and returns only a WeakReference, so the runtime holds the strong reference.
 * dispose asks the module to destroy the id and then releases it from the runtime.
 */
package com.tapsdk.tapad.internal.runtime;

import java.lang.ref.WeakReference;

/**
 * WASM动态广告实例类
 * 每个实例持有对应的WASM模块和Native Callback
 */
public final class WasmAdInstance {

    private static final String TAG = "WasmAdInstance";

    private final int mInstanceId;
    private final WasmModule mModule;
    private final DirichletRuntime.NativeCallback mCallback;
    private boolean mDisposed = false;

    private WasmAdInstance(int instanceId, WasmModule module,
                          DirichletRuntime.NativeCallback callback) {
        mInstanceId = instanceId;
        mModule = module;
        mCallback = callback;
    }

    /** 创建并注册实例到Runtime */
    public static WeakReference<WasmAdInstance> create(WasmModule module,
                                                       DirichletRuntime.NativeCallback callback) {
        if (module == null || callback == null) {
            return new WeakReference<>(null);
        }

        int instanceId;
        try {
            instanceId = module.callIntSync("ad_create_instance");
        } catch (Throwable e) {
            return new WeakReference<>(null);
        }
        // An id of zero or less means no instance was made; callIntSync also returns 0 once the
        // module is unloaded, so an unloaded module ends here with an empty reference.
        if (instanceId <= 0) {
            return new WeakReference<>(null);
        }

        WasmAdInstance instance = new WasmAdInstance(instanceId, module, callback);
        DirichletRuntime.getInstance().retainInstance(instance);
        return new WeakReference<>(instance);
    }

    /** Native Callback 获取（用于事件回调） */
    public DirichletRuntime.NativeCallback callback() {
        return mCallback;
    }

    /** 销毁实例并清理资源 */
    public synchronized void dispose() {
        // The monitor and flag make repeated or concurrent calls destroy and release the id only
        // once; errors from the WASM side are swallowed so the runtime release still runs.
        if (mDisposed) {
            return;
        }
        mDisposed = true;
        // 通知WASM侧销毁实例
        try {
            mModule.callVoid("ad_destroy_instance", mInstanceId);
        } catch (Throwable ignored) {
        }
        // 从Runtime中移除
        DirichletRuntime.getInstance().releaseInstance(mInstanceId);
    }

    /** 获取实例ID */
    public int instanceId() {
        return mInstanceId;
    }

    /** 检查实例是否已销毁 */
    public synchronized boolean isDisposed() {
        return mDisposed;
    }

    /** 获取关联的WASM模块 */
    public WasmModule module() {
        return mModule;
    }
}
