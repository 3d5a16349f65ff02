/*
 * Manages a process-wide identity session that runs on a security module loaded into
 * DirichletRuntime, and the background uploads that refresh its device token.
 * refreshFromPlatformState is the entry point: it builds a config and then either applies it to a
 * running session, queues it while a start is in flight, or starts a session on the IO executor
 * through startInternal. startInternal picks a stored or bundled module package, runs session init
 * and sets the eid. Ad lifecycle callbacks feed playback windows, click markers and motion samples
 * into the module on a single playback thread, while ad requests and closed playback windows queue
 * an enrich upload on a scheduled trigger thread. State is split across several locks: lock for
 * startup, enrichTriggerLock for the pending trigger, getAdsLimitLock for the lane counts,
 * signalProfileLock for profile data and playbackWindowLock for window replay.
 */
package com.tapsdk.tapad.internal.ionia;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;

import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.config.AdnPlatformStateStore;
import com.tapsdk.tapad.internal.oaid.OaidHelper;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.utils.AdnDeviceManager;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;
import com.tapsdk.tapad.internal.utils.FinstallIdManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

import org.json.JSONObject;

/**
 * Singleton holding all session state. Every public entry point goes through INSTANCE, so the
 * counters and caps below apply per process.
 */
public final class IoniaIdentityManager {

    /**
     * Click kinds that recordAdClickMarker writes as a 32-bit value into the click-marker payload.
     */
    public static final int CLICK_KIND_PROVIDER_DECLARED = 1;
    public static final int CLICK_KIND_PROVIDER_DECLARED_CREATIVE = 2;

    private static final String TAG = "IoniaIdentity";
    private static final IoniaIdentityManager INSTANCE = new IoniaIdentityManager();

    /**
     * Per-process caps on get-ads enrich uploads for each lane. A slot is counted when it is
     * reserved and is given back only when the upload fails to deliver a token.
     */
    private static final int MAX_BASELINE_GET_ADS_ENRICH_PER_PROCESS = 10;
    private static final int MAX_BEHAVIOR_GET_ADS_ENRICH_PER_PROCESS = 200;
    /**
     * Minimum delay for behavior-triggered enrich requests. Baseline requests are scheduled with
     * no minimum.
     */
    private static final long BEHAVIOR_ENRICH_DEBOUNCE_MS = 2_000L;
    /**
     * Once a pending baseline enrich has waited this long behind a live rendered surface,
     * drainPendingEnrich retries every ACTIVE_SURFACE_OVERDUE_RETRY_MS instead of every
     * ACTIVE_SURFACE_RETRY_MS.
     */
    private static final long ACTIVE_SURFACE_OVERDUE_MS = 30_000L;
    private static final long ACTIVE_SURFACE_OVERDUE_RETRY_MS = 5_000L;
    private static final long ACTIVE_SURFACE_RETRY_MS = 1_000L;
    /**
     * Delay before retrying when the IO executor refuses an enrich task.
     */
    private static final long IO_EXECUTOR_RETRY_MS = 1_000L;
    /**
     * Response cap of 16 MiB (16 * 1024 * 1024 = 16,777,216 bytes), enforced by
     * readPlaintextResponse.
     */
    private static final long MAX_SECURITY_RESPONSE_BYTES = 16L * 1024L * 1024L;
    /**
     * Upper bound on each blocking wait in awaitModule. A load that calls back after this is not
     * used.
     */
    private static final long MODULE_LOAD_TIMEOUT_MS = 8_000L;
    /**
     * Command selectors passed to the module's exec and request-builder calls. Each constant picks
     * one module operation, so changing a value changes which operation runs.
     */
    private static final int CMD_RESOLVE = 16;
    private static final int CMD_ENRICH = 17;
    private static final int CMD_PENDING_BEHAVIOR_COUNT = 18;
    private static final int CMD_LAST_SENSOR_WINDOW_IDS = 19;
    private static final int CMD_START_AD_PLAYBACK_WINDOW = 20;
    private static final int CMD_STOP_AD_PLAYBACK_WINDOW = 21;
    private static final int CMD_CONFIRM_AD_PLAYBACK_WINDOW = 22;
    private static final int CMD_SESSION_INIT = 1;
    private static final int CMD_SET_EID = 2;
    private static final int CMD_SET_DEVICE_TOKEN = 3;
    private static final int CMD_CONFIRM_SENSOR_WINDOWS = 145;
    private static final int CMD_APPLY_SIGNAL_PROFILE = 24;
    private static final int CMD_LAST_MOTION_WINDOW_IDS = 25;
    private static final int CMD_LAST_SIGNAL_PROFILE_STATUS = 26;
    private static final int CMD_SET_SIGNAL_MASK = 27;
    private static final int CMD_RECORD_AD_CLICK_MARKER = 28;

    /**
     * Reason codes written into the enrich input by toEnrichInput. They separate the one-off
     * cold-start upload from uploads tied to ad requests.
     */
    private static final int ENRICH_REASON_COLD_START = 1;
    private static final int ENRICH_REASON_GET_ADS = 2;

    /**
     * Cap on distinct signal profiles that applySignalProfileSync accepts per process.
     */
    private static final int MAX_SIGNAL_PROFILES_PER_PROCESS = 5;
    private static final String SP_KEY_LAST_PROFILE_HASH = "last_profile_hash";

    /**
     * Guards started, starting, pendingConfig, the cold-start flag handoff and the deferred
     * startup fields.
     */
    private final Object lock = new Object();
    /**
     * Guards pendingPlaybackWindows and the publishing of activeModule, so a show cannot be queued
     * after the replay loop has already run.
     */
    private final Object playbackWindowLock = new Object();
    /**
     * Ad ids whose playback started before a module was published. Insertion order is kept and
     * duplicates collapse; publishActiveModuleAndReplayWindows replays them and then clears the
     * set.
     */
    private final Set<String> pendingPlaybackWindows = new LinkedHashSet<>();

