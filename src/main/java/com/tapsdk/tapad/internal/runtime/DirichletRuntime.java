/*
 * Runs a single process-wide native WASM runtime and manages its lifecycle. Init creates the
 * native handle, connects the host API, the asset store and the security host, and can install the
 * "core" bundle and then activate the "style" bundle. Modules are compiled from installed bundles
 * or raw bytes on one HandlerThread queue, cached by name, and their results are posted to the
 * main thread. Java-side tables track live ad instances, callbacks and surface sessions. The
 * trigger methods pack lifecycle, input and host events into tagged int arrays, with an optional
 * string, for the native dispatcher. The object monitor guards init, activation and destroy, and
 * mNativeLock stops a queued load from using the handle while destroy frees it.
 */
package com.tapsdk.tapad.internal.runtime;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.SparseArray;

import com.tapsdk.tapad.MediaPreConversionHook;
import com.tapsdk.tapad.MessageConcatenator;
import com.tapsdk.tapad.internal.observability.AdnTelemetryHost;
import com.tapsdk.tapad.internal.runtime.bundle.BundleManifest;
import com.tapsdk.tapad.internal.runtime.bundle.BundleRegistry;
import com.tapsdk.tapad.internal.runtime.bundle.BundleUpdater;
import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol;
import com.tapsdk.tapad.internal.runtime.image.MechanicalImageLoader;
import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.stub.BaseAdActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * WASM 运行时引擎（运行时外壳）。
 *
 * 职责：
 * - 生命周期：init → loadBundle/loadModule → 业务调用 → destroy
 * - 业务大对象管理：实例注册表、原生回调表等在 Java 层托管。
 */
public class DirichletRuntime {

    private static final String TAG = "DirichletRuntime";

    /**
     * Volatile so the double-checked locking in getInstance never publishes a half-built runtime
     * to another thread.
     */
    private static volatile DirichletRuntime sInstance;
    private static final int BUNDLE_SOURCE_PREVIEW = 6;
    /**
     * Passed as the loader ABI to every bundle load. It is also what CoreProductPolicy checks to
     * decide whether the "core" pricing module is prepared.
     */
    private static final int CORE_LOADER_ABI = 1;
    /**
     * Fallback security-host payload, read from the APK assets whenever a caller supplies a null
     * or empty payload.
     */
    private static final String IONIA_DEX_ASSET = "dirichlet/security/ionia_dex_v1.dat";

    /**
     * Bundles installed by installEagerBundles. Here that is only "core", and a successful install
     * then triggers style activation and pricing-module preparation.
     */
    private static final List<String> EAGER_BUNDLES = Collections.singletonList("core");

    private Context mContext;
    private HostAPIImpl mHostAPI;
    /**
     * Zero means no native runtime exists. Every native call that takes the handle checks this
     * first, and destroy sets it back to zero under mNativeLock.
     */
    private long mNativePtr = 0;
    // Held by the queued native module loads and by destroy's free of mNativePtr, so a load never
    // uses a freed runtime. A lock of its own, so a long module compile does not stall the
    // synchronized entry points that ad loads call on the main thread.
    private final Object mNativeLock = new Object();
    /**
     * Volatile because loadModuleFromBundle, loadSecurityModule and runOnRuntimeQueue read it
     * without holding the object monitor.
     */
    private volatile boolean mInitialized = false;
    /**
     * True only when every eager bundle installed. While it is false, each init call tries the
     * install again.
     */
    private boolean mEagerBundlesInstalled = false;
    private volatile boolean mPricingPolicyStoreInitialized = false;
    private volatile boolean mSchedulerPolicyStoreInitialized = false;
    private volatile boolean mAssetRuntimeInitialized = false;
    private volatile boolean mSecurityHostInitialized = false;
    /**
     * Stops a second "core" module load from being queued while one is pending. Both load
     * callbacks clear it, so a failed load can be retried.
     */
    private volatile boolean mPricingPolicyModulePreparing = false;
    private volatile MediaPreConversionHook mMediaPreConversionHook;

    /**
     * Module cache keyed by module name. Queue tasks and callers on other threads both read and
     * fill it.
     */
    private final ModuleStore mModules = new ModuleStore();
    /**
     * All asynchronous and cache-hit ModuleLoadCallback results are posted through this handler,
     * so they arrive on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards mRuntimeQueueThread and mRuntimeQueueHandler together, so the queue thread and its
     * handler always belong to the same looper.
     */
    private final Object mRuntimeQueueLock = new Object();
    private HandlerThread mRuntimeQueueThread;
    private Handler mRuntimeQueueHandler;
    /**
     * One BundleManager per bundle id, created on first use and kept even when an install fails.
     * It is touched only while the object monitor is held.
     */
    private final Map<String, BundleManager> mBundles = new HashMap<>();
    /**
     * Synchronized set because queue tasks and unsynchronized public checks such as isReady read
     * it alongside installs.
     */
    private final Set<String> mInstalled = Collections.synchronizedSet(new LinkedHashSet<String>());
    /**
     * Bundle ids that installBundle loads with forceEmbedded set. If "style" is listed, style is
     * not activated automatically after "core" installs. The field is replaced with an immutable
     * copy and never changed in place.
     */
    private Set<String> mForceEmbeddedBundleIds = Collections.emptySet();
    private Set<String> mRecoveryBaselineBundleIds = Collections.emptySet();
    private volatile Map<String, byte[]> mPreviewAssets = Collections.emptyMap();
    /**
     * Per-instance callbacks keyed by instance id. Every access synchronizes on the array itself,
     * because SparseArray has no locking of its own.
     */
    private final SparseArray<NativeCallback> mCallbackMap = new SparseArray<>();
    /**
     * Named control callbacks, synchronized on the map itself. destroy does not clear this map, so
     * registrations survive a runtime restart.
     */
    private final Map<String, NativeCallback> mControlCallbackMap = new HashMap<>();
    private final SurfaceSessionRegistry mSurfaceSessions = new SurfaceSessionRegistry();
    /**
     * Live ad instances keyed by instance id, synchronized on the array. isInstanceLive and
     * liveInstanceCount read from it.
     */
    private final SparseArray<WasmAdInstance> mInstances = new SparseArray<>();

    private DirichletRuntime() {}

    /**
     * Lazy singleton using double-checked locking. Only the first call takes the class lock; after
     * that, reading the volatile field is enough.
     */
    public static DirichletRuntime getInstance() {
        if (sInstance == null) {
            synchronized (DirichletRuntime.class) {
                if (sInstance == null) {
                    sInstance = new DirichletRuntime();
                }
            }
        }
        return sInstance;
    }

    /**
     * 初始化引擎。
     */
    public synchronized void init(Context context) {
        // Full initialization. A repeated call skips the native setup but still runs
        // installEagerBundles, which retries a failed eager install or makes sure the pricing
        // module is prepared.
        initInternal(context, true, null);
    }

    /**
     * Brings up the native runtime without installing any bundle. A later init call on the same
     * instance installs the eager bundles on the existing handle.
     */
    public synchronized void initRuntimeOnly(Context context) {
        initInternal(context, false, null);
    }

