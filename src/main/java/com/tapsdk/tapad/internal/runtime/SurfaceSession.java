package com.tapsdk.tapad.internal.runtime;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.stub.BaseAdActivity;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One WASM-owned surface: its ids, module, presenter and render entry, the renderer attached to
 * it, and the callback handlers (the Activity or inline host) that show it.
 *
 * <p>Created by SurfaceSessionRegistry. Handlers and the renderer are registered on the main
 * thread, the fallback spec is refreshed on the runtime queue, and the registry may finish and
 * destroy a session from any thread, so the mutable state is volatile or a concurrent list.
 */
public final class SurfaceSession {

    /**
     * A host that shows a surface and receives the callbacks dispatched to it.
     */
    public interface CallbackHandler {
        void onSurfaceCallback(String event, String payload);

        /**
         * May be called from any thread.
         */
        void finishSurface();

        boolean isSurfaceGone();
    }

    private final int mSurfaceId;
    private final int mInstanceId;
    private final WasmModule mModule;
    private final Object mAdImpl;
    private final String mWasmFunction;
    private final BaseAdActivity.AdActivityConfig mConfig;
    private final AdCallbackListener mCallbackListener;
    private final CopyOnWriteArrayList<CallbackHandler> mHandlers = new CopyOnWriteArrayList<>();
    private volatile ViewRenderer mRenderer;
    private volatile boolean mAlive = true;
    private volatile byte[] mFallbackDisplaySpec;

    /**
     * adImpl is the presenter that asked for the surface and wasmFunction its render entry.
     */
    SurfaceSession(int surfaceId, int instanceId, WasmModule module, Object adImpl,
                   String wasmFunction, BaseAdActivity.AdActivityConfig config,
                   AdCallbackListener callbackListener) {
        mSurfaceId = surfaceId;
        mInstanceId = instanceId;
        mModule = module;
        mAdImpl = adImpl;
        mWasmFunction = wasmFunction;
        mConfig = config;
        mCallbackListener = callbackListener;
    }

    public int surfaceId() {
        return mSurfaceId;
    }

    public int instanceId() {
        return mInstanceId;
    }

    public WasmModule module() {
        return mModule;
    }

    public Object adImpl() {
        return mAdImpl;
    }

    /**
     * May be null or empty; callers pick their own default entry.
     */
    public String wasmFunction() {
        return mWasmFunction;
    }

    public BaseAdActivity.AdActivityConfig config() {
        return mConfig;
    }

    public AdCallbackListener callbackListener() {
        return mCallbackListener;
    }

    /**
     * Null until a renderer is attached, and again after it is detached or the session destroyed.
     */
    public ViewRenderer renderer() {
        return mRenderer;
    }

    synchronized void attachRenderer(ViewRenderer renderer) {
        mRenderer = renderer;
    }

    /**
     * Clears the renderer only if it is the one given, so a stale detach leaves a newer renderer
     * in place.
     */
    synchronized boolean detachRenderer(ViewRenderer renderer) {
        if (renderer == null || mRenderer != renderer) {
            return false;
        }
        mRenderer = null;
        return true;
    }

    public boolean isAlive() {
        return mAlive;
    }

    void markDestroyed() {
        mAlive = false;
        mRenderer = null;
        mHandlers.clear();
    }

    /**
     * Asks every handler that is not already gone to finish its surface.
     */
    void finishHandlers() {
        for (CallbackHandler handler : mHandlers) {
            if (!handler.isSurfaceGone()) {
                handler.finishSurface();
            }
        }
    }

    void registerHandler(CallbackHandler handler) {
        if (handler != null) {
            mHandlers.addIfAbsent(handler);
        }
    }

    void unregisterHandler(CallbackHandler handler) {
        mHandlers.remove(handler);
    }

    /**
     * Delivers the callback to every registered handler, then to the presenter's listener, which
     * is how the presenters learn of callbacks that only the surface hosts raise (such as
     * onFallbackTerminal). Liveness was checked by the registry.
     */
    void dispatchCallback(String name, String json) {
        for (CallbackHandler handler : mHandlers) {
            handler.onSurfaceCallback(name, json);
        }
        AdCallbackListener listener = mCallbackListener;
        if (listener != null) {
            listener.onCallback(name, json);
        }
    }

    /**
     * Runs on the runtime queue right after the surface attaches, before it is laid out, so the
     * spec is taken at the display size. A failed snapshot keeps the previous spec.
     */
    void refreshFallbackDisplaySpecFromCore() {
        WasmModule module = mModule;
        if (module == null) {
            return;
        }
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        WasmModule.FallbackDisplaySnapshotResult result =
                module.snapshotFallbackDisplaySpec(metrics.widthPixels, metrics.heightPixels);
        if (result.isSuccess()) {
            mFallbackDisplaySpec = result.output;
        }
    }

    /**
     * A copy of the last spec the core gave, or null when there is none.
     */
    public byte[] fallbackDisplaySpecCopy() {
        byte[] spec = mFallbackDisplaySpec;
        return spec == null ? null : Arrays.copyOf(spec, spec.length);
    }
}
