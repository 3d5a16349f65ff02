/*
 * Wraps one loaded WASM module behind a native pointer and turns Java calls into JNI calls on it,
 * with a volatile unloaded flag checked first so that after markUnloaded the calls return neutral
 * or failure values without reaching native code. The buffer operations share one pattern:
 * validate input, allocate a fixed-size output array, let native code fill it and return a byte
 * count, then wrap a failure code or a trimmed copy in a small result class. Template inventory is
 * read in three steps through a transport: ABI version, JSON length, then a copy of that many
 * bytes.
 */
package com.tapsdk.tapad.internal.runtime;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import java.util.Arrays;

import okhttp3.Request;

/**
 * WASM模块类
 * 封装单个WASM模块的加载状态和调用接口
 */
public class WasmModule {

    /**
     * Receives the int from callInt on the main thread; 0 is delivered when the module is
     * unloaded, the runtime queue refuses the task or the native call throws.
     */
    public interface IntCallback {
        void onResult(int returnCode);
    }

    /**
     * A positive status is the byte count native code wrote and output holds exactly that many
     * bytes; a zero or negative status is a failure code with an empty output.
     */
    public static final class PricingEvaluationResult {
        public final int status;
        public final byte[] output;

        private PricingEvaluationResult(int status, byte[] output) {
            this.status = status;
            this.output = output;
        }

        private static PricingEvaluationResult failure(int status) {
            return new PricingEvaluationResult(status, new byte[0]);
        }

        public boolean isSuccess() {
            return status > 0;
        }
    }

    /**
     * On success status equals the JSON length; abiVersion is kept on failure so callers can see
     * the version the module reported.
     */
    public static final class TemplateInventoryResult {
        public final int abiVersion;
        public final int status;
        public final byte[] json;

        private TemplateInventoryResult(int abiVersion, int status, byte[] json) {
            this.abiVersion = abiVersion;
            this.status = status;
            this.json = json;
        }

        private static TemplateInventoryResult failure(int abiVersion) {
            return new TemplateInventoryResult(abiVersion, TEMPLATE_INVENTORY_ERROR, new byte[0]);
        }

        /**
         * Needs the expected ABI version, a positive status and a json array of exactly that
         * length; failure() results carry status -1 and so always fail.
         */
        public boolean isSuccess() {
            return abiVersion == TEMPLATE_INVENTORY_ABI_VERSION
                    && status > 0
                    && status == json.length;
        }
    }

    /**
     * Same shape as the pricing result: a positive byte count with trimmed output, or a failure
     * code with an empty array.
     */
    public static final class MediationProtocolResult {
        public final int status;
        public final byte[] output;

        private MediationProtocolResult(int status, byte[] output) {
            this.status = status;
            this.output = output;
        }

        private static MediationProtocolResult failure(int status) {
            return new MediationProtocolResult(status, new byte[0]);
        }

        public boolean isSuccess() {
            return status > 0;
        }
    }

    /**
     * The fields are package-private here, unlike the sibling result classes, so only code in this
     * package can read the snapshot bytes.
     */
    public static final class FallbackDisplaySnapshotResult {
        final int status;
        final byte[] output;

        private FallbackDisplaySnapshotResult(int status, byte[] output) {
            this.status = status;
            this.output = output;
        }

        private static FallbackDisplaySnapshotResult failure(int status) {
            return new FallbackDisplaySnapshotResult(status, new byte[0]);
        }

        public boolean isSuccess() {
            return status > 0;
        }
    }

    /**
     * Unlike the pricing and protocol results, the constructor and failure factory are public, so
     * code outside this class can build one.
     */
    public static final class MediationPoolResult {
        public final int status;
        public final byte[] output;

        public MediationPoolResult(int status, byte[] output) {
            this.status = status;
            this.output = output;
        }

        public static MediationPoolResult failure(int status) {
            return new MediationPoolResult(status, new byte[0]);
        }

        public boolean isSuccess() {
            return status > 0;
        }
    }

    /**
     * Public constructor and factory like the pool result; output is the trimmed copy of the 256
     * KiB core state buffer.
     */
    public static final class CoreStateResult {
        public final int status;
        public final byte[] output;

        public CoreStateResult(int status, byte[] output) {
            this.status = status;
            this.output = output;
        }