    /**
     * If the runtime is already up, a non-empty payload re-initializes the security host on the
     * current handle, and an empty one just reports the current state. Otherwise the runtime is
     * initialized, falling back to the bundled asset when the payload is empty. Returns true only
     * when both the runtime and the security host came up.
     */
    public synchronized boolean initRuntimeOnly(Context context, byte[] securityStorePayload) {
        if (mInitialized) {
            if (securityStorePayload != null && securityStorePayload.length > 0) {
                mSecurityHostInitialized = nativeInitSecurityHost(mNativePtr, mContext, securityStorePayload);
            }
            return mSecurityHostInitialized;
        }
        initInternal(context, false, securityStorePayload);
        return mInitialized && mSecurityHostInitialized;
    }

    /**
     * Must run under the object monitor, which both public callers hold. The application context
     * is kept so the singleton never holds on to an Activity.
     */
    private void initInternal(Context context, boolean installEagerBundles, byte[] securityStorePayload) {
        if (!mInitialized) {
            mContext = context.getApplicationContext();
            mHostAPI = new HostAPIImpl(mContext, mSurfaceSessions);
            // A zero handle means native init failed. The early return leaves mInitialized false,
            // so the next call starts over, although mContext and mHostAPI have already been
            // replaced.
            mNativePtr = nativeInit(65536);
            if (mNativePtr == 0) {
                return;
            }
            // Removes an older on-disk cache before the asset runtime is pointed at its own cache
            // directory.
            deleteLegacyLottieCache(mContext);
            File assetRoot = new File(mContext.getCacheDir(), "dirichlet/assets-v1");
            // A failure here is not fatal; it is only recorded. The flag later decides whether
            // clearAssetCache, submitAssetFact and memory-pressure trimming reach native code.
            mAssetRuntimeInitialized = nativeInitAssetRuntime(mNativePtr, assetRoot.getAbsolutePath());
            // The host API is registered before the security host and before any bundle load, so
            // native code can call back into Java from then on.
            nativeSetHostAPI(mNativePtr, mHostAPI);
            // If the caller gives no payload, the bundled asset is used. A missing asset is
            // ignored and leaves the payload null, so the security host stays down while the
            // runtime still comes up.
            byte[] securityPayload = securityStorePayload;
            if (securityPayload == null || securityPayload.length == 0) {
                try {
                    securityPayload = readAsset(IONIA_DEX_ASSET);
                } catch (IOException ignored) {
                }
            }
            // Short-circuit evaluation means nativeInitSecurityHost is never called with a null or
            // empty payload.
            mSecurityHostInitialized = securityPayload != null
                    && securityPayload.length > 0
                    && nativeInitSecurityHost(mNativePtr, mContext, securityPayload);
            // Set only after a non-zero handle exists. A security-host failure does not block this
            // flag; isSecurityHostInitialized reports that separately.
            mInitialized = true;
        }
        // Runs even when initialization was already done, which is how init retries eager bundles
        // after an earlier initRuntimeOnly call or a failed install.
        if (installEagerBundles) {
            installEagerBundles();
        }
    }

    /**
     * Re-initializes the security host on the live handle, falling back to the bundled asset when
     * the payload is empty. If that asset cannot be read, the method returns false and leaves the
     * previous flag unchanged.
     */
    public synchronized boolean reinitializeSecurityHost(byte[] securityStorePayload) {
        if (!mInitialized || mNativePtr == 0 || mContext == null) {
            return false;
        }
        byte[] payload = securityStorePayload;
        if (payload == null || payload.length == 0) {
            try {
                payload = readAsset(IONIA_DEX_ASSET);
            } catch (IOException ignored) {
                return false;
            }
        }
        mSecurityHostInitialized = nativeInitSecurityHost(mNativePtr, mContext, payload);
        return mSecurityHostInitialized;
    }

    public boolean isSecurityHostInitialized() {
        return mSecurityHostInitialized;
    }

    /**
     * On a repeat call this only makes sure the pricing module is loading. On the first pass it
     * installs each eager bundle; the &= keeps installing after a failure but leaves the flag
     * false. Once "core" is installed, the pricing module is prepared and any pending style bundle
     * is activated.
     */
    private void installEagerBundles() {
        if (mEagerBundlesInstalled) {
            if (mInstalled.contains("core") && shouldPrepareAuctionCore()) {
                preparePricingPolicyModule();
            }
            return;
        }
        boolean allInstalled = true;
        for (String id : EAGER_BUNDLES) {
            allInstalled &= installBundle(id);
        }
        mEagerBundlesInstalled = allInstalled;
        if (mInstalled.contains("core") && shouldPrepareAuctionCore()) {
            preparePricingPolicyModule();
        }
        if (mInstalled.contains("core")) {
            activatePendingStyleBundle();
        }
    }

    /**
     * Idempotent: a bundle already in mInstalled returns true without reloading. The forceEmbedded
     * and recovery-baseline choices are read from the current id sets at the moment of install.
     */
    private boolean installBundle(String bundleId) {
        if (mNativePtr == 0) {
            return false;
        }
        if (mInstalled.contains(bundleId)) {
            return true;
        }
        BundleManager manager = mBundles.get(bundleId);
        if (manager == null) {
            manager = new BundleManager(mContext, bundleId);
            mBundles.put(bundleId, manager);
        }
        boolean forceEmbedded = mForceEmbeddedBundleIds.contains(bundleId);
        boolean forceRecoveryBaseline = mRecoveryBaselineBundleIds.contains(bundleId);
        boolean ok = manager.install(loaderFor(bundleId), forceEmbedded, forceRecoveryBaseline);
        if (ok) {
            mInstalled.add(bundleId);
        }
        return ok;
    }

    /**
     * Only a manifest whose id is "style" is handled here; a null manifest or any other id returns
     * FAILED. The object monitor is taken inside activateStyleBundle.
     */
    public BundleUpdater.ActivationResult activateDownloadedBundle(BundleManifest manifest) {
        if (manifest == null || !"style".equals(manifest.id)) {
            return BundleUpdater.ActivationResult.FAILED;
        }
        return activateStyleBundle();
    }

    /**
     * Skipped entirely when "style" is forced to its embedded copy, so a downloaded style bundle
     * is never activated automatically in that case.
     */
    private void activatePendingStyleBundle() {
        if (mForceEmbeddedBundleIds.contains("style")) {
            return;
        }
        activateStyleBundle();
    }

    /**
     * With no runtime, the result is DEFERRED. If style is already installed, nothing is loaded:
     * the result is DEFERRED when a cache file is staged and ACTIVATED otherwise. If it is not
     * installed, a staged cache candidate is tried first, then the current file; if neither exists
     * the result is DEFERRED, and a failed load gives FAILED.
     */
    private BundleUpdater.ActivationResult activateStyleBundle() {
        synchronized (this) {
            if (!mInitialized || mNativePtr == 0) {
                return BundleUpdater.ActivationResult.DEFERRED;
            }
            BundleManager manager = mBundles.get("style");
            if (manager == null) {
                manager = new BundleManager(mContext, "style");
                mBundles.put("style", manager);
            }
            if (mInstalled.contains("style")) {
                return manager.cacheFile().isFile()
                        ? BundleUpdater.ActivationResult.DEFERRED
                        : BundleUpdater.ActivationResult.ACTIVATED;
            }
            boolean ok;
            if (manager.cacheFile().isFile()) {
                ok = manager.activateCandidate(loaderFor("style"));
            } else if (manager.currentFile().isFile()) {
                ok = manager.activateCurrent(loaderFor("style"));
            } else {
                return BundleUpdater.ActivationResult.DEFERRED;
            }
            if (!ok) {
                return BundleUpdater.ActivationResult.FAILED;
            }
            mInstalled.add("style");
            return BundleUpdater.ActivationResult.ACTIVATED;
        }
    }

