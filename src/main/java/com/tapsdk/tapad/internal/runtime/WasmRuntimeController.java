/*
 * Starts the core runtime, decides which bundles must use their embedded copies, and applies
 * downloadable-bundle delivery state. ensureRewardCoreInitialized resolves the delivery state and
 * derives the forced-embedded set. It then decides, once per controller, whether a recovery
 * session pins "core" as baseline. Next it discards cached copies of forced bundles when delivery
 * is disabled, initialises the runtime, and starts at most one cached-manifest update. The refresh
 * methods take new state under a lock and pass it to applyRuntimeDelivery, which updates a running
 * runtime and starts downloads or discards caches. RuntimeDelivery holds that state and converts
 * it to and from JSON.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.config.AdnPlatformStateStore;
import com.tapsdk.tapad.internal.runtime.bundle.BundleId;
import com.tapsdk.tapad.internal.runtime.bundle.BundleManifest;
import com.tapsdk.tapad.internal.runtime.bundle.BundleRegistry;
import com.tapsdk.tapad.internal.runtime.bundle.BundleSlotFiles;
import com.tapsdk.tapad.internal.runtime.bundle.BundleUpdater;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WasmRuntimeController {

    private static final String TAG = "WasmRuntimeController";

    private static volatile WasmRuntimeController sInstance;

    public interface RecoverySessionEvaluator {
        boolean shouldRecover(Context context);
    }

    public interface BundleUpdateStarter {
        void maybeUpdate(Context context, List<BundleManifest> bundles, Set<String> forceEmbeddedBundleIds);
    }

    private volatile boolean mCoreRuntimeStarted;
    private boolean mCachedManifestUpdateStarted;
    private boolean mRecoverySessionEvaluated;
    private boolean mRecoverySessionRequired;
    /**
     * Until a delivery state is first resolved or applied, "core" is forced to its embedded copy.
     */
    private volatile Set<String> mForceEmbeddedBundleIds = Collections.singleton("core");
    /**
     * Holds either an empty set or {"core"}, set only by ensureRewardCoreInitialized;
     * applyRuntimeDelivery reuses the current value.
     */
    private volatile Set<String> mRecoveryBaselineBundleIds = Collections.emptySet();
    private volatile RuntimeDelivery mMediationRuntimeDelivery = RuntimeDelivery.unknown();
    private volatile boolean mMediationRuntimeDeliveryObserved;

    private final Object mRuntimeDeliveryLock = new Object();

    private final BundleUpdateStarter mBundleUpdateStarter;
    private final RecoverySessionEvaluator mRecoverySessionEvaluator;

    /**
     * The default starter passes DirichletRuntime's activateDownloadedBundle to BundleUpdater as
     * the callback for downloaded bundles.
     */
    private WasmRuntimeController() {
        this((context, bundles, forceEmbeddedBundleIds) -> BundleUpdater.get(context).maybeUpdate(
                bundles,
                forceEmbeddedBundleIds,
                DirichletRuntime.getInstance()::activateDownloadedBundle,
                null
        ));
    }

    public WasmRuntimeController(BundleUpdateStarter bundleUpdateStarter) {
        // Uses shouldRecoverDelivery, which reads the registry and slot files, as the recovery
        // decision.
        this(bundleUpdateStarter, WasmRuntimeController::shouldRecoverDelivery);
    }

    public WasmRuntimeController(
            BundleUpdateStarter bundleUpdateStarter,
            RecoverySessionEvaluator recoverySessionEvaluator
    ) {
        mBundleUpdateStarter = bundleUpdateStarter;
        mRecoverySessionEvaluator = recoverySessionEvaluator;
    }

    /**
     * Double-checked locking; sInstance is volatile so a second thread cannot see a partly built
     * controller.
     */
    public static WasmRuntimeController getInstance() {
        if (sInstance == null) {
            synchronized (WasmRuntimeController.class) {
                if (sInstance == null) {
                    sInstance = new WasmRuntimeController();
                }
            }
        }
        return sInstance;
    }

    public boolean ensureInitializedForDebugSmoke(Context context) {
        return false;
    }

    /**
     * Ad and reward paths share one core runtime, so both go through the same initialisation.
     */
    public boolean ensureAdCoreInitialized(Context context) {
        return ensureRewardCoreInitialized(context);
    }

    /**
     * The fast path applies only when this controller started the runtime and it is still ready.
     * It re-pushes both bundle-id sets, because applyRuntimeDelivery may have changed them since
     * init.
     */
    public boolean ensureRewardCoreInitialized(Context context) {
        ensurePlatformStateInitialized(context);
        DirichletRuntime dirichletRuntime = DirichletRuntime.getInstance();
        if (mCoreRuntimeStarted && dirichletRuntime.isReady()) {
            dirichletRuntime.setForceEmbeddedBundleIds(mForceEmbeddedBundleIds);
            dirichletRuntime.setRecoveryBaselineBundleIds(mRecoveryBaselineBundleIds);
            return true;
        }

        Context applicationContext = applicationContext(context);
        if (applicationContext == null) {
            return false;
        }

        RuntimeDelivery runtimeDelivery = resolveRuntimeDelivery(applicationContext);
        Set<String> forceEmbeddedBundleIds = effectiveForceEmbedded(runtimeDelivery);
        mForceEmbeddedBundleIds = forceEmbeddedBundleIds;
        // Recovery needs the one-time evaluator result to be true and "core" not forced embedded.
        // For example, a known but disabled delivery forces "core", so no baseline is pinned even
        // if the evaluator says recover.
        boolean recoverySessionRequired = evaluateRecoverySessionOnce(applicationContext)
                && !forceEmbeddedBundleIds.contains("core");
        mRecoveryBaselineBundleIds = recoverySessionRequired
                ? Collections.singleton("core")
                : Collections.emptySet();
        // Known-and-disabled delivery discards cached and staged copies of every forced bundle
        // before init runs.
        if (runtimeDelivery.known && !runtimeDelivery.enabled) {
            discardForcedCachedBundles(applicationContext, forceEmbeddedBundleIds);
        }

        boolean coreRuntimeStarted;
        // Init can finish without throwing and still leave the runtime not ready, in which case
        // false is returned below. On an exception, an enabled delivery still gets its one
        // cached-manifest update before false is returned.
        try {
            dirichletRuntime.setForceEmbeddedBundleIds(forceEmbeddedBundleIds);
            dirichletRuntime.setRecoveryBaselineBundleIds(mRecoveryBaselineBundleIds);
            dirichletRuntime.init(applicationContext);
            mCoreRuntimeStarted = dirichletRuntime.isReady();
            coreRuntimeStarted = mCoreRuntimeStarted;
        } catch (Throwable t) {
            if (runtimeDelivery.known && runtimeDelivery.enabled) {
                kickoffCachedManifestUpdateOnce(applicationContext, runtimeDelivery, forceEmbeddedBundleIds);
            }
            return false;
        }
        if (runtimeDelivery.known && runtimeDelivery.enabled) {
            kickoffCachedManifestUpdateOnce(applicationContext, runtimeDelivery, forceEmbeddedBundleIds);
        }
        return coreRuntimeStarted;
    }

    /**
     * The evaluator runs at most once per controller, under this object's lock. An exception from
     * it counts as "no recovery" and is cached like a real answer, so it is not retried.
     */
    public boolean evaluateRecoverySessionOnce(Context context) {
        synchronized (this) {
            if (mRecoverySessionEvaluated) {
                return mRecoverySessionRequired;
            }
            boolean recoverySessionRequired;
            try {
                recoverySessionRequired = mRecoverySessionEvaluator.shouldRecover(context);
            } catch (Throwable t) {
                recoverySessionRequired = false;
            }
            mRecoverySessionRequired = recoverySessionRequired;
            mRecoverySessionEvaluated = true;
            return mRecoverySessionRequired;
        }
    }

    /**
     * Channel 1 selects delivery state from the ADN platform store.
     */
    public static boolean usesAdnRuntimeDelivery(int adnChannel) {
        return adnChannel == 1;
    }

    /**
     * Channel 2 selects delivery state reported by mediation JSON.
     */
    public static boolean usesMediationRuntimeDelivery(int adnChannel) {
        return adnChannel == 2;
    }

    /**
     * A null delivery becomes unknown. The forced set is stored before any early return, so even
     * with no context the next init sees it. For example, known, disabled, with ids ["a"] gives
     * {"a","core"}, which is pushed to a started runtime, and then both caches are discarded.
     * Unknown delivery yields an empty set and stops after the push. Any exception is swallowed.
     */
    public void applyRuntimeDelivery(Context context, RuntimeDelivery runtimeDelivery) {
        RuntimeDelivery delivery = runtimeDelivery != null ? runtimeDelivery : RuntimeDelivery.unknown();
        Context applicationContext = applicationContext(context);
        Set<String> forceEmbeddedBundleIds = effectiveForceEmbedded(delivery);
        mForceEmbeddedBundleIds = forceEmbeddedBundleIds;
        try {
            if (applicationContext == null) {
                return;
            }
            if (mCoreRuntimeStarted) {
                DirichletRuntime.getInstance().setForceEmbeddedBundleIds(forceEmbeddedBundleIds);
                DirichletRuntime.getInstance().setRecoveryBaselineBundleIds(mRecoveryBaselineBundleIds);
            }
            if (!delivery.known) {
                return;
            }
            if (delivery.enabled) {
                kickoffBundleUpdate(applicationContext, delivery, forceEmbeddedBundleIds);
            } else {
                discardForcedCachedBundles(applicationContext, forceEmbeddedBundleIds);
            }
        } catch (Throwable ignored) {
            // Failures while applying delivery state are ignored.
        }
    }

    private void ensurePlatformStateInitialized(Context context) {
        Context applicationContext = applicationContext(context);
        if (applicationContext != null) {
            AdnPlatformStateStore.get().init(applicationContext);
        }
    }

    /**
     * Records a successful delivery check for "core" before applying the state read from the ADN
     * store. The lock serialises this with the mediation refresh.
     */
    public void refreshFromAdnPlatformEffects(Context context) {
        if (!usesAdnRuntimeDelivery(1)) {
            return;
        }
        synchronized (mRuntimeDeliveryLock) {
            recordFreshDeliveryCheck(context);
            applyRuntimeDelivery(context, resolveRuntimeDelivery(applicationContext(context)));
        }
    }

    /**
     * Unknown or key-less JSON is ignored and the last observed state is kept. Known state is kept
     * in memory and persisted. It is applied even when the check failed, but only a successful
     * check is recorded.
     */
    public void refreshFromMediationPlatformEffects(
            Context context,
            JSONObject runtimeDeliveryJson,
            boolean deliveryCheckSuccessful
    ) {
        if (runtimeDeliveryJson == null || !usesMediationRuntimeDelivery(1)) {
            return;
        }
        synchronized (mRuntimeDeliveryLock) {
            RuntimeDelivery delivery = RuntimeDelivery.parse(runtimeDeliveryJson);
            if (!delivery.known) {
                return;
            }
            mMediationRuntimeDelivery = delivery;
            mMediationRuntimeDeliveryObserved = true;
            JSONObject stored = delivery.toJson();
            if (stored != null) {
                RuntimeDeliveryStore.write(context, stored);
            }
            if (deliveryCheckSuccessful) {
                recordFreshDeliveryCheck(context);
            }
            applyRuntimeDelivery(context, mMediationRuntimeDelivery);
        }
    }

    /**
     * With the channel fixed at 1 the ADN store is read. On the mediation path, state observed in
     * this process wins over the persisted copy.
     */
    public RuntimeDelivery resolveRuntimeDelivery(Context context) {
        int channel = 1;
        if (usesMediationRuntimeDelivery(channel)) {
            if (mMediationRuntimeDeliveryObserved) {
                return mMediationRuntimeDelivery;
            }
            RuntimeDelivery stored = RuntimeDelivery.parse(RuntimeDeliveryStore.read(context));
            return stored.known ? stored : RuntimeDelivery.unknown();
        }
        if (usesAdnRuntimeDelivery(channel)) {
            return RuntimeDelivery.parse(AdnPlatformStateStore.get().runtimeDelivery());
        }
        return RuntimeDelivery.unknown();
    }

    /**
     * A null context falls back to AppContextHolder. The application context is preferred, and the
     * given context is used only if none is returned.
     */
    private static Context applicationContext(Context context) {
        if (context == null) {
            context = AppContextHolder.get();
        }
        if (context == null) {
            return null;
        }
        Context applicationContext = context.getApplicationContext();
        return applicationContext != null ? applicationContext : context;
    }

    /**
     * Union of the delivery's own forced ids plus "core" when delivery is known and disabled, in
     * insertion order. For example, known, enabled, no ids gives the empty set; unknown also gives
     * the empty set.
     */
    private static Set<String> effectiveForceEmbedded(RuntimeDelivery runtimeDelivery) {
        LinkedHashSet<String> effective = new LinkedHashSet<>();
        if (runtimeDelivery != null) {
            effective.addAll(runtimeDelivery.forceEmbeddedBundleIds);
        }
        if (runtimeDelivery != null && runtimeDelivery.known && !runtimeDelivery.enabled) {
            effective.add("core");
        }
        return effective.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(effective);
    }

    /**
     * The flag is claimed under the lock before the work starts, so concurrent callers cannot both
     * start an update. It is released if the discard or the starter throws, so a later call can
     * retry.
     */
    public void kickoffCachedManifestUpdateOnce(
            Context context,
            RuntimeDelivery runtimeDelivery,
            Set<String> forceEmbeddedBundleIds
    ) {
        synchronized (this) {
            if (mCachedManifestUpdateStarted) {
                return;
            }
            mCachedManifestUpdateStarted = true;
        }
        try {
            kickoffBundleUpdate(context, runtimeDelivery, forceEmbeddedBundleIds);
        } catch (Throwable t) {
            synchronized (this) {
                mCachedManifestUpdateStarted = false;
            }
        }
    }

    /**
     * Forced bundles are discarded on every call. The starter runs only when the payload marked
     * bundles as present and the list is non-empty.
     */
    private void kickoffBundleUpdate(
            Context context,
            RuntimeDelivery runtimeDelivery,
            Set<String> forceEmbeddedBundleIds
    ) {
        if (context == null || runtimeDelivery == null) {
            return;
        }
        discardForcedCachedBundles(context, forceEmbeddedBundleIds);
        if (runtimeDelivery.bundlesPresent && !runtimeDelivery.bundles.isEmpty()) {
            mBundleUpdateStarter.maybeUpdate(context, runtimeDelivery.bundles, forceEmbeddedBundleIds);
        }
    }

    /**
     * Each forced id gets its own BundleManager; a null or empty set does nothing.
     */
    private static void discardForcedCachedBundles(Context context, Set<String> forceEmbeddedBundleIds) {
        if (context == null || forceEmbeddedBundleIds == null || forceEmbeddedBundleIds.isEmpty()) {
            return;
        }
        for (String bundleId : forceEmbeddedBundleIds) {
            new BundleManager(context, bundleId).discardCacheAndStaged();
        }
    }

    /**
     * The check is always recorded against "core", whichever bundles the delivery lists.
     */
    private static void recordFreshDeliveryCheck(Context context) {
        Context applicationContext = applicationContext(context);
        if (applicationContext != null) {
            BundleRegistry.get(applicationContext).recordDeliveryCheckSuccessful("core");
        }
    }

    /**
     * A downloaded core counts only when the registry has a positive version code for a slot and
     * that slot's file exists on disk. The registry call below also begins a session, so
     * evaluateRecoverySessionOnce's caching keeps that to once per controller.
     */
    private static boolean shouldRecoverDelivery(Context context) {
        BundleRegistry registry = BundleRegistry.get(context);
        BundleSlotFiles slotFiles = new BundleSlotFiles(context, "core");
        // A downloaded core bundle is present in the current or previous slot.
        boolean hasVerifiedInstalledBundle =
                (registry.getCurrentBundleVersionCode("core") > 0L && slotFiles.current().isFile())
                        || (registry.getPreviousBundleVersionCode("core") > 0L && slotFiles.previous().isFile());
        return registry.beginSessionAndShouldRecoverDelivery("core", hasVerifiedInstalledBundle);
    }

    /**
     * known=false means no delivery information at all, unlike known-and-disabled. Null lists and
     * sets given to the constructor become empty ones.
     */
    public static final class RuntimeDelivery {
        final boolean known;
        final boolean enabled;
        final boolean bundlesPresent;
        final List<BundleManifest> bundles;
        final Set<String> forceEmbeddedBundleIds;

        public RuntimeDelivery(
                boolean known,
                boolean enabled,
                List<BundleManifest> bundles,
                Set<String> forceEmbeddedBundleIds,
                boolean bundlesPresent
        ) {
            this.known = known;
            this.enabled = enabled;
            this.bundles = bundles != null ? bundles : Collections.emptyList();
            this.forceEmbeddedBundleIds = forceEmbeddedBundleIds != null
                    ? forceEmbeddedBundleIds
                    : Collections.emptySet();
            this.bundlesPresent = bundlesPresent;
        }

        public static RuntimeDelivery unknown() {
            return new RuntimeDelivery(false, false, Collections.emptyList(), Collections.emptySet(), false);
        }

        /**
         * Known and disabled, so effectiveForceEmbedded adds "core" for it.
         */
        public static RuntimeDelivery embeddedOnly() {
            return new RuntimeDelivery(true, false, Collections.emptyList(), Collections.emptySet(), false);
        }

        /**
         * The "enabled" key decides known versus unknown, whatever its value. A missing "bundles"
         * array is parsed as "[]". Forced ids are trimmed, filtered through BundleId.isValid and
         * de-duplicated. "bundles_present" defaults to false.
         */
        public static RuntimeDelivery parse(JSONObject root) {
            if (root == null || !root.has("enabled")) {
                return unknown();
            }
            JSONArray bundlesArray = root.optJSONArray("bundles");
            List<BundleManifest> bundles = BundleManifest.parse(bundlesArray != null ? bundlesArray.toString() : "[]");
            LinkedHashSet<String> forceEmbedded = new LinkedHashSet<>();
            JSONArray forceEmbeddedArray = root.optJSONArray("force_embedded_bundle_ids");
            if (forceEmbeddedArray != null) {
                for (int i = 0; i < forceEmbeddedArray.length(); i++) {
                    String id = forceEmbeddedArray.optString(i, "").trim();
                    if (BundleId.isValid(id)) {
                        forceEmbedded.add(id);
                    }
                }
            }
            return new RuntimeDelivery(
                    true,
                    root.optBoolean("enabled", false),
                    bundles,
                    forceEmbedded.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(forceEmbedded),
                    root.optBoolean("bundles_present", false)
            );
        }

        /**
         * Returns null for unknown state, so callers skip persisting it. Any JSON error also
         * yields null.
         */
        public JSONObject toJson() {
            if (!known) {
                return null;
            }
            try {
                JSONArray bundles = new JSONArray();
                for (BundleManifest bundle : this.bundles) {
                    // Each manifest is written field by field from BundleManifest's own values.
                    bundles.put(new JSONObject()
                            .put("id", bundle.id)
                            .put("url", bundle.url)
                            .put("bundle_version_code", bundle.bundleVersionCode)
                            .put("sha256", bundle.sha256)
                            .put("size_bytes", bundle.sizeBytes)
                            .put("min_sdk_version_code", bundle.minSdkVersionCode)
                            .put("max_sdk_version_code", bundle.maxSdkVersionCode)
                            .put("host_compatibility_id", bundle.hostCompatibilityId));
                }
                JSONArray forceEmbeddedArray = new JSONArray();
                for (String id : forceEmbeddedBundleIds) {
                    forceEmbeddedArray.put(id);
                }
                // "enabled" is always written, so parsing the result gives known state again with
                // the same flags and forced ids.
                return new JSONObject()
                        .put("enabled", enabled)
                        .put("bundles_present", bundlesPresent)
                        .put("bundles", bundles)
                        .put("force_embedded_bundle_ids", forceEmbeddedArray);
            } catch (Throwable ignored) {
                return null;
            }
        }
    }
}