        public static CoreStateResult failure(int status) {
            return new CoreStateResult(status, new byte[0]);
        }

        public boolean isSuccess() {
            return status > 0;
        }
    }

    /**
     * Abstracts the three reads used by readTemplateInventory so its checks run against any
     * source; readTemplateInventorySync supplies one backed by this module's exports.
     */
    public interface TemplateInventoryTransport {
        int abiVersion();

        int copyJson(byte[] output);

        int jsonLength();
    }

    /**
     * Each native operation family has its own negative host codes for invalid input, unloaded
     * module and an out-of-range byte count, plus a fixed output size: 2 MiB for pricing and
     * mediation protocol, 256 KiB for mediation pool and core state, 64 KiB for fallback display.
     */
    private static final int PRICING_HOST_WASM_CALL_FAILED = -9005;
    private static final int PRICING_HOST_INVALID_ARGUMENT = -9001;
    private static final int PRICING_HOST_RUNTIME_UNAVAILABLE = -9002;
    private static final int PRICING_OUTPUT_CAPACITY_BYTES = 2 * 1024 * 1024;
    private static final int FALLBACK_DISPLAY_HOST_WASM_CALL_FAILED = -9215;
    private static final int FALLBACK_DISPLAY_HOST_INVALID_ARGUMENT = -9211;
    private static final int FALLBACK_DISPLAY_HOST_RUNTIME_UNAVAILABLE = -9212;
    private static final int FALLBACK_DISPLAY_OUTPUT_CAPACITY_BYTES = 64 * 1024;
    private static final int MEDIATION_PROTOCOL_HOST_WASM_CALL_FAILED = -9615;
    private static final int MEDIATION_PROTOCOL_HOST_INVALID_ARGUMENT = -9611;
    private static final int MEDIATION_PROTOCOL_HOST_RUNTIME_UNAVAILABLE = -9612;
    private static final int MEDIATION_PROTOCOL_OUTPUT_CAPACITY_BYTES = 2 * 1024 * 1024;
    private static final int MEDIATION_POOL_HOST_WASM_CALL_FAILED = -9815;
    private static final int MEDIATION_POOL_HOST_INVALID_ARGUMENT = -9811;
    private static final int MEDIATION_POOL_HOST_RUNTIME_UNAVAILABLE = -9812;
    private static final int MEDIATION_POOL_OUTPUT_CAPACITY_BYTES = 256 * 1024;
    private static final int CORE_STATE_HOST_WASM_CALL_FAILED = -9715;
    private static final int CORE_STATE_HOST_INVALID_ARGUMENT = -9711;
    private static final int CORE_STATE_HOST_RUNTIME_UNAVAILABLE = -9712;
    private static final int CORE_STATE_OUTPUT_CAPACITY_BYTES = 256 * 1024;
    /**
     * -1 marks any template inventory failure and is also reported as abiVersion when the module
     * is unloaded or the transport is null.
     */
    static final int TEMPLATE_INVENTORY_ERROR = -1;
    static final int TEMPLATE_INVENTORY_ABI_VERSION = 1;
    static final int TEMPLATE_INVENTORY_MAX_JSON_BYTES = 2 * 1024 * 1024;
    private static final String TEMPLATE_INVENTORY_JSON_EXPORT =
            "dirichlet_template_inventory_json";
    private static final String TEMPLATE_INVENTORY_JSON_LEN_EXPORT =
            "dirichlet_template_inventory_json_len";
    private static final String TEMPLATE_INVENTORY_ABI_VERSION_EXPORT =
            "dirichlet_template_inventory_abi_version";
    private static final int TRACE_REPLAY_HOST_WASM_CALL_FAILED = -9415;
    private static final int TRACE_REPLAY_HOST_INVALID_ARGUMENT = -9411;
    private static final int TRACE_REPLAY_HOST_RUNTIME_UNAVAILABLE = -9412;
    /**
     * Trace replay needs a caller-supplied receipt array of exactly this many bytes.
     */
    private static final int TRACE_REPLAY_RECEIPT_BYTES = 72;