    /**
     * The lambda reads mNativePtr when the manager calls it, not when it is created. It passes the
     * manager's bytes, floor version and source, together with CORE_LOADER_ABI and a fixed source
     * channel of 1.
     */
    private BundleManager.Loader loaderFor(String bundleId) {
        return (bundle, floorVersionCode, source) ->
                nativeLoadBundle(mNativePtr, bundleId, bundle, floorVersionCode, source,
                        CORE_LOADER_ABI, 1);
    }

    private static boolean shouldPrepareAuctionCore() {
        return CoreProductPolicy.auctionCoreEnabled(CORE_LOADER_ABI);
    }

    private static String pricingPolicyModuleName() {
        return "core";
    }

    /**
     * True only for the "core" module name and only while the auction-core policy is on. Loads use
     * this to decide whether to initialize the policy stores.
     */
    private static boolean isPricingPolicyModule(String moduleName) {
        return shouldPrepareAuctionCore() && pricingPolicyModuleName().equals(moduleName);
    }

    /**
     * If the "core" module is already cached, only the policy stores are set up. Otherwise a load
     * is started, but only when "core" is installed and no load is pending; the flag is set before
     * queuing so concurrent callers skip.
     */
    private void preparePricingPolicyModule() {
        String moduleName = pricingPolicyModuleName();
        if (mModules.get(moduleName) != null) {
            initializePricingPolicyStore();
            return;
        }
        if (mPricingPolicyModulePreparing || !mInstalled.contains("core")) {
            return;
        }
        mPricingPolicyModulePreparing = true;
        loadPricingPolicyModule("core/module.wasm");
    }

    /**
     * Both outcomes clear the preparing flag. This also covers errors that loadModuleFromBundle
     * reports right away on the calling thread, such as an unavailable queue.
     */
    private void loadPricingPolicyModule(String entry) {
        loadModuleFromBundle("core", entry, pricingPolicyModuleName(),
                new ModuleLoadCallback() {
                    @Override
                    public void onSuccess(WasmModule module) {
                        mPricingPolicyModulePreparing = false;
                    }

                    @Override
                    public void onError(Exception error) {
                        mPricingPolicyModulePreparing = false;
                    }
                });
    }

    /**
     * 从已安装 bundle 中加载 WASM 模块。
     */
    public void loadModuleFromBundle(String bundleId, String entry, String moduleName, ModuleLoadCallback callback) {
        if (!mInitialized) {
            if (callback != null) {
                callback.onError(new IllegalStateException("Runtime not initialized"));
            }
            return;
        }
        if (!mInstalled.contains(bundleId)) {
            if (callback != null) {
                callback.onError(new IllegalStateException(MessageConcatenator.concat("Bundle not installed: ", bundleId)));
            }
            return;
        }
        WasmModule cached = mModules.get(moduleName);
        if (cached != null) {
            if (isPricingPolicyModule(moduleName)) {
                initializePricingPolicyStore();
            }
            if (callback != null) {
                mMainHandler.post(() -> callback.onSuccess(cached));
            }
            return;
        }
        boolean queued = runOnRuntimeQueue(() -> {
            try {
                // Checks the cache again inside the task, because an earlier queued load of the
                // same name may have stored the module after the caller's check. The single queue
                // thread runs tasks in order, so this check is reliable.
                WasmModule raced = mModules.get(moduleName);
                if (raced != null) {
                    if (callback != null) {
                        mMainHandler.post(() -> callback.onSuccess(raced));
                    }
                    return;
                }
                int slotId = CoreModuleSelector.domainForModuleName(moduleName);
                long handle;
                // Holding mNativeLock for the whole native compile means destroy cannot free the
                // handle mid-load. The zero check covers a destroy that finished before this task
                // ran.
                synchronized (mNativeLock) {
                    handle = mNativePtr != 0
                            ? nativeLoadModuleFromBundle(mNativePtr, bundleId, entry, moduleName, slotId)
                            : 0;
                }
                // A zero handle covers both a native load failure and a runtime destroyed before
                // the task ran.
                if (handle == 0) {
                    if (callback != null) {
                        mMainHandler.post(() -> callback.onError(new RuntimeException(
                                "nativeLoadModuleFromBundle failed: " + bundleId + ":" + entry)));
                    }
                } else {
                    // The module is cached before the callback is posted, so code that runs in
                    // onSuccess can already find it through getModule.
                    WasmModule module = new WasmModule(moduleName, handle);
                    mModules.put(moduleName, module);
                    if (isPricingPolicyModule(moduleName)) {
                        initializePricingPolicyStore();
                    }
                    if (callback != null) {
                        mMainHandler.post(() -> callback.onSuccess(module));
                    }
                }
            } catch (Throwable throwable) {
                if (callback != null) {
                    mMainHandler.post(() -> callback.onError(new RuntimeException(
                            "nativeLoadModuleFromBundle failed: " + bundleId + ":" + entry,
                            throwable)));
                }
            }
        });
        // A false result means the runtime was torn down after the first check, or Handler.post
        // refused the task. Either way the error is reported synchronously.
        if (!queued && callback != null) {
            callback.onError(new IllegalStateException("Runtime queue unavailable"));
        }
    }

    /**
     * Each store is initialized until one attempt succeeds; a failure leaves its flag false, so
     * the next call tries again. Both stores live under the no-backup files directory, which is
     * left out of Android backups.
     */
    private void initializePricingPolicyStore() {
        if (mNativePtr == 0 || mContext == null) {
            return;
        }
        if (!mPricingPolicyStoreInitialized) {
            File storeDir = new File(mContext.getNoBackupFilesDir(), "dirichlet/pricing-policy");
            mPricingPolicyStoreInitialized = nativeInitPricingPolicyStore(
                    mNativePtr, storeDir.getAbsolutePath());
        }
        if (!mSchedulerPolicyStoreInitialized) {
            File storeDir = new File(mContext.getNoBackupFilesDir(), "dirichlet/scheduler-policy");
            mSchedulerPolicyStoreInitialized = nativeInitSchedulerPolicyStore(
                    mNativePtr, storeDir.getAbsolutePath());
        }
    }

    /**
     * Static, so publisher settings can be read or written without a runtime instance or native
     * handle.
     */
    public static String publisherSettingsSnapshot() {
        return nativePublisherSettingsSnapshot();
    }

    public static boolean putPublisherSetting(String key, String value) {
        return nativePutPublisherSetting(key, value);
    }

    public synchronized boolean installPreviewAssets(Map<String, byte[]> assets) {
        return false;
    }

    public synchronized boolean configurePreviewHttpAllowedHosts(List<String> patterns) {
        return false;
    }

    public synchronized boolean installPreviewBundle(byte[] zipBytes) {
        return false;
    }