    /**
     * Set once, the first time a motion event could not be handed to the module. Later failures
     * leave it unchanged.
     */
    private final AtomicBoolean playbackMotionBridgeFailureLogged = new AtomicBoolean();
    /**
     * Single worker thread, so playback, click, motion, signal-mask and signal-profile tasks run
     * one at a time in submission order.
     */
    private final ExecutorService playbackExecutor = Executors.newSingleThreadExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    return new Thread(runnable, "TapAd-IoniaPlayback");
                }
            });
    /**
     * Daemon thread that runs the debounced drainPendingEnrich tasks, so it does not keep the
     * process alive.
     */
    private final ScheduledExecutorService enrichTriggerExecutor = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "TapAd-IoniaEnrichTrigger");
                    thread.setDaemon(true);
                    return thread;
                }
            });
    /**
     * Guards scheduledEnrichTrigger, enrichTriggerGeneration and the pendingEnrich fields.
     */
    private final Object enrichTriggerLock = new Object();

    /**
     * Config used by the running session. It is replaced with copies made by withDeviceIds or
     * withSignalMask rather than changed in place.
     */
    private volatile IoniaIdentityConfig activeConfig;
    /**
     * Published only after a successful session init. Callers that must treat an unloaded module
     * as absent read it through activeModule().
     */
    private volatile WasmModule activeModule;
    /**
     * Last config received while a start was in flight. Only the newest is kept, and
     * finishStartupAttempt applies it.
     */
    private IoniaIdentityConfig pendingConfig;
    /**
     * started holds the outcome of the last start attempt.
     */
    private volatile boolean started;
    /**
     * starting is true from the moment refreshFromPlatformState claims a start until
     * finishStartupAttempt runs, and it blocks a second concurrent start.
     */
    private volatile boolean starting;
    /**
     * Latest HTTP call issued by sendRequest. It is cleared only by the call that set it.
     */
    private volatile Call inFlightCall;
    private volatile String eid;
    private volatile String deviceToken;
    /**
     * Bytes the module returned for the last applied signal profile. They are attached to each
     * enrich input until an upload that carried them succeeds.
     */
    private volatile byte[] pendingExtraData;
    private volatile String lastAppliedProfileBase64;
    /**
     * Count of profiles accepted in this process, guarded by signalProfileLock together with
     * lastAppliedProfileBase64.
     */
    private int signalProfileAppliedCount;
    /**
     * Set by applyDisabled and cleared whenever an enabled config arrives. While it is set, enrich
     * uploads and the provider checks are skipped.
     */
    private volatile boolean remotelyDisabled;

    /**
     * Future of the single scheduled drain task. enrichTriggerGeneration goes up on every
     * reschedule, so a superseded task that still runs returns without effect.
     */
    private ScheduledFuture<?> scheduledEnrichTrigger;
    private long enrichTriggerGeneration;

    /**
     * Becomes true once per process, just before the cold-start upload runs, whatever that
     * upload's outcome.
     */
    private volatile boolean coldStartEnrichAttempted;
    /**
     * Per-lane reservation counts and the single in-flight flag, all guarded by getAdsLimitLock.
     */
    private int baselineGetAdsEnrichUploadedCount;
    private int behaviorGetAdsEnrichUploadedCount;
    private boolean getAdsEnrichInFlight;
    /**
     * A behavior request that arrived while another upload was in flight. finishGetAdsEnrich
     * reschedules it when the lane is released.
     */
    private String deferredBehaviorCorrelationId;
    private String deferredBehaviorAdId;
    /**
     * The one coalesced trigger waiting to drain. It holds the correlation id, the ad id, whether
     * a behavior request is folded in, and when waiting began on the elapsed-realtime clock.
     */
    private String pendingEnrichCorrelationId;
    private String pendingEnrichAdId;
    private boolean pendingEnrichBehaviorPriority;
    private long pendingEnrichSinceElapsedMs;
    private boolean pendingEnrichOverdueLogged;
    /**
     * Get-ads requests seen during startup. Only the last of each kind is kept, and
     * finishStartupAttempt schedules the behavior one in preference to the baseline one.
     */
    private String deferredStartupBaselineCorrelationId;
    private String deferredStartupBehaviorCorrelationId;
    private String deferredStartupBehaviorAdId;
    private final Object getAdsLimitLock = new Object();
    private final Object signalProfileLock = new Object();

    private IoniaIdentityManager() {}

    public static IoniaIdentityManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null when nothing is published and also when the published module reports it has
     * been unloaded, so callers can treat both cases as no session.
     */
    private WasmModule activeModule() {
        WasmModule module = activeModule;
        if (module == null || module.isUnloaded()) {
            return null;
        }
        return module;
    }

    /**
     * Acts only on a started session that is not already disabled, and pushes a mask of 0 to the
     * module. A repeated disable does nothing.
     */
    private void applyDisabled() {
        if (started && !remotelyDisabled) {
            remotelyDisabled = true;
            refreshActiveSignalMask(0L);
        }
    }

    /** Applies a config queued during startup: disables, or refreshes the signal mask and active config. */
    private void applyPendingConfig(IoniaIdentityConfig config) {
        if (!config.enabled) {
            applyDisabled();
            return;
        }
        // An enabled config lifts any earlier remote disable before its mask is pushed.
        remotelyDisabled = false;
        refreshActiveSignalMask(config.signalMask);
        Context context = AppContextHolder.get();
        if (context == null) {
            return;
        }
        // Device ids are merged in before the config becomes active, because the enrich uploads
        // read activeConfig.
        IoniaIdentityConfig effectiveConfig = enrichConfig(context, config);
        activeConfig = effectiveConfig;
        // Starts a cold start that never ran because the eid or the config was not ready earlier.
        // attemptColdStartEnrich still guards against running twice.
        if (effectiveConfig.enrichEnabled && !coldStartEnrichAttempted && !TextUtils.isEmpty(eid)) {
            scheduleColdStartEnrich(context);
        }
    }

    /**
     * Decodes a base64 profile, passes it to the module and keeps the returned bytes as
     * pendingExtraData for the next enrich upload. The same text as the last applied profile is
     * ignored, and so is any profile once five have been accepted. The limit is checked before the
     * module call and again after it, because the call runs outside signalProfileLock and another
     * thread may have applied a profile in the meantime. Decode errors and module errors drop the
     * profile without counting it.
     */
    private void applySignalProfileSync(String base64) {
        if (base64 == null) {
            return;
        }
        // Trimming first means copies that differ only in surrounding whitespace count as the same
        // profile.
        String trimmed = base64.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        WasmModule module = activeModule;
        if (module == null) {
            return;
        }
        synchronized (signalProfileLock) {
            if (trimmed.equals(lastAppliedProfileBase64) || signalProfileAppliedCount >= MAX_SIGNAL_PROFILES_PER_PROCESS) {
                return;
            }
        }
        byte[] payload;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which ends the
            // call without counting the profile.
            byte[] profile = Base64.decode(trimmed, Base64.NO_WRAP);
            payload = module.callSecurityExecSync(CMD_APPLY_SIGNAL_PROFILE, profile);
        } catch (IllegalArgumentException error) {
            return;
        } catch (Throwable error) {
            return;
        }
        // An empty result does not count toward the cap, so the same text can be tried again
        // later.
        if (payload == null || payload.length == 0) {
            queryLastSignalProfileStatus(module);
            return;
        }
        queryLastSignalProfileStatus(module);
        synchronized (signalProfileLock) {
            if (trimmed.equals(lastAppliedProfileBase64)
                    || signalProfileAppliedCount >= MAX_SIGNAL_PROFILES_PER_PROCESS) {
                return;
            }
            // Recorded only after the module accepted the profile. It replaces any extra data that
            // has not yet been uploaded.
            lastAppliedProfileBase64 = trimmed;
            signalProfileAppliedCount++;
            pendingExtraData = payload;
        }
    }

    /**
     * Reads the first status byte as unsigned (0 to 255) and maps it through fromCode. An empty
     * reply or any error yields UNKNOWN.
     */
    private SignalProfileStatus queryLastSignalProfileStatus(WasmModule module) {
        try {
            byte[] status = module.callSecurityExecSync(CMD_LAST_SIGNAL_PROFILE_STATUS, new byte[0]);
            if (status == null || status.length == 0) {
                return SignalProfileStatus.UNKNOWN;
            }
            return SignalProfileStatus.fromCode(status[0] & 0xff);
        } catch (Throwable error) {
            return SignalProfileStatus.UNKNOWN;
        }
    }

    /**
     * At most one cold-start enrich per process. The flag is set before the upload whether or not
     * a token comes back.
     */
    private void attemptColdStartEnrich(Context context) {
        // These checks run without the lock to skip it in the common case.
        if (coldStartEnrichAttempted || remotelyDisabled) {
            return;
        }
        IoniaIdentityConfig config = activeConfig;
        if (context == null || config == null || !config.enrichEnabled || TextUtils.isEmpty(eid)) {
            return;
        }
        WasmModule module = activeModule();
        if (module == null) {
            return;
        }
        // The flag is checked again under the lock, so two threads that both passed the checks
        // above cannot both upload.
        synchronized (lock) {
            if (coldStartEnrichAttempted) {
                return;
            }
            coldStartEnrichAttempted = true;
        }
        // Device ids are read again, so an id that became available after activation is included.
        config = enrichConfig(context, config);
        String token = doEnrich(module, config);
        if (!TextUtils.isEmpty(token)) {
            deviceToken = token;
            // A non-empty token is stored and handed to the module, and then the windows the
            // module reports are confirmed as delivered. An empty token leaves both untouched.
            module.callSecurityExecSync(CMD_SET_DEVICE_TOKEN, token.getBytes(StandardCharsets.UTF_8));
            confirmDeliveredWindows(module);
        }
    }

    /**
     * Waits up to MODULE_LOAD_TIMEOUT_MS for a load callback and returns null on timeout. On
     * interrupt it restores the thread's interrupt flag and returns null. After onError the module
     * reference was never set, so it also returns null.
     */
    private WasmModule awaitModule(
            CountDownLatch latch,
            AtomicReference<WasmModule> moduleRef,
            AtomicReference<Throwable> errorRef,
            String source) {
        try {
            if (!latch.await(MODULE_LOAD_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                return null;
            }
            return moduleRef.get();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Wraps the asynchronous asset load in a latch, so startInternal can go on step by step on its
     * IO thread.
     */
    private WasmModule loadModuleFromAsset(
            DirichletRuntime runtime,
            String assetPath,
            String moduleName) {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<WasmModule> moduleRef = new AtomicReference<WasmModule>();
        AtomicReference<Throwable> errorRef = new AtomicReference<Throwable>();
        runtime.loadSecurityModuleFromAsset(
                assetPath,
                moduleName,
                new DirichletRuntime.ModuleLoadCallback() {
                    @Override
                    public void onSuccess(WasmModule module) {
                        moduleRef.set(module);
                        latch.countDown();
                    }

                    @Override
                    public void onError(Exception error) {
                        errorRef.set(error);
                        latch.countDown();
                    }
                });
        return awaitModule(latch, moduleRef, errorRef, assetPath);
    }

    /**
     * Same latch pattern for a module built from downloaded package bytes. source is a label such
     * as "ionia-update/" followed by the slot version.
     */
    private WasmModule loadModuleFromBytes(
            DirichletRuntime runtime,
            byte[] wasm,
            String moduleName,
            String source) {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<WasmModule> moduleRef = new AtomicReference<WasmModule>();
        AtomicReference<Throwable> errorRef = new AtomicReference<Throwable>();
        runtime.loadSecurityModule(
                wasm,
                moduleName,
                source,
                new DirichletRuntime.ModuleLoadCallback() {
                    @Override
                    public void onSuccess(WasmModule module) {
                        moduleRef.set(module);
                        latch.countDown();
                    }

                    @Override
                    public void onError(Exception error) {
                        errorRef.set(error);
                        latch.countDown();
                    }
                });
        return awaitModule(latch, moduleRef, errorRef, source);
    }

    /**
     * Picks the module to run. A module already registered under the name wins; otherwise a stored
     * slot's wasm is used; otherwise the bundled asset. A failed candidate slot is rejected, and
     * the current slot is tried after its dex is loaded into the security host. A non-zero
     * pendingActivationVersion marks a candidate that is activated only if session init succeeds;
     * a null result fails the start.
     */
    private LoadedSecurityModule loadModuleBlocking(
            DirichletRuntime runtime,
            IoniaIdentityConfig config,
            IoniaSecurityStore store,
            IoniaSecurityStore.Slot slot,
            DirichletRuntime.IoniaSecurityPackage securityPackage) {
        WasmModule existing = runtime.getModule(config.moduleName);
        if (existing != null) {
            return LoadedSecurityModule.of(existing, 0L);
        }
        if (slot != null && securityPackage != null) {
            WasmModule module = loadModuleFromBytes(
                    runtime,
                    securityPackage.wasm,
                    config.moduleName,
                    "ionia-update/" + slot.version);
            if (module != null) {
                // For example, a candidate at version 7 that loads returns 7, while a current slot
                // returns 0.
                long pendingVersion = slot.candidate ? slot.version : 0L;
                return LoadedSecurityModule.of(module, pendingVersion);
            }
            long failedVersion = slot.version;
            boolean wasCandidate = slot.candidate;
            // A non-candidate slot that fails to load has nothing to fall back to, so the start
            // fails.
            if (!wasCandidate) {
                return null;
            }
            store.rejectCandidate(failedVersion);
            IoniaSecurityStore.Slot fallbackSlot = store.currentForLoad();
            if (fallbackSlot != null) {
                DirichletRuntime.IoniaSecurityPackage fallbackPackage =
                        runtime.extractIoniaSecurityPackage(fallbackSlot.bytes, store.rollbackFloor());
                // The fallback must extract, match its slot version and load its dex into the
                // security host before its wasm is loaded.
                if (fallbackPackage == null
                        || fallbackPackage.version != fallbackSlot.version
                        || !runtime.reinitializeSecurityHost(fallbackPackage.dex)) {
                    return null;
                }
                WasmModule fallbackModule = loadModuleFromBytes(
                        runtime,
                        fallbackPackage.wasm,
                        config.moduleName,
                        "ionia-current/" + fallbackSlot.version);
                // of returns null when the fallback wasm did not load, which fails the start.
                return LoadedSecurityModule.of(fallbackModule, 0L);
            }
            // With no stored slot left, the bundled asset is used only when no rollback floor is
            // set and the host can be reset without dex.
            if (store.rollbackFloor() > 0L || !runtime.reinitializeSecurityHost(null)) {
                return null;
            }
        } else if (store.rollbackFloor() > 0L) {
            return null;
        }
        return LoadedSecurityModule.of(loadModuleFromAsset(runtime, config.assetPath, config.moduleName), 0L);
    }

    /**
     * Adapts the module to ExecFn, so the static routine can be driven by any command function.
     */
    private void confirmDeliveredWindows(WasmModule module) {
        confirmDeliveredWindows((command, payload) -> module.callSecurityExecSync(command, payload));
    }

    /**
     * Exposes the ExecFn form of window confirmation publicly.
     */
    public static void confirmDeliveredWindowsForTest(ExecFn execFn) {
        confirmDeliveredWindows(execFn);
    }

    /**
     * Asks the module for its last sensor window ids and then its last motion window ids, and
     * echoes each non-empty list back with the matching confirm command. A null or empty list
     * skips its confirm.
     */
    private static void confirmDeliveredWindows(ExecFn execFn) {
        byte[] sensorWindowIds = execFn.exec(CMD_LAST_SENSOR_WINDOW_IDS, new byte[0]);
        if (sensorWindowIds != null && sensorWindowIds.length > 0) {
            execFn.exec(CMD_CONFIRM_SENSOR_WINDOWS, sensorWindowIds);
        }
        byte[] motionWindowIds = execFn.exec(CMD_LAST_MOTION_WINDOW_IDS, new byte[0]);
        if (motionWindowIds != null && motionWindowIds.length > 0) {
            execFn.exec(CMD_CONFIRM_AD_PLAYBACK_WINDOW, motionWindowIds);
        }
    }

    /**
     * Cold-start uploads carry empty correlation and ad ids.
     */
    private String doEnrich(WasmModule module, IoniaIdentityConfig config) {
        return doEnrichWithReason(module, config, ENRICH_REASON_COLD_START, "", "");
    }

    private String doGetAdsEnrich(WasmModule module, IoniaIdentityConfig config, String correlationId, String adId) {
        return doEnrichWithReason(module, config, ENRICH_REASON_GET_ADS, correlationId, adId);
    }

    /**
     * Makes up to MAX_ENRICH_RETRY attempts with one new client. Each attempt builds its input
     * with the attempt number and both the monotonic and wall clocks. A null request, an empty
     * body, a JSON error or a missing device_token moves on to the next attempt, and every
     * exception is swallowed. Returns the first non-empty token, or "" after the last attempt.
     */
    private String doEnrichWithReason(
            WasmModule module,
            IoniaIdentityConfig config,
            int reason,
            String correlationId,
            String adId) {
        OkHttpClient client = newHttpClient();
        for (int attempt = 1; attempt <= MAX_ENRICH_RETRY; attempt++) {
            try {
                long monotonicMs = SystemClock.elapsedRealtime();
                // The extra data is read without clearing it, so a failed attempt still carries it
                // next time.
                byte[] extraData = peekPendingExtraData();
                byte[] payload = config.toEnrichInput(
                        reason,
                        attempt,
                        monotonicMs,
                        extraData,
                        correlationId,
                        System.currentTimeMillis(),
                        adId);
                Request request = module.buildSecurityHttpRequestSync(
                        CMD_ENRICH,
                        payload,
                        config.baseUrl,
                        config.enrichPath,
                        config.mediaId);
                if (request == null) {
                    continue;
                }
                String body = sendRequest(client, request, "enrich");
                if (TextUtils.isEmpty(body)) {
                    continue;
                }
                JSONObject response = new JSONObject(body);
                String newToken = response.optString("device_token", "");
                if (!TextUtils.isEmpty(newToken)) {
                    // The extra data is cleared only if it is the same array that was sent, so a
                    // profile applied during the upload keeps its newer data.
                    consumePendingExtraDataIfSame(extraData);
                    return newToken;
                }
            } catch (Throwable error) {
            }
        }
        return "";
    }

    /**
     * Builds the resolve input once and tries up to MAX_RESOLVE_RETRY times (attempts 0, 1 and 2).
     * Returns the first non-empty "eid" in a response, or "" if none arrives.
     */
    private String doResolve(WasmModule module, IoniaIdentityConfig config) {
        OkHttpClient client = newHttpClient();
        byte[] payload = config.toResolveJson().getBytes(StandardCharsets.UTF_8);
        for (int attempt = 0; attempt < MAX_RESOLVE_RETRY; attempt++) {
            try {
                Request request = module.buildSecurityHttpRequestSync(
                        CMD_RESOLVE,
                        payload,
                        config.baseUrl,
                        config.resolvePath,
                        config.mediaId);
                if (request == null) {
                    continue;
                }
                String body = sendRequest(client, request, "resolve");
                if (TextUtils.isEmpty(body)) {
                    continue;
                }
                JSONObject json = new JSONObject(body);
                String resolvedEid = json.optString("eid", "");
                if (!TextUtils.isEmpty(resolvedEid)) {
                    return resolvedEid;
                }
            } catch (Throwable error) {
            }
        }
        return "";
    }

    /**
     * Runs on the trigger thread. A task whose generation has been superseded, or that finds
     * nothing pending, does nothing. While a rendered surface is live and no behavior request is
     * folded in, the trigger reschedules itself. Otherwise it takes the pending ids and clears
     * them under the lock, then starts the upload outside it.
     */
    private void drainPendingEnrich(long generation) {
        String correlationId;
        String adId;
        boolean behaviorPriority;
        synchronized (enrichTriggerLock) {
            if (generation != enrichTriggerGeneration || TextUtils.isEmpty(pendingEnrichCorrelationId)) {
                return;
            }
            scheduledEnrichTrigger = null;
            if (hasLiveRenderedSurface() && !pendingEnrichBehaviorPriority) {
                // Measures time since the first request of this batch, clamped at 0. For example,
                // after 12 s of waiting the retry comes in 1 s; after 31 s it comes in 5 s.
                long waitedMs = Math.max(0L, SystemClock.elapsedRealtime() - pendingEnrichSinceElapsedMs);
                if (waitedMs >= ACTIVE_SURFACE_OVERDUE_MS && !pendingEnrichOverdueLogged) {
                    // The overdue state is recorded once per batch. The flag is reset when a batch
                    // drains or a new one begins.
                    pendingEnrichOverdueLogged = true;
                }
                long delay = waitedMs >= ACTIVE_SURFACE_OVERDUE_MS
                        ? ACTIVE_SURFACE_OVERDUE_RETRY_MS
                        : ACTIVE_SURFACE_RETRY_MS;
                schedulePendingEnrichLocked(delay);
                return;
            }
            correlationId = pendingEnrichCorrelationId;
            adId = pendingEnrichAdId;
            behaviorPriority = pendingEnrichBehaviorPriority;
            pendingEnrichCorrelationId = null;
            pendingEnrichAdId = null;
            pendingEnrichBehaviorPriority = false;
            pendingEnrichSinceElapsedMs = 0L;
            pendingEnrichOverdueLogged = false;
        }
        executeGetAdsEnrich(correlationId, adId, behaviorPriority);
    }

    /**
     * Behavior requests always go through the debounced trigger, so their delay is at least
     * BEHAVIOR_ENRICH_DEBOUNCE_MS.
     */
    private void enrichAfterBehaviorWindow(String correlationId, String adId) {
        scheduleGetAdsEnrich(correlationId, adId, true, 0L);
    }

    /**
     * Starts one get-ads upload on the IO executor. During startup the request is stashed for
     * finishStartupAttempt instead. A disabled session, a missing or non-enrich config, or a
     * missing eid drops the request. Inside the task, finishGetAdsEnrich always runs once a lane
     * has been reserved, and reports whether a token was delivered.
     */
    private void executeGetAdsEnrich(String correlationId, String adId, boolean behaviorTriggered) {
        synchronized (lock) {
            if (starting) {
                if (behaviorTriggered) {
                    deferredStartupBehaviorCorrelationId = correlationId;
                    deferredStartupBehaviorAdId = adId;
                } else {
                    // The baseline stash keeps only the correlation id, since baseline requests
                    // carry an empty ad id.
                    deferredStartupBaselineCorrelationId = correlationId;
                }
                return;
            }
        }
        if (remotelyDisabled) {
            return;
        }
        // The config captured here is used for the upload even if activeConfig changes before the
        // task runs.
        IoniaIdentityConfig config = activeConfig;
        if (config == null || !config.enrichEnabled || TextUtils.isEmpty(eid)) {
            return;
        }

        boolean submitted = AsyncExecutor.tryExecuteIO(() -> {
            GetAdsEnrichLane lane = null;
            boolean delivered = false;
            try {
                // Checked again inside the task, because a surface may have appeared between the
                // drain and this point.
                if (hasLiveRenderedSurface() && !behaviorTriggered) {
                    scheduleGetAdsEnrich(correlationId, adId, behaviorTriggered, 0L);
                    return;
                }
                WasmModule currentModule = activeModule();
                if (currentModule == null) {
                    return;
                }
                lane = inspectAndReserveGetAdsEnrich(currentModule, behaviorTriggered, correlationId, adId);
                if (lane == null) {
                    return;
                }
                String newToken = doGetAdsEnrich(currentModule, config, correlationId, adId);
                if (TextUtils.isEmpty(newToken)) {
                    return;
                }
                deviceToken = newToken;
                currentModule.callSecurityExecSync(
                        CMD_SET_DEVICE_TOKEN,
                        newToken.getBytes(StandardCharsets.UTF_8));
                confirmDeliveredWindows(currentModule);
                delivered = true;
            } catch (Throwable error) {
            } finally {
                if (lane != null) {
                    finishGetAdsEnrich(lane, delivered);
                }
            }
        });
        // A refused submission is retried through the trigger after IO_EXECUTOR_RETRY_MS. A
        // behavior request still waits at least the 2 s debounce.
        if (!submitted) {
            scheduleGetAdsEnrich(correlationId, adId, behaviorTriggered, IO_EXECUTOR_RETRY_MS);
        }
    }

    /**
     * Returns null while another upload is in flight, and remembers a behavior request that has a
     * correlation id so it runs after the current upload. A failed window count reads as -1 and
     * leaves a baseline request in the baseline lane. The lock is reentrant, so the nested
     * acquisition inside tryReserveGetAdsEnrich is allowed.
     */
    private GetAdsEnrichLane inspectAndReserveGetAdsEnrich(
            WasmModule module,
            boolean behaviorTriggered,
            String correlationId,
            String adId) {
        synchronized (getAdsLimitLock) {
            if (getAdsEnrichInFlight) {
                if (behaviorTriggered && !TextUtils.isEmpty(correlationId)) {
                    deferredBehaviorCorrelationId = correlationId;
                    deferredBehaviorAdId = adId;
                }
                return null;
            }
            // Pending behavior windows in the module promote a baseline request to the behavior lane.
            int pendingBehaviorWindows = pendingBehaviorWindowCount(
                    (command, payload) -> module.callSecurityExecSync(command, payload));
            return tryReserveGetAdsEnrich(behaviorTriggered || pendingBehaviorWindows > 0, correlationId, adId);
        }
    }

    /**
     * Pairs a loaded module with the candidate version awaiting activation, or 0 when there is
     * none.
     */
    public static final class LoadedSecurityModule {
        final WasmModule module;
        final long pendingActivationVersion;

        public LoadedSecurityModule(WasmModule module, long pendingActivationVersion) {
            this.module = module;
            this.pendingActivationVersion = pendingActivationVersion;
        }

        /**
         * Returns null for a null module, so a failed load passes straight through as a failed
         * start.
         */
        public static LoadedSecurityModule of(WasmModule module, long pendingActivationVersion) {
            return module == null ? null : new LoadedSecurityModule(module, pendingActivationVersion);
        }
    }

    /**
     * Returns "" for a missing body. A declared length above the cap fails at once. An unknown
     * length (-1) passes that check and is caught by the buffering test, so a body of 16 MiB plus
     * one byte fails while exactly 16 MiB is read. The bytes are decoded as UTF-8.
     */
    public static String readPlaintextResponse(ResponseBody body) throws IOException {
        if (body == null) {
            return "";
        }
        long advertisedLength = body.contentLength();
        if (advertisedLength > MAX_SECURITY_RESPONSE_BYTES) {
            throw new IOException("Ionia response exceeds size limit");
        }
        BufferedSource source = body.source();
        // Buffering one byte past the limit detects oversized bodies without a declared length.
        if (source.request(MAX_SECURITY_RESPONSE_BYTES + 1L)) {
            throw new IOException("Ionia response exceeds size limit");
        }
        return new String(source.readByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Returns "" for any status outside 2xx. Network errors and the size check propagate as
     * IOException to the caller's retry loop. try-with-resources closes the response on every
     * path.
     */
    private String sendRequest(OkHttpClient client, Request request, String endpointName) throws IOException {
        Call call = client.newCall(request);
        inFlightCall = call;
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                return "";
            }
            return readPlaintextResponse(response.body());
        } finally {
            // Cleared only if no later call has replaced it.
            if (inFlightCall == call) {
                inFlightCall = null;
            }
        }
    }

    /**
     * Releases the single in-flight slot. An undelivered upload gives back its lane's count, never
     * below 0, so each cap counts successful uploads plus the one in progress. A behavior request
     * deferred during the upload is then rescheduled outside the lock.
     */
    private void finishGetAdsEnrich(GetAdsEnrichLane lane, boolean delivered) {
        String correlationId = null;
        String adId = null;
        synchronized (getAdsLimitLock) {
            if (!delivered) {
                if (lane == GetAdsEnrichLane.BEHAVIOR && behaviorGetAdsEnrichUploadedCount > 0) {
                    behaviorGetAdsEnrichUploadedCount--;
                } else if (lane == GetAdsEnrichLane.BASELINE && baselineGetAdsEnrichUploadedCount > 0) {
                    baselineGetAdsEnrichUploadedCount--;
                }
            }
            getAdsEnrichInFlight = false;
            correlationId = deferredBehaviorCorrelationId;
            adId = deferredBehaviorAdId;
            deferredBehaviorCorrelationId = null;
            deferredBehaviorAdId = null;
        }
        if (!TextUtils.isEmpty(correlationId)) {
            enrichAfterBehaviorWindow(correlationId, adId);
        }
    }

    /**
     * Upload lanes with separate per-process caps: 10 for BASELINE and 200 for BEHAVIOR.
     */
    public enum GetAdsEnrichLane {
        BASELINE,
        BEHAVIOR,
    }

    /**
     * Codes read from the first byte of the module's status reply.
     */
    public enum SignalProfileStatus {
        OK(0),
        DECODE_ERROR(1),
        SCHEMA_MISMATCH(2),
        TTL_EXPIRED(3),
        AGE_CAP_EXCEEDED(4),
        TOO_MANY_PROBES(5),
        SIGNATURE_INVALID(6),
        OUTPUT_TOO_SMALL(7),
        REPLAY_CAP_EXCEEDED(8),
        PROBE_ISSUE(9),
        CLOCK_UNAVAILABLE(10),
        /**
         * UNKNOWN's code of -1 can never match an unsigned byte, so UNKNOWN is reached only
         * through the fallback.
         */
        UNKNOWN(-1);

        final int code;

        SignalProfileStatus(int code) {
            this.code = code;
        }

        /**
         * Scans values() in order. An unrecognised code, such as 11, yields UNKNOWN.
         */
        public static SignalProfileStatus fromCode(int code) {
            for (SignalProfileStatus status : values()) {
                if (status.code == code) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Ends a start attempt in a fixed order. First, under the lock, it records the result and
     * takes the queued config and deferred requests. Then it applies the queued config and
     * schedules a deferred behavior request in preference to a baseline one; the baseline is
     * dropped when both exist. Deferred requests are scheduled even after a failed start, and
     * executeGetAdsEnrich applies its own checks when they run. Only a successful start schedules
     * the cold-start upload.
     */
    private void finishStartupAttempt(boolean success) {
        IoniaIdentityConfig queued;
        String baseline;
        String behaviorCorrelationId;
        String behaviorAdId;
        synchronized (lock) {
            started = success;
            starting = false;
            queued = pendingConfig;
            pendingConfig = null;
            baseline = deferredStartupBaselineCorrelationId;
            behaviorCorrelationId = deferredStartupBehaviorCorrelationId;
            behaviorAdId = deferredStartupBehaviorAdId;
            deferredStartupBaselineCorrelationId = null;
            deferredStartupBehaviorCorrelationId = null;
            deferredStartupBehaviorAdId = null;
        }
        if (queued != null) {
            applyPendingConfig(queued);
        }
        if (!TextUtils.isEmpty(behaviorCorrelationId)) {
            scheduleGetAdsEnrich(behaviorCorrelationId, behaviorAdId, true, 0L);
        } else if (!TextUtils.isEmpty(baseline)) {
            scheduleGetAdsEnrich(baseline, false);
        }
        if (!success) {
            return;
        }
        Context context = AppContextHolder.get();
        if (context != null) {
            scheduleColdStartEnrich(context);
        }
    }

    /**
     * The caller must hold enrichTriggerLock. Cancels the previous future without interrupting it
     * and bumps the generation, so only the newest task drains. A negative delay runs at once.
     */
    private void schedulePendingEnrichLocked(long delayMs) {
        if (scheduledEnrichTrigger != null) {
            scheduledEnrichTrigger.cancel(false);
        }
        long generation = ++enrichTriggerGeneration;
        scheduledEnrichTrigger = enrichTriggerExecutor.schedule(
                () -> drainPendingEnrich(generation),
                Math.max(0L, delayMs),
                TimeUnit.MILLISECONDS);
    }

    /**
     * Samples only touch down, touch up, cancel, and secondary-pointer down and up. ACTION_MOVE
     * and all other actions are skipped on both the direct and async paths.
     */
    private static boolean shouldSampleMotionAction(int actionMasked) {
        return actionMasked == MotionEvent.ACTION_DOWN
                || actionMasked == MotionEvent.ACTION_UP
                || actionMasked == MotionEvent.ACTION_CANCEL
                || actionMasked == MotionEvent.ACTION_POINTER_DOWN
                || actionMasked == MotionEvent.ACTION_POINTER_UP;
    }

    public static boolean shouldSampleMotionActionForTest(int actionMasked) {
        return shouldSampleMotionAction(actionMasked);
    }

    /**
     * Runs one start on the IO thread and returns false at any failed step; finishStartupAttempt
     * sets started from the result. It first settles on a stored slot whose extracted package
     * matches the slot version, rejecting a failing candidate and falling back to the current
     * slot. It then initialises the runtime with that package's dex, or without dex when there is
     * no package and no rollback floor.
     */
    private boolean startInternal(Context context, IoniaIdentityConfig config) {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        IoniaSecurityStore store = new IoniaSecurityStore(context);
        IoniaSecurityStore.Slot slot = store.selectForLoad();
        DirichletRuntime.IoniaSecurityPackage securityPackage = null;
        if (slot != null) {
            securityPackage = runtime.extractIoniaSecurityPackage(slot.bytes, store.rollbackFloor());
            if ((securityPackage == null || securityPackage.version != slot.version) && slot.candidate) {
                store.rejectCandidate(slot.version);
                slot = store.currentForLoad();
                securityPackage = slot == null
                        ? null
                        : runtime.extractIoniaSecurityPackage(slot.bytes, store.rollbackFloor());
            }
            // After the candidate fallback, a slot whose package still cannot be extracted, or has
            // the wrong version, ends the start.
            if (slot != null
                    && (securityPackage == null || securityPackage.version != slot.version)) {
                return false;
            }
        }
        if (securityPackage != null) {
            if (!runtime.initRuntimeOnly(context, securityPackage.dex)) {
                // A current slot whose dex fails has no fallback.
                if (slot == null || !slot.candidate) {
                    return false;
                }
                store.rejectCandidate(slot.version);
                slot = store.currentForLoad();
                securityPackage = slot == null
                        ? null
                        : runtime.extractIoniaSecurityPackage(slot.bytes, store.rollbackFloor());
                // If the fallback slot also fails, the bundled path is allowed only when no
                // rollback floor is set and the host resets without dex. slot and package are then
                // cleared, so loadModuleBlocking uses the asset.
                if (securityPackage != null && securityPackage.version == slot.version) {
                    if (!runtime.reinitializeSecurityHost(securityPackage.dex)) {
                        return false;
                    }
                } else if (store.rollbackFloor() != 0L || !runtime.reinitializeSecurityHost(null)) {
                    return false;
                } else {
                    slot = null;
                    securityPackage = null;
                }
            }
        } else {
            if (store.rollbackFloor() > 0L) {
                return false;
            }
            // The return value is not checked here; isInitialized below decides whether the start
            // goes on.
            runtime.initRuntimeOnly(context);
        }
        if (!runtime.isInitialized()) {
            return false;
        }
        if (!runtime.isSecurityHostInitialized()) {
            return false;
        }

        // At this point slot and securityPackage are either both set with matching versions or
        // both null.
        LoadedSecurityModule loadedModule = loadModuleBlocking(runtime, config, store, slot, securityPackage);
        if (loadedModule == null) {
            return false;
        }
        WasmModule module = loadedModule.module;

        // activeConfig is set before session init and is not cleared if init fails.
        activeConfig = config;
        byte[] initResult = module.callSecurityExecSync(CMD_SESSION_INIT, config.toInitBytes());
        if (initResult == null || initResult.length == 0) {
            // A candidate whose session init fails is rejected through the store.
            if (loadedModule.pendingActivationVersion > 0L) {
                store.rejectCandidate(loadedModule.pendingActivationVersion);
            }
            return false;
        }
        // A candidate is marked activated only after session init returned data.
        if (loadedModule.pendingActivationVersion > 0L) {
            store.markActivated(loadedModule.pendingActivationVersion);
        }
        // The module is published before the eid is set, so playback windows queued during startup
        // are replayed into it first.
        publishActiveModuleAndReplayWindows(module);
        applySignalProfileSync(AdnPlatformStateStore.get().frameworkProfile());

        AdnDeviceManager deviceManager = AdnDeviceManager.getInstance(context);
        String eid = deviceManager.getEid();
        // A stored eid is reused. Otherwise, when resolving is enabled, an eid resolved by the
        // server is saved through the device manager and passed to the module. If neither gives an
        // eid the start still succeeds, but enrich uploads are then skipped because the eid is
        // empty.
        if (!TextUtils.isEmpty(eid)) {
            this.eid = eid;
            module.callSecurityExecSync(CMD_SET_EID, eid.getBytes(StandardCharsets.UTF_8));
        } else if (config.resolveEnabled) {
            String resolved = doResolve(module, config);
            if (!TextUtils.isEmpty(resolved)) {
                this.eid = resolved;
                deviceManager.saveEid(resolved);
                module.callSecurityExecSync(CMD_SET_EID, resolved.getBytes(StandardCharsets.UTF_8));
            }
        }
        return true;
    }
    /**
     * Reserves one upload in a lane. It fails while an upload is in flight (deferring a behavior
     * request that has a correlation id) or when the lane's count has reached its cap; for
     * example, the 11th baseline reservation in a process with no refunds returns null. On success
     * it counts the reservation and sets the in-flight flag, which finishGetAdsEnrich clears.
     */
    private GetAdsEnrichLane tryReserveGetAdsEnrich(
            boolean behaviorTriggered,
            String correlationId,
            String adId) {
        synchronized (getAdsLimitLock) {
            if (getAdsEnrichInFlight) {
                if (behaviorTriggered && !TextUtils.isEmpty(correlationId)) {
                    deferredBehaviorCorrelationId = correlationId;
                    deferredBehaviorAdId = adId;
                }
                return null;
            }
            if (behaviorTriggered) {
                if (behaviorGetAdsEnrichUploadedCount >= MAX_BEHAVIOR_GET_ADS_ENRICH_PER_PROCESS) return null;
                behaviorGetAdsEnrichUploadedCount++;
                getAdsEnrichInFlight = true;
                return GetAdsEnrichLane.BEHAVIOR;
            } else {
                if (baselineGetAdsEnrichUploadedCount >= MAX_BASELINE_GET_ADS_ENRICH_PER_PROCESS) return null;
                baselineGetAdsEnrichUploadedCount++;
                getAdsEnrichInFlight = true;
                return GetAdsEnrichLane.BASELINE;
            }
        }
    }

    /**
     * Each call builds a new client with no automatic retry and no redirects, so a 3xx reply is
     * returned as-is and sendRequest treats it as unsuccessful. Timeouts are 12 s to connect and
     * 25 s each for read and write.
     */
    public static OkHttpClient newHttpClient() {
        return new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(25, TimeUnit.SECONDS)
                .writeTimeout(25, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Ignores empty input and calls made before any module is published. Otherwise the profile is
     * applied on the playback thread.
     */
    public void applySignalProfile(String profileBase64) {
        if (profileBase64 == null || profileBase64.trim().isEmpty()) {
            return;
        }
        if (activeModule == null) {
            return;
        }
        executePlaybackTask("signal-profile", () -> applySignalProfileSync(profileBase64));
    }

    /**
     * Compares by reference, not by content.
     */
    private void consumePendingExtraDataIfSame(byte[] sent) {
        synchronized (signalProfileLock) {
            if (pendingExtraData == sent) {
                pendingExtraData = null;
            }
        }
    }

    /**
     * Public hook after an ad request. It schedules a baseline enrich with no minimum delay.
     */
    public void enrichAfterGetAds(String correlationId) {
        scheduleGetAdsEnrich(correlationId, false);
    }

    /**
     * Public access to finishGetAdsEnrich for the baseline lane.
     */
    public void finishBaselineGetAdsEnrichForTest(boolean delivered) {
        finishGetAdsEnrich(GetAdsEnrichLane.BASELINE, delivered);
    }

    /**
     * Public access to finishGetAdsEnrich for the behavior lane.
     */
    public void finishBehaviorGetAdsEnrichForTest(boolean delivered) {
        finishGetAdsEnrich(GetAdsEnrichLane.BEHAVIOR, delivered);
    }

    /**
     * Returns the cached eid, or else reads and caches the device manager's value. An empty value
     * is read again on the next call.
     */
    public String getEid(Context context) {
        if (!TextUtils.isEmpty(eid)) {
            return eid;
        }
        if (context == null) {
            return "";
        }
        eid = AdnDeviceManager.getInstance(context.getApplicationContext()).getEid();
        return eid;
    }

    /**
     * Click markers need the sensor-window gate as well as their own flag.
     */
    public boolean isProviderClickMarkerEnabled() {
        if (!isProviderSensorWindowEnabled()) {
            return false;
        }
        IoniaIdentityConfig config = activeConfig;
        return config != null && config.providerClickMarkerEnabled;
    }

    /**
     * Provider features stay off until a start has succeeded, and while the session is remotely
     * disabled.
     */
    public boolean isProviderSensorWindowEnabled() {
        if (!started || remotelyDisabled) {
            return false;
        }
        IoniaIdentityConfig config = activeConfig;
        return config != null && config.enabled && config.providerSensorWindowEnabled;
    }

    /**
     * Touch observation additionally needs the sensor-window flag.
     */
    public boolean isProviderTouchObservationEnabled() {
        if (!started || remotelyDisabled) {
            return false;
        }
        IoniaIdentityConfig config = activeConfig;
        return config != null && config.enabled && config.providerSensorWindowEnabled
                && config.providerTouchEnabled;
    }

    /**
     * Removes a still-queued show, so the replay cannot start a window that has already closed,
     * and then stops the window in the module. A behavior enrich for this ad is scheduled, outside
     * the lock, only when a module exists.
     */
    public void onAdPlaybackClose(String adId, String correlationId) {
        if (TextUtils.isEmpty(correlationId) || TextUtils.isEmpty(adId)) {
            return;
        }
        synchronized (playbackWindowLock) {
            pendingPlaybackWindows.remove(adId);
            WasmModule module = activeModule();
            if (module == null) {
                return;
            }
            module.callSecurityExecSync(CMD_STOP_AD_PLAYBACK_WINDOW, playbackWindowPayload(adId));
        }
        enrichAfterBehaviorWindow(correlationId, adId);
    }

    /**
     * Runs the close on the playback thread, in call order with the other playback tasks.
     */
    public void onAdPlaybackCloseAsync(String adId, String correlationId) {
        executePlaybackTask("close", () -> onAdPlaybackClose(adId, correlationId));
    }

    /**
     * Without a published module the ad id is queued, and its window is started later in
     * publishActiveModuleAndReplayWindows. The correlation id is only checked here.
     */
    public void onAdPlaybackShow(String adId, String correlationId) {
        if (TextUtils.isEmpty(correlationId) || TextUtils.isEmpty(adId)) {
            return;
        }
        synchronized (playbackWindowLock) {
            WasmModule module = activeModule();
            if (module == null) {
                pendingPlaybackWindows.add(adId);
                return;
            }
            module.callSecurityExecSync(CMD_START_AD_PLAYBACK_WINDOW, playbackWindowPayload(adId));
        }
    }

    /**
     * Runs the show on the playback thread, so a later async close for the same ad runs after it.
     */
    public void onAdPlaybackShowAsync(String adId, String correlationId) {
        executePlaybackTask("show", () -> onAdPlaybackShow(adId, correlationId));
    }

    /**
     * Ends the wait behind a rendered surface: any pending trigger is rescheduled to run now.
     */
    public void onSelfRenderedSurfaceClosed() {
        synchronized (enrichTriggerLock) {
            if (!TextUtils.isEmpty(pendingEnrichCorrelationId)) {
                schedulePendingEnrichLocked(0L);
            }
        }
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] peekPendingExtraData() {
        return pendingExtraData;
    }

    /**
     * Silently ignored when an id is empty, the click-marker gate is off or no module exists.
     */
    public void recordAdClickMarker(String adId, String correlationId, int clickKind) {
        if (TextUtils.isEmpty(correlationId) || TextUtils.isEmpty(adId) || !isProviderClickMarkerEnabled()) {
            return;
        }
        WasmModule module = activeModule();
        if (module == null) {
            return;
        }
        module.callSecurityExecSync(
                CMD_RECORD_AD_CLICK_MARKER,
                clickMarkerPayload(adId, clickKind));
    }

    /**
     * The gate is checked before queuing and again when the task runs, so a change in between
     * still suppresses the marker.
     */
    public void recordAdClickMarkerAsync(String adId, String correlationId, int clickKind) {
        if (TextUtils.isEmpty(correlationId) || TextUtils.isEmpty(adId) || !isProviderClickMarkerEnabled()) {
            return;
        }
        executePlaybackTask(
                "click-marker",
                () -> recordAdClickMarker(adId, correlationId, clickKind));
    }

    /**
     * Passes a sampled event straight to the module. A refusal only sets the failure flag.
     */
    public void recordAdPlaybackMotionEvent(String adId, String correlationId, MotionEvent event) {
        if (TextUtils.isEmpty(correlationId) || TextUtils.isEmpty(adId) || event == null) {
            return;
        }
        if (!shouldSampleMotionAction(event.getActionMasked())) {
            return;
        }
        WasmModule module = activeModule();
        if (module == null) {
            return;
        }
        if (!module.recordSecurityMotionEvent(adId, event)) {
            playbackMotionBridgeFailureLogged.compareAndSet(false, true);
        }
    }

    public void recordAdPlaybackMotionEventAsync(String adId, String correlationId, MotionEvent event) {
        if (TextUtils.isEmpty(correlationId) || TextUtils.isEmpty(adId) || event == null) {
            return;
        }
        if (!shouldSampleMotionAction(event.getActionMasked())) {
            return;
        }
        // The event is copied because the caller's event may be recycled after dispatch. The copy
        // is recycled in the task's finally block, or at once if the executor rejects the task.
        MotionEvent copy = MotionEvent.obtain(event);
        try {
            playbackExecutor.execute(() -> {
                try {
                    recordAdPlaybackMotionEvent(adId, correlationId, copy);
                } catch (Throwable error) {
                } finally {
                    copy.recycle();
                }
            });
        } catch (RejectedExecutionException error) {
            copy.recycle();
        }
    }

    /**
     * Any error while reading surface state counts as no live surface, so enrich goes ahead
     * instead of waiting.
     */
    private static boolean hasLiveRenderedSurface() {
        try {
            return DirichletRuntime.getInstance().surfaceSessions().hasLiveRenderedSurface();
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * Errors inside the task and rejected submissions are both discarded; task is a label only.
     */
    private void executePlaybackTask(String task, Runnable runnable) {
        try {
            playbackExecutor.execute(() -> {
                try {
                    runnable.run();
                } catch (Throwable error) {
                }
            });
        } catch (RejectedExecutionException error) {
        }
    }

    /**
     * Publishing and replay happen under playbackWindowLock, so no show can slip between them.
     * Queued windows are started in insertion order, a failure skips only that id, and the queue
     * is cleared afterwards.
     */
    private void publishActiveModuleAndReplayWindows(WasmModule module) {
        synchronized (playbackWindowLock) {
            activeModule = module;
            for (String adId : pendingPlaybackWindows) {
                try {
                    module.callSecurityExecSync(
                            CMD_START_AD_PLAYBACK_WINDOW,
                            playbackWindowPayload(adId));
                } catch (Throwable error) {
                }
            }
            pendingPlaybackWindows.clear();
        }
    }

    /**
     * Entry point for new platform state. It builds a config and asks the updater to consider a
     * module update, then decides under the lock: while a start is running the config is queued,
     * and a started session with an eid gets the config applied in place. Any other enabled config
     * claims a new start. A disabled config disables the session. A start runs startInternal on
     * the IO executor and always ends in finishStartupAttempt, even when the task cannot be
     * submitted.
     */
    public void refreshFromPlatformState(Context context, long signalMask) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            return;
        }
        AdnPlatformStateStore stateStore = AdnPlatformStateStore.get();
        stateStore.init(appContext);
        IoniaIdentityConfig config = IoniaIdentityConfig.fromPlatformState(signalMask, stateStore.ioniaState());
        IoniaSecurityUpdater.get(appContext).maybeUpdate(
                IoniaSecurityUpdate.fromPlatformState(stateStore.ioniaState()));
        boolean applyAlreadyStarted = false;
        boolean coldStartEnrich = false;
        synchronized (lock) {
            if (starting) {
                pendingConfig = config;
                return;
            }
            // A started session without an eid takes the start path again, so startInternal can
            // try to resolve one.
            if (config.enabled && started && !TextUtils.isEmpty(getEid(appContext))) {
                applyAlreadyStarted = true;
                coldStartEnrich = config.enrichEnabled && !coldStartEnrichAttempted;
            } else if (config.enabled) {
                starting = true;
            }
        }

        if (!config.enabled) {
            applyDisabled();
            return;
        }
        remotelyDisabled = false;
        if (applyAlreadyStarted) {
            IoniaIdentityConfig effectiveConfig = enrichConfig(appContext, config);
            IoniaIdentityConfig previousConfig = activeConfig;
            // Keeps the previous mask in activeConfig so the refresh below sees a change and
            // pushes the new mask. refreshActiveSignalMask stores the new mask only after the
            // module returns data.
            activeConfig = previousConfig == null
                    ? effectiveConfig
                    : effectiveConfig.withSignalMask(previousConfig.signalMask);
            executePlaybackTask("signal-mask", () -> refreshActiveSignalMask(effectiveConfig.signalMask));
            if (coldStartEnrich) {
                scheduleColdStartEnrich(appContext);
            }
            return;
        }
        // startInternal receives a config with device ids merged in. Any throwable counts as a
        // failed start, so starting is always cleared.
        boolean submitted = AsyncExecutor.tryExecuteIO(() -> {
            boolean success = false;
            try {
                success = startInternal(appContext, enrichConfig(appContext, config));
            } catch (Throwable error) {
                success = false;
            }
            finishStartupAttempt(success);
        });
        if (!submitted) {
            finishStartupAttempt(false);
        }
    }

    /**
     * Adds the OAID, its status, the install id and the device id. Each lookup that throws is left
     * as "", and oaidStatus is "ok" only for a non-empty OAID.
     */
    private IoniaIdentityConfig enrichConfig(Context context, IoniaIdentityConfig config) {
        String oaid = "";
        String oaidStatus = "";
        try {
            oaid = OaidHelper.getInstance().getOaid();
            if (!TextUtils.isEmpty(oaid)) {
                oaidStatus = "ok";
            }
        } catch (Throwable error) {
        }
        String finstallId = "";
        try {
            finstallId = FinstallIdManager.getInstance(context).getFinstallId();
        } catch (Throwable error) {
        }
        String adnDid = "";
        try {
            adnDid = AdnDeviceManager.getInstance(context).getAdnDid();
        } catch (Throwable error) {
        }
        return config.withDeviceIds(oaid, oaidStatus, finstallId, adnDid);
    }

    /**
     * Skips when the active config already has this mask or no module is published. This reads the
     * field directly, so a module that reports itself unloaded still receives the call.
     */
    private void refreshActiveSignalMask(long signalMask) {
        IoniaIdentityConfig config = activeConfig;
        if (config != null && config.signalMask == signalMask) {
            return;
        }
        WasmModule module = activeModule;
        if (module == null) {
            return;
        }
        refreshActiveSignalMask(
                (command, payload) -> module.callSecurityExecSync(command, payload),
                signalMask);
    }

    public void refreshActiveSignalMaskForTest(ExecFn execFn, long signalMask) {
        refreshActiveSignalMask(execFn, signalMask);
    }

    /**
     * Sends the mask as 8 little-endian bytes. The active config is updated only when the module
     * returns a non-empty reply and a config exists, so a failed push is tried again by the next
     * refresh with the same mask.
     */
    private void refreshActiveSignalMask(ExecFn execFn, long signalMask) {
        IoniaIdentityConfig config = activeConfig;
        if (config != null && config.signalMask == signalMask) {
            return;
        }
        byte[] payloadResult;
        try {
            payloadResult = execFn.exec(CMD_SET_SIGNAL_MASK, signalMaskPayload(signalMask));
        } catch (Throwable error) {
            return;
        }
        if (payloadResult == null || payloadResult.length == 0 || config == null) {
            return;
        }
        activeConfig = config.withSignalMask(signalMask);
    }

    /**
     * Command function that lets the confirm, count and mask routines run against any
     * implementation, not only a loaded module.
     */
    public interface ExecFn {
        byte[] exec(int command, byte[] payload);
    }

    /**
     * Fire-and-forget. If the executor refuses the task, attemptColdStartEnrich never runs and the
     * flag stays false, so a later config can schedule the cold start again.
     */
    private void scheduleColdStartEnrich(Context context) {
        AsyncExecutor.tryExecuteIO(() -> {
            try {
                attemptColdStartEnrich(context);
            } catch (Throwable error) {
            }
        });
    }

    /**
     * These overloads default the ad id to "" and the delay to 0.
     */
    private void scheduleGetAdsEnrich(String correlationId, boolean behaviorTriggered) {
        scheduleGetAdsEnrich(correlationId, "", behaviorTriggered, 0L);
    }

    private void scheduleGetAdsEnrich(
            String correlationId,
            boolean behaviorTriggered,
            long initialDelayMs) {
        scheduleGetAdsEnrich(correlationId, "", behaviorTriggered, initialDelayMs);
    }

    /**
     * Merges requests into one pending trigger, and behavior requests get at least the 2 s
     * debounce. A behavior request replaces the pending ids and marks the batch as behavior
     * priority until it drains, while a baseline request never replaces a pending behavior one.
     * Each call restarts the timer: a baseline at t=0 followed by a behavior at t=500 ms drains
     * the behavior ids at about t=2500 ms.
     */
    private void scheduleGetAdsEnrich(
            String correlationId,
            String adId,
            boolean behaviorTriggered,
            long initialDelayMs) {
        if (TextUtils.isEmpty(correlationId)) {
            return;
        }
        long minimumDelayMs = behaviorTriggered ? BEHAVIOR_ENRICH_DEBOUNCE_MS : 0L;
        long delayMs = Math.max(minimumDelayMs, Math.max(0L, initialDelayMs));
        synchronized (enrichTriggerLock) {
            long nowElapsedMs = SystemClock.elapsedRealtime();
            // Waiting time is measured from the first request of a batch, not the latest.
            if (TextUtils.isEmpty(pendingEnrichCorrelationId)) {
                pendingEnrichSinceElapsedMs = nowElapsedMs;
                pendingEnrichOverdueLogged = false;
            }
            if (behaviorTriggered || !pendingEnrichBehaviorPriority) {
                pendingEnrichCorrelationId = correlationId;
                pendingEnrichAdId = behaviorTriggered && adId != null ? adId : "";
            }
            pendingEnrichBehaviorPriority = pendingEnrichBehaviorPriority || behaviorTriggered;
            schedulePendingEnrichLocked(delayMs);
        }
    }

    /**
     * Reserves with fixed values and reports only whether a lane was granted.
     */
    public boolean tryReserveBehaviorGetAdsEnrichForTest(String correlationId) {
        return tryReserveGetAdsEnrich(true, correlationId, correlationId) != null;
    }

    public boolean tryReserveBaselineGetAdsEnrichForTest() {
        return tryReserveGetAdsEnrich(false, "baseline", "") != null;
    }

    /**
     * Clears the lane counts, the in-flight flag and the deferred behavior request under their
     * lock.
     */
    public void resetGetAdsUploadCountForTest() {
        synchronized (getAdsLimitLock) {
            baselineGetAdsEnrichUploadedCount = 0;
            behaviorGetAdsEnrichUploadedCount = 0;
            getAdsEnrichInFlight = false;
            deferredBehaviorCorrelationId = null;
            deferredBehaviorAdId = null;
        }
    }

    /**
     * Clears the profile state under signalProfileLock, which also lifts the five-profile cap.
     */
    public void resetPendingExtraDataForTest() {
        synchronized (signalProfileLock) {
            pendingExtraData = null;
            lastAppliedProfileBase64 = null;
            signalProfileAppliedCount = 0;
        }
    }

    public void setPendingExtraDataForTest(byte[] extraData) {
        synchronized (signalProfileLock) {
            pendingExtraData = extraData;
        }
    }

    /**
     * Replaces the module under playbackWindowLock and drops queued windows without replaying
     * them.
     */
    public void setActiveModuleForTest(WasmModule module) {
        synchronized (playbackWindowLock) {
            activeModule = module;
            pendingPlaybackWindows.clear();
        }
    }

    public void setActiveConfigForTest(IoniaIdentityConfig config) {
        activeConfig = config;
    }

    public IoniaIdentityConfig activeConfigForTest() {
        return activeConfig;
    }

    /**
     * Reads the count as decimal text, with surrounding whitespace trimmed. An empty reply, a
     * parse error or any exception gives -1.
     */
    private static int pendingBehaviorWindowCount(ExecFn execFn) {
        try {
            byte[] payload = execFn.exec(CMD_PENDING_BEHAVIOR_COUNT, new byte[0]);
            if (payload == null || payload.length == 0) {
                return -1;
            }
            return Integer.parseInt(new String(payload, StandardCharsets.UTF_8).trim());
        } catch (Throwable error) {
            return -1;
        }
    }

    public static int pendingBehaviorWindowCountForTest(ExecFn execFn) {
        return pendingBehaviorWindowCount(execFn);
    }

    public static byte[] playbackWindowPayloadForTest(String adId) {
        return playbackWindowPayload(adId);
    }

    /**
     * A null or empty id becomes an empty payload; any other id becomes its UTF-8 bytes.
     */
    private static byte[] playbackWindowPayload(String adId) {
        return (adId == null || adId.isEmpty()) ? new byte[0] : adId.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] clickMarkerPayloadForTest(String adId, int clickKind) {
        return clickMarkerPayload(adId, clickKind);
    }

    /**
     * Encodes the ad id and then the click kind with Codec.Writer, in that order.
     */
    private static byte[] clickMarkerPayload(String adId, int clickKind) {
        return new Codec.Writer()
                .writeStr(adId)
                .writeU32(clickKind)
                .finish();
    }

    /**
     * For example, a mask of 5 becomes the bytes 05 00 00 00 00 00 00 00.
     */
    private static byte[] signalMaskPayload(long signalMask) {
        return ByteBuffer.allocate(8)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putLong(signalMask)
                .array();
    }

    public static byte[] signalMaskPayloadForTest(long signalMask) {
        return signalMaskPayload(signalMask);
    }

    /**
     * Attempt limits for doResolve and doEnrichWithReason.
     */
    private static final int MAX_RESOLVE_RETRY = 3;
    private static final int MAX_ENRICH_RETRY = 2;
}