    /**
     * Passed as the first argument to every native method; it never changes, and only mUnloaded
     * stops its use.
     */
    private final long mNativePtr;
    private final String mName;
    /**
     * Used only by postIntResult so async int results reach callbacks on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so a markUnloaded on one thread is seen by calls and queued tasks on others.
     */
    private volatile boolean mUnloaded = false;

    public WasmModule(String name, long nativePtr) {
        mName = name;
        mNativePtr = nativePtr;
    }

    /**
     * Reads in a fixed order: a wrong ABI version stops before any length or copy call, the length
     * must lie in 1..2 MiB, and the copy must fill the array exactly. Example: version 1, length
     * 300, copy returns 300 gives status 300 with a 300-byte array; a copy returning 299 fails
     * with abiVersion 1.
     */
    public static TemplateInventoryResult readTemplateInventory(
            TemplateInventoryTransport transport) {
        if (transport == null) {
            return TemplateInventoryResult.failure(TEMPLATE_INVENTORY_ERROR);
        }
        int abiVersion = transport.abiVersion();
        if (abiVersion != TEMPLATE_INVENTORY_ABI_VERSION) {
            return TemplateInventoryResult.failure(abiVersion);
        }
        int jsonLength = transport.jsonLength();
        if (jsonLength <= 0 || jsonLength > TEMPLATE_INVENTORY_MAX_JSON_BYTES) {
            return TemplateInventoryResult.failure(abiVersion);
        }
        byte[] json = new byte[jsonLength];
        int copied = transport.copyJson(json);
        if (copied != jsonLength) {
            return TemplateInventoryResult.failure(abiVersion);
        }
        return new TemplateInventoryResult(abiVersion, copied, json);
    }

    /**
     * Returns null when unloaded or when any object argument is null; otherwise the OkHttp Request
     * is built by native code from the macro key, body, client version, header and base URL.
     */
    public Request buildSecurityHttpRequestSync(int macroKey, byte[] requestBody,
                                                String clientVersion,
                                                String requestHeader,
                                                String baseUrl) {
        if (mUnloaded || requestBody == null || clientVersion == null
                || requestHeader == null || baseUrl == null) {
            return null;
        }
        return nativeBuildSecurityHttpRequest(mNativePtr, macroKey, requestBody, clientVersion,
                requestHeader, baseUrl);
    }

    /**
     * Input is checked before the unloaded flag, so an empty payload reports the invalid-argument
     * code even after unload. Example: status 1200 yields a 1200-byte copy of the 256 KiB buffer,
     * while a status of 0 or below is passed through as the failure code.
     */
    public CoreStateResult callCoreStateSync(int operation, byte[] payload) {
        if (payload == null || payload.length == 0) {
            return CoreStateResult.failure(CORE_STATE_HOST_INVALID_ARGUMENT);
        }
        if (mUnloaded) {
            return CoreStateResult.failure(CORE_STATE_HOST_RUNTIME_UNAVAILABLE);
        }
        byte[] output = new byte[CORE_STATE_OUTPUT_CAPACITY_BYTES];
        int status = nativeCoreState(mNativePtr, operation, payload, output);
        if (status <= 0) {
            return CoreStateResult.failure(status);
        }
        // A count larger than the buffer is not usable as a copy length, so it is reported as the
        // WASM call failure code instead.
        if (status > output.length) {
            return CoreStateResult.failure(CORE_STATE_HOST_WASM_CALL_FAILED);
        }
        return new CoreStateResult(status, Arrays.copyOf(output, status));
    }

    /**
     * Runs the named export on the runtime queue and delivers its result through postIntResult;
     * every path that does not produce a result posts 0 instead, so a non-null callback hears back
     * on each path shown.
     */
    public void callInt(String functionName, final IntCallback callback, Object... args) {
        if (mUnloaded) {
            postIntResult(callback, 0);
            return;
        }
        final DirichletRuntime runtime = DirichletRuntime.getInstance();
        boolean queued = runtime.runOnRuntimeQueue(() -> {
            // Checked again on the queue because markUnloaded may run between enqueueing and
            // execution.
            if (mUnloaded) {
                postIntResult(callback, 0);
                return;
            }
            int result;
            try {
                result = nativePostCallIntSync(mNativePtr, functionName, args);
            } catch (RuntimeException | Error e) {
                postIntResult(callback, 0);
                throw e;
            }
            if (callback != null) {
                // The result goes back through the runtime queue before being posted to the main
                // thread, or straight to the main thread if that queue refuses it.
                boolean replyQueued = runtime.runOnRuntimeQueue(() ->
                        postIntResult(callback, result));
                if (!replyQueued) {
                    postIntResult(callback, result);
                }
            }
        });
        // The queue refused the task, so the export never ran and the callback gets 0.
        if (!queued) {
            postIntResult(callback, 0);
        }
    }