    public void loadPreviewModule(byte[] bytes, String moduleName, ModuleLoadCallback callback) {
        if (callback != null) {
            callback.onError(new IllegalStateException("Preview-only WASM loader is unavailable"));
        }
    }

    private void loadPreviewModuleInternal(String moduleName,
                                           ModuleLoadCallback callback,
                                           byte[] bytes) {
        try {
            WasmModule cached = mModules.get(moduleName);
            if (cached != null) {
                if (callback != null) {
                    mMainHandler.post(() -> callback.onSuccess(cached));
                }
                return;
            }
            long handle = nativeLoadPreviewModule(mNativePtr, bytes, moduleName,
                    CoreModuleSelector.domainForModuleName(moduleName));
            if (handle == 0) {
                if (callback != null) {
                    mMainHandler.post(() -> callback.onError(new RuntimeException("Preview WASM load failed")));
                }
            } else {
                WasmModule module = new WasmModule(moduleName, handle);
                mModules.put(moduleName, module);
                mInstalled.add("core");
                if (callback != null) {
                    mMainHandler.post(() -> callback.onSuccess(module));
                }
            }
        } catch (Throwable throwable) {
            if (callback != null) {
                mMainHandler.post(() -> callback.onError(new RuntimeException("Preview WASM load failed", throwable)));
            }
        }
    }

    /**
     * Argument checks and the asset read run on the calling thread, so their errors reach the
     * callback synchronously. The "assets/" label appears only in error messages.
     */
    public void loadSecurityModuleFromAsset(String assetPath,
                                            String moduleName,
                                            ModuleLoadCallback callback) {
        if (assetPath == null || assetPath.isEmpty() || moduleName == null || moduleName.isEmpty()) {
            if (callback != null) callback.onError(new IllegalArgumentException("assetPath/moduleName is empty"));
            return;
        }
        byte[] bytes;
        try {
            bytes = readAsset(assetPath);
        } catch (IOException e) {
            if (callback != null) callback.onError(e);
            return;
        }
        loadSecurityModule(bytes, moduleName, "assets/" + assetPath, callback);
    }

    /**
     * Same cache-then-queue pattern as loadModuleFromBundle, but without a slot id and without the
     * pricing-store step. Validation errors are reported synchronously; everything else is posted
     * to the main thread.
     */
    public void loadSecurityModule(byte[] bytes,
                                   String moduleName,
                                   String label,
                                   ModuleLoadCallback callback) {
        if (!mInitialized) {
            if (callback != null) {
                callback.onError(new IllegalStateException("Runtime not initialized"));
            }
            return;
        }
        if (bytes == null || bytes.length == 0 || moduleName == null || moduleName.isEmpty()) {
            if (callback != null) {
                callback.onError(new IllegalArgumentException("bytes/moduleName is empty"));
            }
            return;
        }
        WasmModule cached = mModules.get(moduleName);
        if (cached != null) {
            if (callback != null) {
                mMainHandler.post(() -> callback.onSuccess(cached));
            }
            return;
        }
        // The label is used only in error messages; a null label becomes "memory".
        String safeLabel = label != null ? label : "memory";
        boolean queued = runOnRuntimeQueue(() -> {
            try {
                // Checked again on the queue thread for the same reason as in bundle loads: an
                // earlier queued task may already have produced this module.
                WasmModule raced = mModules.get(moduleName);
                if (raced != null) {
                    if (callback != null) {
                        mMainHandler.post(() -> callback.onSuccess(raced));
                    }
                    return;
                }
                long handle;
                // Held across the native load so destroy waits for the load to finish instead of
                // freeing the handle under it.
                synchronized (mNativeLock) {
                    handle = mNativePtr != 0
                            ? nativeLoadSecurityModule(mNativePtr, bytes, moduleName)
                            : 0;
                }
                if (handle == 0) {
                    if (callback != null) {
                        mMainHandler.post(() -> callback.onError(
                                new RuntimeException(MessageConcatenator.concat("nativeLoadSecurityModule failed: ", safeLabel))));
                    }
                } else {
                    WasmModule module = new WasmModule(moduleName, handle);
                    mModules.put(moduleName, module);
                    if (callback != null) {
                        mMainHandler.post(() -> callback.onSuccess(module));
                    }
                }
            } catch (Throwable throwable) {
                if (callback != null) {
                    mMainHandler.post(() -> callback.onError(
                            new RuntimeException(MessageConcatenator.concat("nativeLoadSecurityModule failed: ", safeLabel),
                                    throwable)));
                }
            }
        });
        if (!queued && callback != null) {
            callback.onError(new IllegalStateException("Runtime queue unavailable"));
        }
    }