    /**
     * Runs on the caller's thread and returns the native result directly; 0 when unloaded, which
     * WasmAdInstance.create treats as failure.
     */
    public int callIntSync(String functionName, Object... args) {
        if (mUnloaded) {
            return 0;
        }
        return nativePostCallIntSync(mNativePtr, functionName, args);
    }

    /**
     * Same validate, allocate and trim steps as callCoreStateSync, with a 256 KiB buffer and the
     * mediation pool codes.
     */
    public MediationPoolResult callMediationPoolSync(int operation, byte[] payload) {
        if (payload == null || payload.length == 0) {
            return MediationPoolResult.failure(MEDIATION_POOL_HOST_INVALID_ARGUMENT);
        }
        if (mUnloaded) {
            return MediationPoolResult.failure(MEDIATION_POOL_HOST_RUNTIME_UNAVAILABLE);
        }
        byte[] output = new byte[MEDIATION_POOL_OUTPUT_CAPACITY_BYTES];
        int status = nativeMediationPool(mNativePtr, operation, payload, output);
        if (status <= 0) {
            return MediationPoolResult.failure(status);
        }
        if (status > output.length) {
            return MediationPoolResult.failure(MEDIATION_POOL_HOST_WASM_CALL_FAILED);
        }
        return new MediationPoolResult(status, Arrays.copyOf(output, status));
    }

    /**
     * Same steps as callCoreStateSync, with a 2 MiB buffer and the mediation protocol codes.
     */
    public MediationProtocolResult callMediationProtocolSync(int operation,
                                                             byte[] payload) {
        if (payload == null || payload.length == 0) {
            return MediationProtocolResult.failure(MEDIATION_PROTOCOL_HOST_INVALID_ARGUMENT);
        }
        if (mUnloaded) {
            return MediationProtocolResult.failure(MEDIATION_PROTOCOL_HOST_RUNTIME_UNAVAILABLE);
        }
        byte[] output = new byte[MEDIATION_PROTOCOL_OUTPUT_CAPACITY_BYTES];
        int status = nativeMediationProtocol(mNativePtr, operation, payload, output);
        if (status <= 0) {
            return MediationProtocolResult.failure(status);
        }
        if (status > output.length) {
            return MediationProtocolResult.failure(MEDIATION_PROTOCOL_HOST_WASM_CALL_FAILED);
        }
        return new MediationProtocolResult(status, Arrays.copyOf(output, status));
    }

    /**
     * Both arrays must be non-null but, unlike the other buffer calls, may be empty; the result is
     * trimmed from the 2 MiB pricing buffer.
     */
    public PricingEvaluationResult callPricingEvaluateSync(byte[] request, byte[] context) {
        if (request == null || context == null) {
            return PricingEvaluationResult.failure(PRICING_HOST_INVALID_ARGUMENT);
        }
        if (mUnloaded) {
            return PricingEvaluationResult.failure(PRICING_HOST_RUNTIME_UNAVAILABLE);
        }
        byte[] output = new byte[PRICING_OUTPUT_CAPACITY_BYTES];
        int status = nativePricingEvaluate(mNativePtr, request, context, output);
        if (status <= 0) {
            return PricingEvaluationResult.failure(status);
        }
        if (status > output.length) {
            return PricingEvaluationResult.failure(PRICING_HOST_WASM_CALL_FAILED);
        }
        return new PricingEvaluationResult(status, Arrays.copyOf(output, status));
    }

    /**
     * Returns an empty array when unloaded; otherwise the array native code returns is handed back
     * with no length or null check here.
     */
    public byte[] callSecurityExecSync(int operation, byte[] payload) {
        if (mUnloaded) {
            return new byte[0];
        }
        return nativeSecurityExec(mNativePtr, operation, payload);
    }

    /**
     * Goes through nativePostCallVoid, while callVoidSync uses nativePostCallVoidSync; both do
     * nothing once the module is unloaded.
     */
    public void callVoid(String functionName, Object... args) {
        if (mUnloaded) {
            return;
        }
        nativePostCallVoid(mNativePtr, functionName, args);
    }

    public void callVoidSync(String functionName, Object... args) {
        if (mUnloaded) {
            return;
        }
        nativePostCallVoidSync(mNativePtr, functionName, args);
    }

    /**
     * A null callback is ignored; otherwise the result is always delivered on the main looper,
     * whatever thread calls this.
     */
    private void postIntResult(IntCallback callback, int result) {
        if (callback != null) {
            mMainHandler.post(() -> callback.onResult(result));
        }
    }

    /**
     * Returns -1 when unloaded, when the export is missing or when output is larger than the 2 MiB
     * cap; a null output reaches native code as is. Otherwise the native count is returned
     * unchanged and readTemplateInventory compares it with the expected length.
     */
    public int copyTemplateInventoryJson(byte[] output) {
        if (mUnloaded
                || (output != null && output.length > TEMPLATE_INVENTORY_MAX_JSON_BYTES)
                || !hasFunction(TEMPLATE_INVENTORY_JSON_EXPORT)) {
            return TEMPLATE_INVENTORY_ERROR;
        }
        return nativeTemplateInventoryJson(mNativePtr, output);
    }

    /**
     * Returns an empty array when unloaded or either argument is null; otherwise native code
     * receives the body together with the Request it belongs to.
     */
    public byte[] decryptSecurityHttpResponseSync(byte[] responseBody,
                                                  Request request) {
        if (mUnloaded || responseBody == null || request == null) {
            return new byte[0];
        }
        return nativeDecryptSecurityHttpResponse(mNativePtr, responseBody, request);
    }

    public String getName() {
        return mName;
    }

    /** 获取模块native指针 */
    public long getNativePtr() {
        return mNativePtr;
    }

    /**
     * Reports false after unload without asking native code, which makes each template inventory
     * getter return -1.
     */
    public boolean hasFunction(String functionName) {
        if (mUnloaded) {
            return false;
        }
        return nativeHasFunction(mNativePtr, functionName);
    }

    public boolean isUnloaded() {
        return mUnloaded;
    }

    /** 标记模块已卸载，后续调用将跳过native层（线程安全） */
    public void markUnloaded() {
        mUnloaded = true;
    }

    /**
     * Each transport step goes through this module's wrappers, so every step repeats the unloaded
     * and export checks.
     */
    public TemplateInventoryResult readTemplateInventorySync() {
        if (mUnloaded) {
            return TemplateInventoryResult.failure(TEMPLATE_INVENTORY_ERROR);
        }
        return readTemplateInventory(new TemplateInventoryTransport() {
            @Override
            public int abiVersion() {
                return templateInventoryAbiVersion();
            }

            @Override
            public int jsonLength() {
                return templateInventoryJsonLength();
            }

            @Override
            public int copyJson(byte[] output) {
                return copyTemplateInventoryJson(output);
            }
        });
    }

    public FallbackDisplaySnapshotResult snapshotFallbackDisplaySpec(
            int widthPx, int heightPx) {
        // Sizes are checked before the unloaded flag, so zero or negative dimensions report the
        // invalid-argument code even after unload.
        if (widthPx <= 0 || heightPx <= 0) {
            return FallbackDisplaySnapshotResult.failure(
                    FALLBACK_DISPLAY_HOST_INVALID_ARGUMENT);
        }
        if (mUnloaded) {
            return FallbackDisplaySnapshotResult.failure(
                    FALLBACK_DISPLAY_HOST_RUNTIME_UNAVAILABLE);
        }
        byte[] output = new byte[FALLBACK_DISPLAY_OUTPUT_CAPACITY_BYTES];
        int status = nativeFallbackDisplaySnapshot(
                mNativePtr, widthPx, heightPx, output);
        if (status <= 0) {
            return FallbackDisplaySnapshotResult.failure(status);
        }
        if (status > output.length) {
            return FallbackDisplaySnapshotResult.failure(
                    FALLBACK_DISPLAY_HOST_WASM_CALL_FAILED);
        }
        return new FallbackDisplaySnapshotResult(status, Arrays.copyOf(output, status));
    }