    /**
     * Reads the whole asset into memory in 16 KB chunks. try-with-resources closes the stream even
     * on error, and IOException, for example from a missing asset, goes to the caller.
     */
    private byte[] readAsset(String assetPath) throws IOException {
        try (InputStream in = mContext.getAssets().open(assetPath)) {
            byte[] buffer = new byte[16384];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * Removes the module from the cache and marks it unloaded, so code still holding the
     * WasmModule can see it is no longer valid. The native unload runs only while a runtime
     * exists. An unknown name does nothing.
     */
    public void unloadModule(String moduleName) {
        WasmModule module = mModules.remove(moduleName);
        if (module != null) {
            module.markUnloaded();
            if (mNativePtr != 0) {
                nativeUnloadModule(mNativePtr, moduleName);
            }
        }
    }

    public WasmModule getModule(String moduleName) {
        return mModules.get(moduleName);
    }

    /**
     * Returns false for a null task or an uninitialized runtime, and starts the queue thread if
     * needed. Each task is wrapped so a thrown error goes to telemetry instead of killing the
     * looper thread. The result is Handler.post's own success value.
     */
    public boolean runOnRuntimeQueue(Runnable task) {
        if (task == null || !mInitialized) {
            return false;
        }
        Handler handler = ensureRuntimeQueueHandler();
        return handler.post(() -> {
            try {
                task.run();
            } catch (Throwable throwable) {
                trackRuntimeQueueThrowable(throwable);
            }
        });
    }

    /**
     * Lets the web-event dispatchers run their work inline when already on the queue thread,
     * instead of posting it again.
     */
    public boolean isOnRuntimeQueue() {
        synchronized (mRuntimeQueueLock) {
            return mRuntimeQueueThread != null
                    && Looper.myLooper() == mRuntimeQueueThread.getLooper();
        }
    }

    /**
     * Creates a new thread and handler when there is none or the old thread has died, as it has
     * after stopRuntimeQueue. Both are swapped under the lock, so the handler always targets a
     * live looper.
     */
    private Handler ensureRuntimeQueueHandler() {
        synchronized (mRuntimeQueueLock) {
            if (mRuntimeQueueThread == null || !mRuntimeQueueThread.isAlive()) {
                mRuntimeQueueThread = new HandlerThread("dirichlet-wasm-runtime");
                mRuntimeQueueThread.start();
                mRuntimeQueueHandler = new Handler(mRuntimeQueueThread.getLooper());
            }
            return mRuntimeQueueHandler;
        }
    }

    /**
     * The fields are cleared under the lock, but the thread is quit outside it. quitSafely still
     * runs messages that are already due, so tasks posted before destroy can finish; a later post
     * starts a fresh thread.
     */
    private void stopRuntimeQueue() {
        HandlerThread thread;
        synchronized (mRuntimeQueueLock) {
            thread = mRuntimeQueueThread;
            mRuntimeQueueThread = null;
            mRuntimeQueueHandler = null;
        }
        if (thread != null) {
            thread.quitSafely();
        }
    }

    /**
     * The reporting call is wrapped so a failing telemetry host can never throw out of the queue
     * wrapper.
     */
    private void trackRuntimeQueueThrowable(Throwable throwable) {
        try {
            Map<String, Object> payload = new HashMap<>();
            payload.put("error_source", "wasm_runtime_queue");
            payload.put("error_type", "java_throwable");
            AdnTelemetryHost.reportThrowable("wasm_runtime_queue_task_failed", throwable, payload);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Convenience overload that registers the surface with no Activity.
     */
    public void registerAdSurface(int instanceId, WasmModule module, Object adImpl, AdCallbackListener listener) {
        registerAdSurface(instanceId, module, adImpl, listener, null);
    }

    /**
     * Delegates to the surface registry and returns the id it assigns, which the destroy, attach
     * and dispatch methods below take.
     */
    public int createSurfaceSession(int instanceId,
                                    WasmModule module,
                                    Object adImpl,
                                    String wasmFunction,
                                    BaseAdActivity.AdActivityConfig config,
                                    AdCallbackListener listener) {
        return mSurfaceSessions.createSurface(instanceId, module, adImpl, wasmFunction, config,
                listener);
    }

    /**
     * Goes through the host API when one exists. Before init or after destroy it falls back to
     * removing the session from the registry directly, passing true.
     */
    public void destroySurfaceSession(int surfaceId) {
        if (mHostAPI != null) {
            mHostAPI.surfaceDestroy(surfaceId);
        } else {
            mSurfaceSessions.destroySurface(surfaceId, true);
        }
    }

    /**
     * The renderer is read before the session is removed, because afterwards it can no longer be
     * looked up. Overlays and videos are released only when a session was actually removed.
     */
    public void destroySurfaceSessionFromActivity(int surfaceId) {
        SurfaceSession session = mSurfaceSessions.get(surfaceId);
        ViewRenderer renderer = session != null ? session.renderer() : null;
        SurfaceSession removed = mSurfaceSessions.destroySurface(surfaceId, false);
        if (removed != null && mHostAPI != null) {
            mHostAPI.releaseOverlaysForSurface(surfaceId, renderer);
            mHostAPI.releaseVideosForSurface(surfaceId, renderer);
        }
    }

    public boolean attachSurfaceRenderer(int surfaceId, ViewRenderer renderer) {
        return mSurfaceSessions.attachRenderer(surfaceId, renderer);
    }

    /**
     * After detaching, releases any overlays and videos tied to that surface and renderer, so
     * nothing stays bound to a view that has gone away.
     */
    public void detachSurfaceRenderer(int surfaceId, ViewRenderer renderer) {
        mSurfaceSessions.detachRenderer(surfaceId, renderer);
        if (mHostAPI != null) {
            mHostAPI.releaseOverlaysForSurface(surfaceId, renderer);
            mHostAPI.releaseVideosForSurface(surfaceId, renderer);
        }
    }

    public SurfaceSessionRegistry surfaceSessions() {
        return mSurfaceSessions;
    }

    public boolean dispatchSurfaceCallback(int surfaceId, String type, String payload) {
        return mSurfaceSessions.dispatchSurfaceCallback(surfaceId, type, payload);
    }

    public void registerAdSurface(int instanceId, WasmModule module, Object adImpl, AdCallbackListener listener, Activity activity) {
        if (mHostAPI != null) {
            mHostAPI.registerAdSurface(instanceId, module, adImpl, listener, activity);
        }
    }

    public void unregisterAdSurface(int instanceId) {
        if (mHostAPI != null) {
            mHostAPI.unregisterAdSurface(instanceId);
        }
    }

    public void pauseAllVideos() {
        if (mHostAPI != null) {
            mHostAPI.pauseAllVideos();
        }
    }

    public void resumeAllVideos() {
        if (mHostAPI != null) {
            mHostAPI.resumeAllVideos();
        }
    }

    /**
     * Returns false when there is no runtime or when asset-runtime init failed at startup.
     */
    public boolean clearAssetCache() {
        if (mNativePtr == 0 || !mAssetRuntimeInitialized) {
            return false;
        }
        return nativeClearAssetCache(mNativePtr);
    }

    /**
     * The volatile hook is read once into a local, so a concurrent setter cannot make it null
     * between the check and the call. Example: landing "" gives only intermediate_page_required=1
     * and src; a non-empty landing URL also adds link.
     */
    public boolean invokeMediaPreConversionHook(String clickthroughUrl, String landingUrl) {
        MediaPreConversionHook hook = mMediaPreConversionHook;
        Context context = mContext;
        if (hook == null || context == null) {
            return false;
        }
        Map<String, Object> attribution = new HashMap<>();
        attribution.put("intermediate_page_required", 1);
        attribution.put("src", clickthroughUrl != null ? clickthroughUrl : "");
        if (landingUrl != null && !landingUrl.isEmpty()) {
            attribution.put("link", landingUrl);
        }
        return hook.handleNavigationIfEligible(context, attribution);
    }

    public void setMediaPreConversionHook(MediaPreConversionHook hook) {
        mMediaPreConversionHook = hook;
    }

    public NativeCallback getCallbackForInstance(int instanceId) {
        synchronized (mCallbackMap) {
            return mCallbackMap.get(instanceId);
        }
    }

    /**
     * A later call for the same instance id replaces the earlier callback; retainInstance also
     * writes into this table.
     */
    public void registerCallback(int instanceId, NativeCallback callback) {
        synchronized (mCallbackMap) {
            mCallbackMap.put(instanceId, callback);
        }
    }

    public void unregisterCallback(int instanceId) {
        synchronized (mCallbackMap) {
            mCallbackMap.remove(instanceId);
        }
    }

    /**
     * Calls with a null or empty name or a null callback are ignored, so lookups never see a null
     * entry.
     */
    public void registerControlCallback(String name, NativeCallback callback) {
        if (name == null || name.isEmpty() || callback == null) {
            return;
        }
        synchronized (mControlCallbackMap) {
            mControlCallbackMap.put(name, callback);
        }
    }

    /**
     * Removes only when the stored callback is the same object, compared by identity. Example: A
     * registers, B replaces A, and A's unregister then leaves B in place.
     */
    public void unregisterControlCallback(String name, NativeCallback callback) {
        if (name == null || name.isEmpty()) {
            return;
        }
        synchronized (mControlCallbackMap) {
            NativeCallback current = mControlCallbackMap.get(name);
            if (current == callback) {
                mControlCallbackMap.remove(name);
            }
        }
    }

    public NativeCallback getControlCallback(String name) {
        synchronized (mControlCallbackMap) {
            return mControlCallbackMap.get(name);
        }
    }

    /**
     * Records the instance and its callback under their own locks, one after the other. Other
     * threads briefly see the instance before its callback is registered.
     */
    public void retainInstance(WasmAdInstance instance) {
        int instanceId = instance.instanceId();
        synchronized (mInstances) {
            mInstances.put(instanceId, instance);
        }
        synchronized (mCallbackMap) {
            mCallbackMap.put(instanceId, instance.callback());
        }
    }

    /**
     * Removes the instance and its callback, then asks the host API to tear down that instance's
     * surfaces and its ad-surface registration.
     */
    public void releaseInstance(int instanceId) {
        synchronized (mInstances) {
            mInstances.remove(instanceId);
        }
        synchronized (mCallbackMap) {
            mCallbackMap.remove(instanceId);
        }
        if (mHostAPI != null) {
            mHostAPI.destroySurfacesForInstance(instanceId);
            mHostAPI.unregisterAdSurface(instanceId);
        }
    }

    public boolean isInstanceLive(int instanceId) {
        synchronized (mInstances) {
            return mInstances.get(instanceId) != null;
        }
    }

    public int liveInstanceCount() {
        synchronized (mInstances) {
            return mInstances.size();
        }
    }

    /**
     * 注入下载文件路径。
     */
    public void setDownloadFilePath(String filePath) {
        setDownloadFilePath(-1, filePath);
    }

    /**
     * Copies into an insertion-ordered unmodifiable set, and null or empty input becomes the empty
     * set. Only later installBundle calls see the change; bundles already installed are not
     * reloaded.
     */
    public synchronized void setForceEmbeddedBundleIds(Set<String> bundleIds) {
        mForceEmbeddedBundleIds = bundleIds == null || bundleIds.isEmpty()
                ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<>(bundleIds));
    }

    /**
     * Same copy rules as the force-embedded set, and likewise read only at the next install.
     */
    public synchronized void setRecoveryBaselineBundleIds(Set<String> bundleIds) {
        mRecoveryBaselineBundleIds = bundleIds == null || bundleIds.isEmpty()
                ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<>(bundleIds));
    }

    public boolean isBundleInstalled(String bundleId) {
        return mInstalled.contains(bundleId);
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Ready means initialized, holding a native handle, and with "core" installed.
     */
    public boolean isReady() {
        return mInitialized && mNativePtr != 0 && mInstalled.contains("core");
    }

    /**
     * Returns 0 before init, when there is no context. Otherwise the version comes from the bundle
     * registry, not from the installed set.
     */
    public long getInstalledBundleVersionCode(String bundleId) {
        if (mContext == null) {
            return 0L;
        }
        return BundleRegistry.get(mContext).getActiveBundleVersionCode(bundleId);
    }

    /**
     * Returns null when there is no runtime, when the path is null, or when the bundle is not
     * installed.
     */
    public byte[] readBundleAsset(String bundleId, String path) {
        if (mNativePtr == 0 || path == null || !mInstalled.contains(bundleId)) {
            return null;
        }
        return nativeBundleReadAsset(mNativePtr, bundleId, path);
    }

    public void submitAssetFact(byte[] flatbufferBytes) {
        if (mNativePtr == 0 || !mAssetRuntimeInitialized || flatbufferBytes == null) {
            return;
        }
        nativeSubmitAssetFact(mNativePtr, flatbufferBytes);
    }

    /**
     * Checks a 20-byte header: the magic bytes 'I','S','B','1', an 8-byte little-endian version at
     * 4, and 4-byte wasm and dex sizes at 12 and 16. The wasm and dex payloads follow. Example:
     * wasm 100 and dex 50 need a length of exactly 170, with wasm at 20..119 and dex at 120..169.
     * Any mismatch or thrown error returns null.
     */
    public IoniaSecurityPackage extractIoniaSecurityPackage(byte[] packageBytes, long hostApiVersion) {
        if (packageBytes == null || packageBytes.length == 0) {
            return null;
        }
        try {
            byte[] nativePackage = nativeExtractIoniaSecurityPackage(packageBytes, hostApiVersion);
            if (nativePackage == null || nativePackage.length < 20) {
                return null;
            }
            if (nativePackage[0] != 'I'
                    || nativePackage[1] != 'S'
                    || nativePackage[2] != 'B'
                    || nativePackage[3] != '1') {
                return null;
            }
            // A version with its top bit set reads as negative and is rejected by the version <= 0
            // check below.
            long version = readLe64(nativePackage, 4);
            long wasmSize = readLe32(nativePackage, 12);
            long dexSize = readLe32(nativePackage, 16);
            // The sizes are read as unsigned values in a long, so none can be negative. Requiring
            // the exact total length means a truncated buffer or trailing bytes are both rejected.
            if (version <= 0L || wasmSize <= 0L || dexSize <= 0L
                    || 20L + wasmSize + dexSize != nativePackage.length
                    || wasmSize > Integer.MAX_VALUE
                    || dexSize > Integer.MAX_VALUE) {
                return null;
            }
            byte[] wasm = new byte[(int) wasmSize];
            byte[] dex = new byte[(int) dexSize];
            System.arraycopy(nativePackage, 20, wasm, 0, wasm.length);
            System.arraycopy(nativePackage, 20 + wasm.length, dex, 0, dex.length);
            return new IoniaSecurityPackage(version, wasm, dex);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Each byte is masked to 0..255 before shifting, which stops sign extension. Example: bytes
     * 0x10,0x00,0x00,0x80 give 0x80000010, which is 2147483664 and positive.
     */
    private static long readLe32(byte[] data, int offset) {
        return ((long) data[offset] & 0xffL)
                | (((long) data[offset + 1] & 0xffL) << 8)
                | (((long) data[offset + 2] & 0xffL) << 16)
                | (((long) data[offset + 3] & 0xffL) << 24);
    }

    /**
     * The high word is shifted into the upper 32 bits. Since each half is masked, the low word
     * never spills into the high word.
     */
    private static long readLe64(byte[] data, int offset) {
        return readLe32(data, offset)
                | (readLe32(data, offset + 4) << 32);
    }

    public void triggerCallback(int callbackId, String payload) {
        dispatchEvent(DirichletProtocol.EventTag.TAG_CLICK, new int[]{callbackId, -1, -1}, null);
    }

    /**
     * Click params are {callbackId, x, y}; the form without coordinates sends -1 for both.
     */
    public void triggerCallbackWithCoords(int callbackId, int x, int y) {
        dispatchEvent(DirichletProtocol.EventTag.TAG_CLICK, new int[]{callbackId, x, y}, null);
    }

    /**
     * Splits the 64-bit time into low and high ints for the int-only param array. Example:
     * 0x100000005 gives low 5 and high 1, and native code can rebuild it as high<<32 | (low &
     * 0xffffffff).
     */
    public void triggerAnimationFrameCallback(int surfaceId, long frameTimeMs) {
        int low = (int) (frameTimeMs & 0xFFFFFFFFL);
        int high = (int) ((frameTimeMs >> 32) & 0xFFFFFFFFL);
        dispatchEvent(DirichletProtocol.EventTag.TAG_ANIMATION_FRAME,
                new int[]{surfaceId, low, high}, null);
    }

    public void triggerTimer(int timerId) {
        dispatchEvent(DirichletProtocol.EventTag.TAG_TIMER, new int[]{timerId}, null);
    }

    /**
     * The no-argument lifecycle forms send no ids. The overloads below add the instance id and
     * then the surface id, in that order.
     */
    public void triggerResume() {
        dispatchEvent(DirichletProtocol.EventTag.TAG_RESUME, null, null);
    }

    public void triggerPause() {
        dispatchEvent(DirichletProtocol.EventTag.TAG_PAUSE, null, null);
    }

    public void triggerResume(int instanceId) {
        dispatchEvent(DirichletProtocol.EventTag.TAG_RESUME, new int[]{instanceId}, null);
    }

    public void triggerDestroy() {
        dispatchEvent(DirichletProtocol.EventTag.TAG_DESTROY, null, null);
    }

    public void triggerDestroy(int instanceId) {
        dispatchEvent(DirichletProtocol.EventTag.TAG_DESTROY, new int[]{instanceId}, null);
    }

    public void triggerPause(int instanceId) {
        dispatchEvent(DirichletProtocol.EventTag.TAG_PAUSE, new int[]{instanceId}, null);
    }

    public void triggerResume(int instanceId, int surfaceId) {
        dispatchEvent(DirichletProtocol.EventTag.TAG_RESUME,
                new int[]{instanceId, surfaceId}, null);
    }

    public void triggerPause(int instanceId, int surfaceId) {
        dispatchEvent(DirichletProtocol.EventTag.TAG_PAUSE, new int[]{instanceId, surfaceId}, null);
    }

    public void triggerDestroy(int instanceId, int surfaceId) {
        dispatchEvent(DirichletProtocol.EventTag.TAG_DESTROY,
                new int[]{instanceId, surfaceId}, null);
    }

    public void triggerActivityResult(int requestCode, int resultCode, String dataStr) {
        dispatchEvent(DirichletProtocol.EventTag.TAG_ACTIVITY_RESULT,
                new int[]{requestCode, resultCode}, dataStr);
    }

    public void triggerNewIntent(String data) {
        dispatchEvent(DirichletProtocol.EventTag.TAG_NEW_INTENT, null, data);
    }

    public void triggerPermissionResult(int requestCode, String resultData) {
        dispatchEvent(DirichletProtocol.EventTag.TAG_PERMISSION_RESULT,
                new int[]{requestCode}, resultData);
    }

    /**
     * Focus is encoded as 1 or 0, because the param array holds only ints.
     */
    public void triggerWindowFocusChanged(int instanceId, int surfaceId, boolean hasFocus) {
        dispatchEvent(DirichletProtocol.EventTag.TAG_WINDOW_FOCUS,
                new int[]{instanceId, surfaceId, hasFocus ? 1 : 0}, null);
    }

    public void triggerConfigurationChanged(int orientation, int screenWidthDp,
                                            int screenHeightDp) {
        dispatchEvent(DirichletProtocol.EventTag.TAG_CONFIGURATION_CHANGED,
                new int[]{orientation, screenWidthDp, screenHeightDp}, null);
    }

    /**
     * The Java image loader is trimmed first, then the native asset cache if the asset runtime is
     * up, and finally the level is passed to WASM as an event.
     */
    public void triggerMemoryPressure(int level) {
        MechanicalImageLoader.onTrimMemory(level);
        if (mNativePtr != 0 && mAssetRuntimeInitialized) {
            nativeAssetMemoryPressure(mNativePtr);
        }
        dispatchEvent(DirichletProtocol.EventTag.TAG_MEMORY_PRESSURE, new int[]{level}, null);
    }

    /**
     * Sends eleven ints in a fixed order, ending with the timestamp split into low and high words
     * in the same way as animation frame times.
     */
    public void triggerTouch(int surfaceId, int action, int pointerId, int screenX, int screenY, int rawX, int rawY, int pressure, int size, long timestampMs) {
        int low = (int) (timestampMs & 0xFFFFFFFFL);
        int high = (int) ((timestampMs >> 32) & 0xFFFFFFFFL);
        dispatchEvent(DirichletProtocol.EventTag.TAG_TOUCH, new int[]{
                surfaceId, action, pointerId, screenX, screenY, rawX, rawY, pressure, size, low, high
        }, null);
    }

    /**
     * Install params are {event, taskId, code, instanceId, surfaceId}, and the message travels in
     * the string slot.
     */
    public void triggerInstallEvent(int event, int taskId, int code, int instanceId, int surfaceId, String message) {
        dispatchEvent(DirichletProtocol.EventTag.TAG_INSTALL,
                new int[]{event, taskId, code, instanceId, surfaceId}, message);
    }

    public void triggerInteractionEvent(int event, int sessionId, int detail) {
        triggerInteractionEvent(event, sessionId, detail, null);
    }

    /**
     * The three-value form sends {event, sessionId, detail}, with the optional target JSON as the
     * string.
     */
    public void triggerInteractionEvent(int event, int sessionId, int detail, String targetJson) {
        dispatchEvent(DirichletProtocol.EventTag.TAG_INTERACTION,
                new int[]{event, sessionId, detail}, targetJson);
    }

    public void triggerInteractionEvent(int instanceId, int surfaceId, int event, int sessionId, int detail) {
        triggerInteractionEvent(instanceId, surfaceId, event, sessionId, detail, null);
    }

    public void triggerInteractionEvent(int instanceId, int surfaceId, int event, int sessionId, int detail, String targetJson) {
        // Same three values as the three-value form, followed by the instance and surface ids.
        dispatchEvent(DirichletProtocol.EventTag.TAG_INTERACTION,
                new int[]{event, sessionId, detail, instanceId, surfaceId}, targetJson);
    }

    /**
     * Without progress, -1 is sent in the progress slot.
     */
    public void triggerDownloadEvent(int surfaceId, int downloadId, int statusCode, int totalSize) {
        triggerDownloadEvent(surfaceId, downloadId, -1, statusCode, totalSize);
    }

    public void triggerDownloadEvent(int surfaceId, int downloadId, int progress, int statusCode, int totalSize) {
        dispatchEvent(DirichletProtocol.EventTag.TAG_DOWNLOAD_EVENT,
                new int[]{surfaceId, downloadId, progress, statusCode, totalSize}, null);
    }

    public void triggerOverlayDismiss(int dismissCallbackId, int overlayId, int reason) {
        dispatchEvent(DirichletProtocol.EventTag.TAG_OVERLAY_DISMISS,
                new int[]{dismissCallbackId, overlayId, reason}, null);
    }

    /**
     * Rejects a missing runtime, negative ids and an empty payload. On the queue thread it
     * dispatches inline and returns true; from any other thread it queues the dispatch and returns
     * whether the post succeeded. dispatchEvent checks the handle again when the task runs, so an
     * event queued before destroy is dropped.
     */
    public boolean dispatchCreativeWebEvent(int surfaceId, int handlerId, String eventPayload) {
        if (mNativePtr == 0 || surfaceId < 0 || handlerId < 0
                || eventPayload == null || eventPayload.length() == 0) {
            return false;
        }
        Runnable dispatch = () -> dispatchEvent(
                DirichletProtocol.EventTag.TAG_CREATIVE_HOST_EVENT,
                new int[]{surfaceId, handlerId},
                eventPayload);
        if (isOnRuntimeQueue()) {
            dispatch.run();
            return true;
        }
        return runOnRuntimeQueue(dispatch);
    }

    /**
     * Same flow as dispatchCreativeWebEvent, with eventKind also required to be positive.
     */
    public boolean dispatchAndroidWebViewFact(int surfaceId,
                                              int handlerId,
                                              int eventKind,
                                              String factJson) {
        if (mNativePtr == 0 || surfaceId < 0 || handlerId < 0 || eventKind <= 0
                || factJson == null || factJson.length() == 0) {
            return false;
        }
        Runnable dispatch = () -> dispatchEvent(
                DirichletProtocol.EventTag.TAG_ANDROID_WEBVIEW_FACT,
                new int[]{surfaceId, handlerId, eventKind},
                factJson);
        if (isOnRuntimeQueue()) {
            dispatch.run();
            return true;
        }
        return runOnRuntimeQueue(dispatch);
    }

    /**
     * Does nothing when there is no runtime, so any trigger called before init or after destroy is
     * dropped. It runs on whichever thread calls it.
     */
    private void dispatchEvent(int eventType, int[] params, String str) {
        if (mNativePtr != 0) {
            nativeDispatchEvent(mNativePtr, eventType, params, str);
        }
    }

    public void setDownloadFilePath(int downloadId, String filePath) {
        dispatchEvent(DirichletProtocol.EventTag.TAG_SET_DOWNLOAD_FILE_PATH,
                new int[]{downloadId}, filePath);
    }

    /**
     * A null headers string or body is replaced with "" or an empty array, so native code always
     * receives non-null arguments.
     */
    public void dispatchHttpResponse(int requestId, int statusCode, int errorCode, String headersJson, byte[] body) {
        if (mNativePtr != 0) {
            nativeDispatchHttpResponse(mNativePtr, requestId, statusCode, errorCode,
                    headersJson != null ? headersJson : "",
                    body != null ? body : new byte[0]);
        }
    }

    /**
     * Modules are invalidated first so Java holders stop using native handles, and the asset
     * runtime shuts down before the runtime is freed. Freeing under mNativeLock waits for any
     * queued module load that is running. Then the host API is released, tables are cleared, the
     * queue stops and the flags reset. The control callbacks, the media hook and the bundle-id
     * sets are kept.
     */
    public void destroy() {
        synchronized (this) {
            mModules.invalidateAllAndClear();
            if (mHostAPI != null) {
                mHostAPI.assetRuntimeShutdown();
            }
            synchronized (mNativeLock) {
                if (mNativePtr != 0) {
                    nativeDestroy(mNativePtr);
                    mNativePtr = 0;
                }
            }
            if (mHostAPI != null) {
                mHostAPI.release();
                mHostAPI = null;
            }
            mSurfaceSessions.clear();
            mInstalled.clear();
            mBundles.clear();
            mPreviewAssets = Collections.emptyMap();
            synchronized (mInstances) {
                mInstances.clear();
            }
            synchronized (mCallbackMap) {
                mCallbackMap.clear();
            }
            stopRuntimeQueue();
            mInitialized = false;
            mEagerBundlesInstalled = false;
            mPricingPolicyStoreInitialized = false;
            mSchedulerPolicyStoreInitialized = false;
            mAssetRuntimeInitialized = false;
            mSecurityHostInitialized = false;
            mPricingPolicyModulePreparing = false;
        }
    }

    /**
     * Deletes the files in the old directory, then the directory, then its parent. File.delete
     * fails on a non-empty directory, so a parent with other entries, or a directory holding
     * subdirectories, stays on disk.
     */
    private static void deleteLegacyLottieCache(Context context) {
        File legacyDir = new File(context.getCacheDir(), "tapad_resources/lottie");
        File[] legacyFiles = legacyDir.listFiles();
        if (legacyFiles != null) {
            for (File legacyFile : legacyFiles) {
                if (legacyFile.isFile()) {
                    legacyFile.delete();
                }
            }
        }
        legacyDir.delete();
        File legacyRoot = legacyDir.getParentFile();
        if (legacyRoot != null) {
            legacyRoot.delete();
        }
    }

    /**
     * Results from the cache and from queued work arrive on the main thread. Validation and
     * queue-unavailable errors arrive synchronously on the caller's thread.
     */
    public interface ModuleLoadCallback {
        void onSuccess(WasmModule module);

        void onError(Exception e);
    }

    public interface NativeCallback {
        void onCallback(String type, String data);
    }

    /**
     * Built only by extractIoniaSecurityPackage after the header, sizes and length checks pass.
     * The wasm and dex arrays are copies taken from the native buffer.
     */
    public static final class IoniaSecurityPackage {
        public final long version;
        public final byte[] wasm;
        public final byte[] dex;

        private IoniaSecurityPackage(long version, byte[] wasm, byte[] dex) {
            this.version = version;
            this.wasm = wasm;
            this.dex = dex;
        }
    }

    private native boolean nativeInitAssetRuntime(long nativePtr, String schemaDir);
    private native boolean nativeInitSecurityHost(long nativePtr, Context context, byte[] storePayload);
    private static native byte[] nativeExtractIoniaSecurityPackage(byte[] packageBytes, long hostApiVersion);
    private native boolean nativeSubmitAssetFact(long nativePtr, byte[] flatbufferBytes);
    private native boolean nativeAssetMemoryPressure(long nativePtr);
    private native boolean nativeClearAssetCache(long nativePtr);
    private native byte[] nativeBundleReadAsset(long nativePtr, String bundleId, String assetPath);
    private static native String nativePublisherSettingsSnapshot();
    private static native boolean nativePutPublisherSetting(String key, String value);
    private native boolean nativeInitPricingPolicyStore(long nativePtr, String schemaDir);
    private native boolean nativeInitSchedulerPolicyStore(long nativePtr, String schemaDir);
    /**
     * floorVersionCode and sourceMode come from the BundleManager through loaderFor. loaderAbi is
     * always CORE_LOADER_ABI and sourceChannel is always 1 on that path.
     */
    private native boolean nativeLoadBundle(long nativePtr,
                                            String bundleId,
                                            byte[] bytes,
                                            long floorVersionCode,
                                            int sourceMode,
                                            int loaderAbi,
                                            int sourceChannel);
    /**
     * Returns 0 on failure. Otherwise it returns a handle that loadModuleFromBundle wraps in a
     * WasmModule.
     */
    private native long nativeLoadModuleFromBundle(long nativePtr,
                                                   String bundleId,
                                                   String entry,
                                                   String moduleName,
                                                   int slotId);
    private native long nativeLoadPreviewModule(long nativePtr, byte[] bytes, String moduleName,
                                                int slotId);
    private native long nativeLoadSecurityModule(long nativePtr, byte[] bytes, String moduleName);
    private native void nativeUnloadModule(long nativePtr, String moduleName);
    private native void nativeDispatchEvent(long nativePtr, int event, int[] params, String str);
    private native boolean nativeDispatchHttpResponse(long nativePtr, int requestId, int statusCode, int errorCode, String headers, byte[] body);
    /**
     * Returns 0 on failure, which initInternal treats as runtime unavailable.
     */
    private native long nativeInit(int capacity);
    private native void nativeDestroy(long nativePtr);
    private native void nativeSetHostAPI(long nativePtr, HostAPIImpl hostAPI);

    static {
        // Loads the native library when the class is first used, before any native method can be
        // called.
        NativeLibraryLoader.load();
    }
}