    /**
     * Returns the native status unchanged when it equals the 72-byte receipt size or is negative;
     * any other non-negative count becomes the WASM call failure code. Example: 72 returns 72, -5
     * returns -5, 40 returns -9415.
     */
    public int replayTraceSync(byte[] trace, byte[] output) {
        if (trace == null || trace.length == 0
                || output == null || output.length != TRACE_REPLAY_RECEIPT_BYTES) {
            return TRACE_REPLAY_HOST_INVALID_ARGUMENT;
        }
        if (mUnloaded) {
            return TRACE_REPLAY_HOST_RUNTIME_UNAVAILABLE;
        }
        int status = nativeTraceReplay(mNativePtr, trace, output);
        if (status != output.length && status >= 0) {
            return TRACE_REPLAY_HOST_WASM_CALL_FAILED;
        }
        return status;
    }

    /**
     * Returns -1 if the module is unloaded or lacks the version export, which
     * readTemplateInventory treats as a version mismatch.
     */
    public int templateInventoryAbiVersion() {
        if (mUnloaded
                || !hasFunction(TEMPLATE_INVENTORY_ABI_VERSION_EXPORT)) {
            return TEMPLATE_INVENTORY_ERROR;
        }
        return callIntSync(TEMPLATE_INVENTORY_ABI_VERSION_EXPORT);
    }

    /**
     * A length outside 1..2 MiB becomes -1, so readTemplateInventory rejects it before allocating
     * any array.
     */
    public int templateInventoryJsonLength() {
        if (mUnloaded
                || !hasFunction(TEMPLATE_INVENTORY_JSON_LEN_EXPORT)) {
            return TEMPLATE_INVENTORY_ERROR;
        }
        int length = callIntSync(TEMPLATE_INVENTORY_JSON_LEN_EXPORT);
        return length <= 0 || length > TEMPLATE_INVENTORY_MAX_JSON_BYTES
                ? TEMPLATE_INVENTORY_ERROR
                : length;
    }

    /**
     * Returns false without reaching native code when unloaded, when the widget id is null or
     * empty, or when the event is null; otherwise native code's answer is returned.
     */
    public boolean recordSecurityMotionEvent(String widgetId, MotionEvent event) {
        if (mUnloaded || widgetId == null || widgetId.length() == 0 || event == null) {
            return false;
        }
        return nativeRecordSecurityMotionEvent(mNativePtr, widgetId, event);
    }

    // ── Native 方法 ──────────────────────────────────────────────────

    private native Request nativeBuildSecurityHttpRequest(
            long modulePtr, int macroKey, byte[] requestBody, String clientVersion,
            String requestHeader, String baseUrl);

    private native byte[] nativeDecryptSecurityHttpResponse(
            long modulePtr, byte[] responseBody, Request originalRequest);

    private native boolean nativeHasFunction(long modulePtr, String functionName);

    /**
     * The int and void call natives receive the varargs array exactly as callers passed it, with
     * no conversion on the Java side.
     */
    private native int nativePostCallIntSync(long modulePtr, String functionName, Object[] args);

    private native void nativePostCallVoid(long modulePtr, String functionName, Object[] args);

    private native void nativePostCallVoidSync(long modulePtr, String functionName, Object[] args);

    private native int nativePricingEvaluate(
            long modulePtr, byte[] request, byte[] context, byte[] output);

    private native int nativeCoreState(
            long modulePtr, int operation, byte[] payload, byte[] output);

    private native int nativeMediationPool(
            long modulePtr, int operation, byte[] payload, byte[] output);

    private native int nativeMediationProtocol(
            long modulePtr, int operation, byte[] payload, byte[] output);

    private native int nativeFallbackDisplaySnapshot(
            long modulePtr, int widthPx, int heightPx, byte[] output);

    private native int nativeTraceReplay(
            long modulePtr, byte[] trace, byte[] receipt);

    private native boolean nativeRecordSecurityMotionEvent(
            long modulePtr, String widgetId, MotionEvent event);

    private native byte[] nativeSecurityExec(long modulePtr, int operation, byte[] request);

    private native int nativeTemplateInventoryJson(long modulePtr, byte[] output);
}
