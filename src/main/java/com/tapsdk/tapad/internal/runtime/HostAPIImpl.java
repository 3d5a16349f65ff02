package com.tapsdk.tapad.internal.runtime;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.tapsdk.tapad.internal.observability.AdnTelemetryHost;
import com.tapsdk.tapad.internal.platform.AndroidEnvironmentHost;
import com.tapsdk.tapad.internal.runtime.download.AndroidDownloadHost;
import com.tapsdk.tapad.internal.runtime.download.AndroidDownloadRequest;
import com.tapsdk.tapad.internal.runtime.download.DownloadUtils;
import com.tapsdk.tapad.internal.runtime.file.WasmPrivateFileApi;
import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol;
import com.tapsdk.tapad.internal.runtime.image.MechanicalImageLoader;
import com.tapsdk.tapad.internal.runtime.install.AndroidInstallHost;
import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.DefaultViewRenderer;
import com.tapsdk.tapad.internal.runtime.plugin.stub.WasmAdSurfaceHost;
import com.tapsdk.tapad.internal.runtime.shake.ShakeManager;
import com.tapsdk.tapad.internal.runtime.storage.WasmSharedPreferenceApi;
import com.tapsdk.tapad.internal.shortcut.ShortcutPinCallback;
import com.tapsdk.tapad.internal.shortcut.ShortcutPinHandle;
import com.tapsdk.tapad.internal.shortcut.ShortcutPinIcon;
import com.tapsdk.tapad.internal.shortcut.ShortcutPinManager;
import com.tapsdk.tapad.internal.shortcut.ShortcutPinOptions;
import com.tapsdk.tapad.internal.shortcut.ShortcutPinRequest;
import com.tapsdk.tapad.internal.shortcut.ShortcutPinResult;
import com.tapsdk.tapad.internal.shortcut.ShortcutPinSource;
import com.tapsdk.tapad.internal.shortcut.ShortcutPinStatus;
import com.tapsdk.tapad.internal.utils.AdnDeviceManager;
import com.tapsdk.tapad.internal.utils.WXUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 运行时 host API 的 Android 实现：surface、view、video、haptic、shake、navigate、http、env、
 * download、install、storage 以及桌面快捷方式。
 */
public class HostAPIImpl {

    private static final String TAG = "HostAPI";

    private static final int HAPTIC_FEEDBACK = 0;
    private static final int HAPTIC_VIBRATE = 1;
    private static final int HAPTIC_VIBRATE_CANCEL = 2;
    private static final int NAV_OPEN_URL = 0;
    private static final int NAV_OPEN_APP_STORE = 1;
    private static final int NAV_OPEN_DEEP_LINK = 2;
    private static final int NAV_OPEN_APP = 4;
    private static final int NAV_IS_INSTALLED = 5;
    private static final int NAV_OPEN_AD_INTERACTION = 6;
    private static final int NAV_SHOW_TOAST = 7;
    private static final int NAV_GET_FEATURE_FLAG_I32 = 8;
    private static final int NAV_OPEN_MINI_PROGRAM = 9;
    private static final int NAV_PIN_SHORTCUT = 10;
    private static final int SHAKE_CONFIG = 0;
    private static final int SHAKE_START = 1;
    private static final int SHAKE_STOP = 2;
    private static final int SHAKE_RESET = 3;
    private static final int SHAKE_IS_ACTIVE = 4;
    static final int DOWNLOAD_POLICY_REJECTED = -2;
    private static final int MAX_ADVANCED_DOWNLOAD_CONFIG_CHARS = 512 * 1024;
    private static final long APK_RELATIVE_EXPIRY_CUTOFF_SECONDS = 946_656_000L;
    private static final int VIDEO_RETRY_PROGRESS_SENTINEL = -1;
    private static final long VIEW_QUERY_CACHE_TTL_MS = 16L;
    private static final String SHORTCUT_ERROR_PIN_NOT_COMPLETED = "Shortcut pinning was not completed.";
    private static final String SHORTCUT_ERROR_CANNOT_CREATE = "Shortcut cannot be created.";
    private static final long SHORTCUT_FOCUS_FALLBACK_DELAY_MS = 1500L;
    private static final int SHORTCUT_PIN_ATTEMPT = 1;
    private static final String CALLBACK_ADN_DEVICE_UPDATED = "onAdnDidUpdated";
    private static final String DOWNLOAD_EXECUTION_PLAN_FIELD = "downloadExecutionPlan";
    private static final int DOWNLOAD_EXECUTION_PLAN_VERSION = 1;
    private static final int NEGOTIATED_DOWNLOAD_CONNECT_TIMEOUT_MS = 30_000;
    private static final int NEGOTIATED_DOWNLOAD_READ_TIMEOUT_MS = 60_000;

    private final Context mContext;

    private final SurfaceSessionRegistry mSurfaceSessions;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final SparseArray<AdSurfaceBinding> mAdSurfaceBindings = new SparseArray<>();
    private final Object mVideoOwnerLock = new Object();
    private final SparseArray<VideoOwner> mVideoOwnersByHandle = new SparseArray<>();
    private final Object mShortcutIconTargetLock = new Object();
    private final List<MechanicalImageLoader.Request> mShortcutIconTargets = new ArrayList<>();
    private final Object mShortcutPinSessionLock = new Object();
    private final List<ShortcutPinSession> mShortcutPinSessions = new ArrayList<>();

    private final VideoPlayer mVideoPlayer;
    private final HttpClient mHttpClient;
    private final AndroidDownloadHost mDownloadHost;
    private final DownloadInteractionReporter mDownloadInteractionReporter;
    private final AndroidInstallHost mInstallHost;
    private final CallbackRegistry mCallbackRegistry;
    private final AndroidEnvironmentHost mEnvironmentHost;
    private final AssetTransferExecutor mAssetTransferExecutor;

    private int mNextOverlayId = 1;
    private volatile Set<String> mPreviewHttpAllowedHosts = Collections.emptySet();
    private int mLastTouchXDp10 = -1;
    private int mLastTouchYDp10 = -1;

    private int mViewQueryCacheSurfaceId = -1;
    private int mViewQueryCacheHandle = -1;
    private ViewRenderer mViewQueryCacheRenderer;
    private long mViewQueryCacheTimeMs;
    private final float[] mViewQueryCachePayload =
            new float[DirichletProtocol.ViewQueryProp.COUNT];
    private Runnable mHapticCancelRunnable;
    private Vibrator mHapticVibrator;
    private ShakeManager mShakeManager;

    public static final class RendererSnapshot {
        final int surfaceId;
        final ViewRenderer renderer;
        final int instanceId;

        public RendererSnapshot(int surfaceId, ViewRenderer renderer, int instanceId) {
            this.surfaceId = surfaceId;
            this.renderer = renderer;
            this.instanceId = instanceId;
        }

    }

    public static final class AdSurfaceBinding {
        final WasmModule module;
        final Object adImpl;
        final AdCallbackListener callbackListener;
        final boolean callerActivityRequired;
        final WeakReference<Activity> callerActivity;

        public AdSurfaceBinding(
                WasmModule module,
                Object adImpl,
                AdCallbackListener callbackListener,
                Activity callerActivity
        ) {
            this.module = module;
            this.adImpl = adImpl;
            this.callbackListener = callbackListener;
            this.callerActivityRequired = callerActivity != null;
            this.callerActivity = new WeakReference<>(callerActivity);
        }

    }

    public static final class VideoOwner {
        final int surfaceId;
        final ViewRenderer renderer;

        public VideoOwner(int surfaceId, ViewRenderer renderer) {
            this.surfaceId = surfaceId;
            this.renderer = renderer;
        }

    }

    public static final class InteractionOwner {
        final int sessionId;
        final int instanceId;
        final int surfaceId;

        public InteractionOwner(int sessionId, int instanceId, int surfaceId) {
            this.sessionId = sessionId;
            this.instanceId = instanceId;
            this.surfaceId = surfaceId;
        }

    }

    public static final class ShortcutPinSession {
        final JSONObject payload;
        final InteractionOwner owner;
        final String shortcutId;
        final long startedAtMs;
        ShortcutPinHandle handle;
        Runnable focusFallbackRunnable;
        boolean dispatched;

        public ShortcutPinSession(JSONObject payload, InteractionOwner owner, String shortcutId, long startedAtMs) {
            this.payload = payload;
            this.owner = owner;
            this.shortcutId = shortcutId;
            this.startedAtMs = startedAtMs;
        }

    }

    public static final class AdvancedDownloadUrls {
        final List<String> urls = new ArrayList<>();
        final List<Long> deadlines = new ArrayList<>();
        final boolean rawList;
        final boolean rawExpiryProvided;

        public AdvancedDownloadUrls(boolean rawList, boolean rawExpiryProvided) {
            this.rawList = rawList;
            this.rawExpiryProvided = rawExpiryProvided;
        }

    }

    public static final class UnsupportedDownloadPlanException extends Exception {
        public UnsupportedDownloadPlanException(String message) {
            super(message);
        }

    }

    public interface DownloadInteractionReporter {
        void report(JSONObject payload, int result);
    }

    public HostAPIImpl(Context context, SurfaceSessionRegistry surfaceSessionRegistry) {
        this(context, surfaceSessionRegistry, null);
    }

    public HostAPIImpl(
            Context context,
            SurfaceSessionRegistry surfaceSessionRegistry,
            DownloadInteractionReporter downloadInteractionReporter
    ) {
        mContext = context;
        mSurfaceSessions = surfaceSessionRegistry;
        mVideoPlayer = new VideoPlayer(context);
        mHttpClient = HttpClient.getInstance();
        mCallbackRegistry = CallbackRegistry.getInstance();
        mDownloadHost = AndroidDownloadHost.get(context);
        mDownloadInteractionReporter = downloadInteractionReporter;
        mInstallHost = new AndroidInstallHost(context, mMainHandler);
        mEnvironmentHost = new AndroidEnvironmentHost(context);
        mAssetTransferExecutor = new AssetTransferExecutor(
                context,
                delta -> DirichletRuntime.getInstance().submitAssetFact(delta)
        );
        initVideoPlayer();
        initHttpClient();
    }

    public boolean configurePreviewHttpAllowedHosts(List<String> hosts) {
        return false;
    }

    public void registerAdSurface(int instanceId, WasmModule module, Object adImpl,
                                  AdCallbackListener callbackListener) {
        registerAdSurface(instanceId, module, adImpl, callbackListener, null);
    }

    public void registerAdSurface(int instanceId, WasmModule module, Object adImpl,
                                  AdCallbackListener callbackListener, Activity callerActivity) {
        if (instanceId < 0 || module == null) return;
        synchronized (mAdSurfaceBindings) {
            mAdSurfaceBindings.put(instanceId, new AdSurfaceBinding(module, adImpl, callbackListener, callerActivity));
        }
    }

    public void unregisterAdSurface(int instanceId) {
        synchronized (mAdSurfaceBindings) {
            mAdSurfaceBindings.remove(instanceId);
        }
    }

    public int capability(int op, String arg) {
        switch (op) {
            case DirichletProtocol.CapabilityQuery.FEATURE_BITSET_LO:
                return hostFeatureBitset();
            case DirichletProtocol.CapabilityQuery.FEATURE_BITSET_HI:
                return 0;
            case DirichletProtocol.CapabilityQuery.HAPTIC_FEEDBACK:
                return 1;
            case DirichletProtocol.CapabilityQuery.VIBRATE_PERMISSION:
                return hasPermission(Manifest.permission.VIBRATE) ? 1 : 0;
            case DirichletProtocol.CapabilityQuery.NOTIFICATION_PERMISSION:
                return Build.VERSION.SDK_INT >= 33
                        && !hasPermission(Manifest.permission.POST_NOTIFICATIONS) ? 0 : 1;
            case DirichletProtocol.CapabilityQuery.WEBVIEW:
                return 1;
            case DirichletProtocol.CapabilityQuery.LOTTIE:
                return 1;
            case DirichletProtocol.CapabilityQuery.SHAKE:
                return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER) ? 1 : 0;
            case DirichletProtocol.CapabilityQuery.MINI_PROGRAM:
                return 1;
            case DirichletProtocol.CapabilityQuery.INSTALL_PERMISSION:
                return mInstallHost.canRequestPackageInstalls() ? 1 : 0;
            case DirichletProtocol.CapabilityQuery.PLATFORM:
                return DirichletProtocol.CapabilityPlatform.ANDROID;
            case DirichletProtocol.CapabilityQuery.API_LEVEL:
                return Build.VERSION.SDK_INT;
            case DirichletProtocol.CapabilityQuery.ENV_QUERY:
                return 1;
            default:
                return -1;
        }
    }

    public int navigate(int action, String payload, String owner) {
        int accepted;
        switch (action) {
            case NAV_OPEN_URL:
                accepted = openUrl(payload) ? 1 : 0;
                break;
            case NAV_OPEN_APP_STORE:
                accepted = openAppStore(payload) ? 1 : 0;
                break;
            case NAV_OPEN_DEEP_LINK:
                accepted = openDeepLink(payload, owner) ? 1 : 0;
                break;
            case NAV_OPEN_APP:
                accepted = openApp(payload) ? 1 : 0;
                break;
            case NAV_IS_INSTALLED:
                return isPackageInstalled(payload) ? 1 : 0;
            case NAV_SHOW_TOAST:
                return showToast(payload) ? 1 : 0;
            case NAV_GET_FEATURE_FLAG_I32:
                try {
                    return Integer.parseInt(owner);
                } catch (Throwable t) {
                    return 0;
                }
            case NAV_OPEN_MINI_PROGRAM:
                accepted = openMiniProgram(payload) ? 1 : 0;
                break;
            case NAV_PIN_SHORTCUT:
                return pinShortcut(payload, owner);
            default:
                accepted = -1;
                break;
        }
        dispatchInteractionOpenResult(owner, accepted);
        return accepted;
    }

    public int env(int op, String payload, byte[] outputBuffer, int outputBufferCap) {
        try {
            JSONObject request = new JSONObject(payload == null ? "{}" : payload);
            switch (op) {
                case DirichletProtocol.EnvCmd.PREFETCH:
                    return prefetchHostEnv(request) ? 1 : -1;
                case DirichletProtocol.EnvCmd.GET:
                    return copyEnvResult(buildHostEnvSnapshot(request), outputBuffer);
                default:
                    return -1;
            }
        } catch (Throwable t) {
            return -1;
        }
    }

    public void track(int op, String name, String payload) {
        if (name == null || name.isEmpty()) return;
        switch (op) {
            case 0:
                try {
                    AdnTelemetryHost.report(name, parseTrackPayload(payload));
                } catch (Throwable t) {
                    // 忽略
                }
                break;
            default:
                break;
        }
    }

    public float[] measureText(int surfaceId, String text, float maxW, float sizeSp, boolean bold) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        return snapshot != null
                ? snapshot.renderer.measureText(text, maxW, sizeSp, bold)
                : new float[]{0f, 0f};
    }

    public int surfaceCreate(int instanceId, String assignmentJson) {
        if (instanceId < 0) return -2;
        AdSurfaceBinding binding;
        synchronized (mAdSurfaceBindings) {
            binding = mAdSurfaceBindings.get(instanceId);
        }
        if (binding == null || binding.module == null) return -3;
        try {
            return WasmAdSurfaceHost.create(
                    mContext,
                    instanceId,
                    binding.module,
                    binding.adImpl,
                    binding.callbackListener,
                    assignmentJson
            );
        } catch (Throwable t) {
            return -4;
        }
    }

    private void retainFallbackDisplaySpecAsync(SurfaceSession session) {
        DirichletRuntime.getInstance().runOnRuntimeQueue(() -> {
            if (session.isAlive()) {
                session.refreshFallbackDisplaySpecFromCore();
            }
        });
    }

    public int surfaceAttach(int surfaceId, int parentHandle, String assignmentJson) {
        if (surfaceId < 0) return -2;
        Integer attachResult = runOnMainSync(() -> {
            try {
                SurfaceSession session = mSurfaceSessions.getLive(surfaceId);
                if (session == null) return -3;
                AdSurfaceBinding binding;
                synchronized (mAdSurfaceBindings) {
                    binding = mAdSurfaceBindings.get(session.instanceId());
                }
                if (binding == null) {
                    return -3;
                }
                Context attachContext = mContext;
                if (binding.callerActivityRequired) {
                    Activity attachActivity = binding.callerActivity.get();
                    if (!WasmAdSurfaceHost.isActivityUsable(attachActivity)) {
                        return -3;
                    }
                    attachContext = attachActivity;
                }
                return WasmAdSurfaceHost.attach(attachContext, surfaceId, parentHandle, assignmentJson)
                        ? 0 : -3;
            } catch (Throwable t) {
                return -4;
            }
        });
        int result = attachResult != null ? attachResult : -4;
        if (result == 0) {
            SurfaceSession session = mSurfaceSessions.getLive(surfaceId);
            if (session != null) retainFallbackDisplaySpecAsync(session);
        }
        return result;
    }

    public int surfaceUpdate(int surfaceId, String assignmentJson) {
        if (mSurfaceSessions.isLive(surfaceId)) {
            return 0;
        }
        return -2;
    }

    public int surfaceDestroy(int surfaceId) {
        if (surfaceId < 0) return -2;
        SurfaceSession session = mSurfaceSessions.get(surfaceId);
        ViewRenderer renderer = session != null ? session.renderer() : null;
        if (mSurfaceSessions.destroySurface(surfaceId, true) == null) {
            return -3;
        }
        releaseOverlaysForSurface(surfaceId, renderer);
        releaseVideosForSurface(surfaceId, renderer);
        return 0;
    }

    public void destroySurfacesForInstance(int instanceId) {
        for (SurfaceSession session : mSurfaceSessions.sessionsForInstance(instanceId)) {
            if (session == null) continue;
            releaseOverlaysForSurface(session.surfaceId(), session.renderer());
            releaseVideosForSurface(session.surfaceId(), session.renderer());
        }
        mSurfaceSessions.destroySurfacesForInstance(instanceId);
    }

    public void callbackNative(
            int instanceId,
            int target,
            String meta,
            String json
    ) {
        if (CALLBACK_ADN_DEVICE_UPDATED.equals(meta)) {
            persistAdnDid(json);
            return;
        }
        if (target >= 0) {
            DirichletRuntime.getInstance().dispatchSurfaceCallback(target, meta, json);
            return;
        }
        if ("onCoreAdnTelemetryEvents".equals(meta)) {
            DirichletRuntime.getInstance().runOnRuntimeQueue(
                    () -> CoreAdnTelemetryBridge.reportEvents(json)
            );
            return;
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (instanceId == -1) {
            DirichletRuntime.NativeCallback callback = runtime.getControlCallback(meta);
            if (callback != null) {
                runtime.runOnRuntimeQueue(() -> {
                    if (runtime.getControlCallback(meta) != callback) return;
                    callback.onCallback(meta, json);
                });
                return;
            }
        }
        if (instanceId >= -1) {
            DirichletRuntime.NativeCallback callback = runtime.getCallbackForInstance(instanceId);
            if (callback != null) {
                runtime.runOnRuntimeQueue(() -> {
                    if (runtime.getCallbackForInstance(instanceId) != callback) return;
                    if (isRuntimeAffineInstanceCallback(meta)) {
                        callback.onCallback(meta, json);
                        return;
                    }
                    mMainHandler.post(() -> {
                        if (runtime.getCallbackForInstance(instanceId) != callback) return;
                        callback.onCallback(meta, json);
                    });
                });
            }
        }
    }

    private static boolean isRuntimeAffineInstanceCallback(String meta) {
        // 该回调直接在运行时队列上执行，不再转投主线程。
        return "onAdnPlatformEffects".equals(meta);
    }

    private void persistAdnDid(String json) {
        try {
            String did = new JSONObject(json == null ? "{}" : json).optString("adn_did", "");
            if (!TextUtils.isEmpty(did)) {
                AdnDeviceManager.getInstance(mContext).saveAdnDid(did);
            }
        } catch (Throwable t) {
            // 忽略
        }
    }

    public float viewQuery(int surfaceId, int viewHandle, int propIdx) {
        if (propIdx < 0 || propIdx >= DirichletProtocol.ViewQueryProp.COUNT) return 0f;
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) return 0f;
        long nowMs = SystemClock.uptimeMillis();
        if (mViewQueryCacheSurfaceId == surfaceId
                && mViewQueryCacheHandle == viewHandle
                && mViewQueryCacheRenderer == snapshot.renderer
                && nowMs - mViewQueryCacheTimeMs < VIEW_QUERY_CACHE_TTL_MS) {
            return mViewQueryCachePayload[propIdx];
        }
        float[] props = new float[DirichletProtocol.ViewQueryProp.COUNT];
        Boolean queryResult = runOnMainSync(() -> {
            if (!isRendererAlive(snapshot)) {
                return Boolean.FALSE;
            }
            snapshot.renderer.queryViewAll(viewHandle, props);
            return Boolean.TRUE;
        });
        if (queryResult == null || !queryResult) {
            return 0f;
        }
        mViewQueryCacheSurfaceId = surfaceId;
        mViewQueryCacheHandle = viewHandle;
        mViewQueryCacheRenderer = snapshot.renderer;
        mViewQueryCacheTimeMs = nowMs;
        System.arraycopy(props, 0, mViewQueryCachePayload, 0,
                DirichletProtocol.ViewQueryProp.COUNT);
        return props[propIdx];
    }

    private void clearViewQueryCache() {
        mViewQueryCacheSurfaceId = -1;
        mViewQueryCacheHandle = -1;
        mViewQueryCacheRenderer = null;
        mViewQueryCacheTimeMs = 0L;
    }

    private void clearViewQueryCacheForSurface(int surfaceId, ViewRenderer renderer) {
        if (mViewQueryCacheSurfaceId != surfaceId) {
            return;
        }
        if (renderer != null && mViewQueryCacheRenderer != renderer) {
            return;
        }
        clearViewQueryCache();
    }

    public int viewCreate(int surfaceId, int viewType, String viewId) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) return -1;
        int viewHandle = snapshot.renderer.allocateHandle();
        postToRenderer(snapshot, renderer -> renderer.createViewForHandle(viewHandle, viewType, viewId));
        return viewHandle;
    }

    public void viewSetStyle(int surfaceId, int viewHandle, String prop, String val) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) return;
        postToRenderer(snapshot, renderer -> renderer.setStyle(viewHandle, prop, val));
    }

    public void viewSetText(int surfaceId, int viewHandle, String text) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) return;
        postToRenderer(snapshot, renderer -> renderer.setText(viewHandle, text));
    }

    public void viewSetImage(int surfaceId, int viewHandle, String url) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) return;
        postToRenderer(snapshot, renderer -> renderer.setImage(viewHandle, url));
    }

    public void viewSetLayout(int surfaceId, int viewHandle, float x, float y, float width,
                              float height) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) return;
        postToRenderer(snapshot, renderer -> renderer.setLayout(viewHandle, x, y, width, height));
    }

    public void viewShow(int surfaceId, int viewHandle) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) return;
        postToRenderer(snapshot, renderer -> renderer.showView(viewHandle));
    }

    public void viewHide(int surfaceId, int viewHandle) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) return;
        postToRenderer(snapshot, renderer -> renderer.hideView(viewHandle));
    }

    public void viewDestroy(int surfaceId, int viewHandle) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) return;
        postAcceptedTeardownToRenderer(snapshot, renderer -> renderer.destroyView(viewHandle));
    }

    public void viewAddChild(int surfaceId, int container, int child) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) return;
        postToRenderer(snapshot, renderer -> renderer.addChild(container, child));
    }

    public void viewOnClick(int surfaceId, int viewHandle, int dispatchId) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) return;
        postToRenderer(snapshot, renderer -> {
            if (dispatchId < 0) {
                renderer.setOnClick(viewHandle, null);
                return;
            }
            View v = renderer.getView(viewHandle);
            if (v == null) return;
            float density = v.getResources().getDisplayMetrics().density;
            v.setOnTouchListener((touchedView, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mLastTouchXDp10 = (int) (event.getX() / density * 10f);
                    mLastTouchYDp10 = (int) (event.getY() / density * 10f);
                }
                return false;
            });
            renderer.setOnClick(viewHandle, () -> {
                int x = mLastTouchXDp10;
                int y = mLastTouchYDp10;
                mLastTouchXDp10 = -1;
                mLastTouchYDp10 = -1;
                DirichletRuntime.getInstance().triggerCallbackWithCoords(dispatchId, x, y);
            });
        });
    }

    public void viewOnTouch(int surfaceId, int viewHandle, int dispatchId, int touchMode) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) return;
        postToRenderer(snapshot, renderer -> {
            if (dispatchId < 0) {
                renderer.setOnTouch(viewHandle, null, touchMode);
                return;
            }
            View v = renderer.getView(viewHandle);
            if (v == null) return;
            float density = v.getResources().getDisplayMetrics().density;
            renderer.setOnTouch(viewHandle, (action, x, y, rawX, rawY,
                    pointerId, pointerIndex, pointerCount, eventTime) -> {
                mLastTouchXDp10 = (int) (x / density * 10f);
                mLastTouchYDp10 = (int) (y / density * 10f);
                DirichletRuntime.getInstance().triggerTouch(dispatchId, action,
                        (int) (x / density * 10f), (int) (y / density * 10f),
                        (int) (rawX / density * 10f), (int) (rawY / density * 10f),
                        pointerId, pointerIndex, pointerCount, eventTime);
            }, touchMode);
        });
    }

    public int videoCreate(int surfaceId, String url, int viewType) {
        if (mVideoPlayer == null) return -1;
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) return -1;
        int handle = mVideoPlayer.allocateHandle();
        boolean useTextureView = viewType == DirichletProtocol.VideoViewType.TEXTURE;
        setVideoOwner(handle, snapshot);
        mMainHandler.post(() -> {
            if (!isRendererAlive(snapshot)) {
                removeVideoOwnerIfMatches(handle, snapshot);
                mCallbackRegistry.unregisterAll(handle);
                return;
            }
            mVideoPlayer.createForHandle(handle, url, useTextureView);
        });
        return handle;
    }

    public void videoAttachToView(int surfaceId, int videoHandle, int viewHandle) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) return;
        mMainHandler.post(() -> attachVideo(videoHandle, viewHandle, snapshot));
    }

    public void videoControl(int surfaceId, int videoHandle, int op, float param) {
        VideoOwner owner = videoOwnerForSurface(surfaceId, videoHandle);
        if (owner == null) return;
        mMainHandler.post(() -> {
            if (!isVideoOwnerAlive(owner, videoHandle)) {
                return;
            }
            switch (op) {
                case DirichletProtocol.VideoCmd.PLAY:
                    mVideoPlayer.play(videoHandle);
                    break;
                case DirichletProtocol.VideoCmd.PAUSE:
                    mVideoPlayer.pause(videoHandle);
                    break;
                case DirichletProtocol.VideoCmd.STOP:
                    mVideoPlayer.stop(videoHandle);
                    break;
                case DirichletProtocol.VideoCmd.SEEK:
                    mVideoPlayer.seek(videoHandle, param);
                    break;
                case DirichletProtocol.VideoCmd.SET_VOLUME:
                    mVideoPlayer.setVolume(videoHandle, param);
                    break;
                case DirichletProtocol.VideoCmd.SET_MUTED:
                    mVideoPlayer.setVolume(videoHandle, param > 0.5f ? 0.0f : 1.0f);
                    break;
                case DirichletProtocol.VideoCmd.SET_LOOP:
                    mVideoPlayer.setLooping(videoHandle, param > 0.5f);
                    break;
                default:
                    break;
            }
        });
    }

    public float videoQuery(int surfaceId, int videoHandle, int what) {
        VideoOwner owner = videoOwnerForSurface(surfaceId, videoHandle);
        if (owner == null) return 0f;
        Float result = runOnMainSync(() -> {
            if (!isVideoOwnerAlive(owner, videoHandle)) {
                return 0f;
            }
            switch (what) {
                case DirichletProtocol.VideoQueryProp.DURATION:
                    return mVideoPlayer.getDuration(videoHandle);
                case DirichletProtocol.VideoQueryProp.POSITION:
                    return mVideoPlayer.getPosition(videoHandle);
                case DirichletProtocol.VideoQueryProp.WIDTH:
                    return mVideoPlayer.getVideoWidth(videoHandle);
                case DirichletProtocol.VideoQueryProp.HEIGHT:
                    return mVideoPlayer.getVideoHeight(videoHandle);
                default:
                    return 0f;
            }
        });
        return result != null ? result : 0f;
    }

    public void videoDestroy(int surfaceId, int videoHandle) {
        VideoOwner owner = removeVideoOwnerForSurface(surfaceId, videoHandle);
        mMainHandler.post(() -> {
            if (owner != null) {
                destroyVideoHandleAndDetachView(videoHandle, owner.renderer);
            }
        });
    }

    public void videoOnEvent(int surfaceId, int videoHandle, int evt, int dispatchId) {
        if (videoOwnerForSurface(surfaceId, videoHandle) == null) return;
        CallbackRegistry.CallbackType type;
        switch (evt) {
            case DirichletProtocol.VideoEvent.COMPLETE:
                type = CallbackRegistry.CallbackType.VIDEO_COMPLETE;
                break;
            case DirichletProtocol.VideoEvent.ERROR:
                type = CallbackRegistry.CallbackType.VIDEO_ERROR;
                break;
            case DirichletProtocol.VideoEvent.READY:
                type = CallbackRegistry.CallbackType.VIDEO_READY;
                break;
            case DirichletProtocol.VideoEvent.PROGRESS:
                type = CallbackRegistry.CallbackType.VIDEO_PROGRESS;
                break;
            case DirichletProtocol.VideoEvent.FIRST_FRAME:
                type = CallbackRegistry.CallbackType.VIDEO_FIRST_FRAME;
                break;
            case DirichletProtocol.VideoEvent.SIZE_CHANGED:
                type = CallbackRegistry.CallbackType.VIDEO_SIZE_CHANGED;
                break;
            default:
                return;
        }
        mCallbackRegistry.register(videoHandle, type, dispatchId);
        if (type == CallbackRegistry.CallbackType.VIDEO_SIZE_CHANGED) {
            int width = (int) mVideoPlayer.getVideoWidth(videoHandle);
            int height = (int) mVideoPlayer.getVideoHeight(videoHandle);
            if (width > 0 && height > 0) {
                DirichletRuntime.getInstance().triggerCallbackWithCoords(dispatchId, width, height);
            }
        }
    }

    private void attachVideo(int videoHandle, int viewHandle, RendererSnapshot snapshot) {
        if (!isRendererAlive(snapshot)) return;
        ViewRenderer renderer = snapshot.renderer;
        if (!isVideoOwnedBySnapshot(videoHandle, snapshot)) return;
        View container = renderer.getView(viewHandle);
        View videoView = mVideoPlayer.acquireViewForMount(videoHandle);
        if (!(container instanceof ViewGroup) || videoView == null) {
            destroyVideoForRenderer(videoHandle, renderer);
            return;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        );
        boolean clickable = container.isClickable();
        View.OnTouchListener touchListener = null;
        View.OnClickListener clickListener = null;
        if (clickable) {
            float density = container.getResources().getDisplayMetrics().density;
            touchListener = (touchedView, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mLastTouchXDp10 = (int) ((event.getX() + touchedView.getLeft()) / density * 10f);
                    mLastTouchYDp10 = (int) ((event.getY() + touchedView.getTop()) / density * 10f);
                }
                return false;
            };
            clickListener = v -> container.performClick();
        }
        if (!renderer.attachVideoView(viewHandle, videoHandle, videoView, params, touchListener,
                clickListener, clickable, () -> destroyVideoForRenderer(videoHandle, renderer))) {
            destroyVideoForRenderer(videoHandle, renderer);
        }
    }

    public interface RendererOperation {
        void run(ViewRenderer renderer);
    }

    private void postAcceptedTeardownToRenderer(RendererSnapshot snapshot,
                                                RendererOperation operation) {
        mMainHandler.post(() -> operation.run(snapshot.renderer));
    }

    public void popup(int surfaceId, int op, int popupId, int x, int y, int w, int h) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) return;
        postToRenderer(snapshot, renderer -> {
            if (op == DirichletProtocol.PopupCmd.SHOW) {
                renderer.popupShow(popupId, x, y, w, h);
            } else if (op == DirichletProtocol.PopupCmd.DISMISS) {
                renderer.popupDismiss(popupId);
            }
        });
    }

    public int overlay(int surfaceId, int op, int overlayId, int anchorHandle, int contentHandle,
                       String itemJson, int dismissCallbackId) {
        RendererSnapshot snapshot = rendererSnapshot(surfaceId);
        if (snapshot == null) {
            return -2;
        }
        switch (op) {
            case DirichletProtocol.OverlayCmd.CREATE: {
                final int id = allocateOverlayId();
                postToRenderer(snapshot,
                        renderer -> renderer.overlayCreate(id, itemJson, dismissCallbackId));
                return id;
            }
            case DirichletProtocol.OverlayCmd.UPDATE:
                postToRenderer(snapshot, renderer -> renderer.overlayUpdate(overlayId, itemJson));
                return 0;
            case DirichletProtocol.OverlayCmd.SHOW:
                postToRenderer(snapshot,
                        renderer -> renderer.overlayShow(overlayId, anchorHandle, contentHandle));
                return 0;
            case DirichletProtocol.OverlayCmd.DISMISS: {
                int reason = parseOverlayDismissReason(itemJson);
                postToRenderer(snapshot, renderer -> renderer.overlayDismiss(overlayId, reason));
                return 0;
            }
            case DirichletProtocol.OverlayCmd.DESTROY:
                postToRenderer(snapshot, renderer -> renderer.overlayDestroy(overlayId));
                return 0;
            default:
                return -1;
        }
    }

    public void releaseOverlaysForSurface(int surfaceId, ViewRenderer renderer) {
        ViewRenderer r = renderer != null ? renderer : mSurfaceSessions.rendererForSurface(surfaceId);
        if (r == null) return;
        Runnable release = () -> r.overlayDestroyAll();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            release.run();
        } else {
            mMainHandler.post(release);
        }
    }

    public int httpRequest(int method, String url, String headers, byte[] body, int dispatchId) {
        Set<String> allowedHosts = mPreviewHttpAllowedHosts;
        if (!allowedHosts.isEmpty()) {
            HttpUrl httpUrl = HttpUrl.parse(url);
            String host = httpUrl == null ? "" : httpUrl.host().toLowerCase(Locale.US);
            if (httpUrl == null || !"https".equals(httpUrl.scheme()) || !allowedHosts.contains(host)) {
                dispatchHttpResponse(dispatchId, DirichletProtocol.HttpTransport.INVALID_REQUEST,
                        0, "", new byte[0]);
                return dispatchId;
            }
        }
        mHttpClient.request(dispatchId, method, url, headers, body);
        return dispatchId;
    }

    public int httpCancel(int dispatchId) {
        return mHttpClient.cancel(dispatchId);
    }

    public int storage(int op, String key, byte[] value) {
        int assignment = RuntimeDeliveryStore.handleAssignmentStorage(mContext, op, key, value);
        if (assignment != Integer.MIN_VALUE) {
            return assignment;
        }
        return WasmSharedPreferenceApi.call(mContext, op, key, value);
    }

    public int file(int op, String payload, int arg) {
        return WasmPrivateFileApi.call(mContext, op, payload, arg);
    }

    public int download(int op, String payload, int dispatchId) {
        switch (op) {
            case DirichletProtocol.DownloadCmd.START:
                return mDownloadHost.start(payload, dispatchId, new AndroidDownloadHost.NotificationSpec("下载中"), runtimeDownloadObserver(0));
            case DirichletProtocol.DownloadCmd.CANCEL:
                mDownloadHost.cancel(dispatchId);
                return 0;
            case DirichletProtocol.DownloadCmd.PAUSE:
                mDownloadHost.pause(dispatchId);
                return 0;
            case DirichletProtocol.DownloadCmd.RESUME:
                mDownloadHost.resume(dispatchId);
                return 0;
            case DirichletProtocol.DownloadCmd.START_ADVANCED:
                return downloadStartAdvanced(payload, dispatchId);
        }
        return -1;
    }

    private int downloadStartAdvanced(String payload, int id) {
        if (payload == null || payload.length() > MAX_ADVANCED_DOWNLOAD_CONFIG_CHARS) {
            return -1;
        }
        try {
            JSONObject config = new JSONObject(payload);
            AdvancedDownloadUrls plan = normalizeAdvancedDownloadUrls(config);
            if (!hasSafeAdvancedDownloadFileName(config)) {
                return -1;
            }
            int completionToken = parseDownloadCompletionToken(config);
            AndroidDownloadRequest.Builder request = new AndroidDownloadRequest.Builder()
                    .targetDirectory(mDownloadHost.getDefaultDirectory().getAbsolutePath());
            for (int index = 0; index < plan.urls.size(); index++) {
                request.url(plan.urls.get(index), plan.deadlines.get(index));
            }
            if (plan.rawList) {
                // URL 列表下载不续传。
                request.resumable(false);
            }
            if (config.has("fileName")) {
                request.fileName(config.getString("fileName"));
            }
            if (config.has("md5")) {
                request.md5(config.getString("md5"));
            }
            if (config.has("expectedSize")) {
                request.expectedSize(config.getLong("expectedSize"));
            }
            if (config.has("apkVerifyType")) {
                request.apkVerifyType(config.getInt("apkVerifyType"));
            }
            if (config.has("resumable") && !plan.rawList) {
                request.resumable(config.getBoolean("resumable"));
            }
            if (config.has("connectTimeout")) {
                request.connectTimeout(config.getInt("connectTimeout"));
            }
            if (config.has("readTimeout")) {
                request.readTimeout(config.getInt("readTimeout"));
            }
            if (config.has("maxRetries")) {
                request.maxRetries(config.getInt("maxRetries"));
            }
            if (config.has("headers")) {
                JSONObject headers = config.getJSONObject("headers");
                Iterator<String> keys = headers.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    request.header(key, headers.getString(key));
                }
            }
            if (plan.rawExpiryProvided) {
                request.connectTimeout(boundedPositiveTimeout(
                        config.optInt("connectTimeout", NEGOTIATED_DOWNLOAD_CONNECT_TIMEOUT_MS),
                        NEGOTIATED_DOWNLOAD_CONNECT_TIMEOUT_MS
                ));
                request.readTimeout(boundedPositiveTimeout(
                        config.optInt("readTimeout", NEGOTIATED_DOWNLOAD_READ_TIMEOUT_MS),
                        NEGOTIATED_DOWNLOAD_READ_TIMEOUT_MS
                ));
            }
            int result = mDownloadHost.start(request.build(),
                    id,
                    new AndroidDownloadHost.NotificationSpec(
                            config.optString("title", "下载中"),
                            config.optString("iconUrl", "")
                    ),
                    runtimeDownloadObserver(completionToken));
            reportDownloadInteractionSafely(config, result);
            return result;
        } catch (UnsupportedDownloadPlanException rejected) {
            // 只有不支持的执行计划返回 DOWNLOAD_POLICY_REJECTED，其他失败返回 -1。
            return DOWNLOAD_POLICY_REJECTED;
        } catch (Exception ignored) {
            return -1;
        }
    }

    private boolean hasSafeAdvancedDownloadFileName(JSONObject config) {
        try {
            Object explicit = config.has("fileName") ? config.get("fileName") : null;
            if (explicit != null && !(explicit instanceof String)) {
                return false;
            }
            String fileName = explicit instanceof String ? (String) explicit : null;
            if (TextUtils.isEmpty(fileName)) {
                String sourceUrl = null;
                if (config.has("urls")) {
                    JSONArray urls = config.getJSONArray("urls");
                    if (urls.length() > 0) sourceUrl = urls.getString(0);
                } else if (config.has("url")) {
                    sourceUrl = config.getString("url");
                }
                if (TextUtils.isEmpty(sourceUrl)) return true;
                fileName = DownloadUtils.extractFileName(sourceUrl);
            }
            if (fileName.contains("/")
                    || fileName.contains("\\")
                    || fileName.contains("\u0000")
                    || ".".equals(fileName)
                    || "..".equals(fileName)) {
                return false;
            }
            File root = mDownloadHost.getDefaultDirectory().getCanonicalFile();
            File candidate = new File(root, fileName).getCanonicalFile();
            return root.equals(candidate.getParentFile())
                    && fileName.equals(candidate.getName());
        } catch (Exception ignored) {
            return false;
        }
    }

    private static AdvancedDownloadUrls normalizeAdvancedDownloadUrls(JSONObject config)
            throws JSONException {
        boolean rawList = config.has("urls");
        boolean rawExpiryProvided = rawList || config.has("urlExpire");
        AdvancedDownloadUrls plan = new AdvancedDownloadUrls(rawList, rawExpiryProvided);
        long nowSeconds = System.currentTimeMillis() / 1000L;
        if (!rawList) {
            Object value = config.get("url");
            if (!(value instanceof String) || ((String) value).isEmpty()) {
                throw new JSONException("url must be a non-empty string");
            }
            String url = (String) value;
            long deadline = Long.MAX_VALUE;
            if (rawExpiryProvided) {
                Object expiryValue = config.get("urlExpire");
                if (!(expiryValue instanceof Integer) && !(expiryValue instanceof Long)) {
                    throw new JSONException("urlExpire must be an integer");
                }
                deadline = normalizeApkExpiry(((Number) expiryValue).longValue(),
                        nowSeconds);
            }
            if (deadline > nowSeconds) {
                plan.urls.add(url);
                plan.deadlines.add(deadline);
            }
        } else {
            Object urlsValue = config.get("urls");
            Object expiriesValue = config.get("urlExpires");
            if (!(urlsValue instanceof JSONArray) || !(expiriesValue instanceof JSONArray)) {
                throw new JSONException("urls and urlExpires must be arrays");
            }
            JSONArray urls = (JSONArray) urlsValue;
            JSONArray deadlines = (JSONArray) expiriesValue;
            if (urls.length() == 0 || deadlines.length() != urls.length()) {
                throw new JSONException("urls must be non-empty with aligned expiries");
            }
            Object singleValue = config.get("url");
            if (!(singleValue instanceof String) || ((String) singleValue).isEmpty()) {
                throw new JSONException("url must be a non-empty string");
            }
            for (int index = 0; index < urls.length(); index++) {
                Object boxedUrl = urls.get(index);
                Object boxedDeadline = deadlines.get(index);
                if (!(boxedUrl instanceof String) || ((String) boxedUrl).isEmpty()) {
                    throw new JSONException("urls entries must be non-empty strings");
                }
                if (!(boxedDeadline instanceof Integer) && !(boxedDeadline instanceof Long)) {
                    throw new JSONException("urlExpires entries must be integers");
                }
                if (index == 0 && !singleValue.equals(boxedUrl)) {
                    throw new JSONException("url must equal urls[0]");
                }
                long deadline = normalizeApkExpiry(((Number) boxedDeadline).longValue(),
                        nowSeconds);
                if (deadline > nowSeconds) {
                    plan.urls.add((String) boxedUrl);
                    plan.deadlines.add(deadline);
                }
            }
        }
        if (plan.urls.isEmpty()) {
            throw new JSONException("no valid download URL at Host start time");
        }
        return plan;
    }

    private static long normalizeApkExpiry(long raw, long nowSeconds) {
        return raw >= APK_RELATIVE_EXPIRY_CUTOFF_SECONDS ? raw
                : ((raw > 0 && nowSeconds > Long.MAX_VALUE - raw) ? Long.MAX_VALUE
                : ((raw < 0 && nowSeconds < Long.MIN_VALUE - raw) ? Long.MIN_VALUE
                : nowSeconds + raw));
    }

    private static int parseDownloadCompletionToken(JSONObject config)
            throws UnsupportedDownloadPlanException, JSONException {
        if (!config.has(DOWNLOAD_EXECUTION_PLAN_FIELD)) return 0;
        Object planValue = config.get(DOWNLOAD_EXECUTION_PLAN_FIELD);
        if (!(planValue instanceof JSONObject)) {
            throw new JSONException("download execution plan must be an object");
        }
        JSONObject plan = (JSONObject) planValue;
        long version = requireJsonInteger(plan, "version");
        if (version != DOWNLOAD_EXECUTION_PLAN_VERSION) {
            throw new UnsupportedDownloadPlanException("unsupported version");
        }
        long token = requireJsonInteger(plan, "completionToken");
        if (token <= 0L || token > Integer.MAX_VALUE) {
            throw new JSONException("download completion token is out of range");
        }
        return (int) token;
    }

    private static long requireJsonInteger(JSONObject object, String field)
            throws JSONException {
        Object value = object.get(field);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new JSONException(field + " must be an integer");
        }
        return ((Number) value).longValue();
    }

    private static int boundedPositiveTimeout(int configured, int maximum) {
        return configured > 0 ? Math.min(configured, maximum) : maximum;
    }

    private void reportDownloadInteractionSafely(JSONObject config, int result) {
        int sessionId = config.optInt("sessionId", -1);
        if (sessionId <= 0) {
            return;
        }
        try {
            if (mDownloadInteractionReporter != null) {
                mDownloadInteractionReporter.report(config, result);
                return;
            }
            DirichletRuntime runtime = DirichletRuntime.getInstance();
            int type = result > 0
                    ? DirichletProtocol.InteractionEvent.OPENED
                    : DirichletProtocol.InteractionEvent.FAILED;
            int instanceId = config.optInt("instanceId", -1);
            int surfaceId = config.optInt("surfaceId", -1);
            if (instanceId > 0 && surfaceId > 0) {
                runtime.triggerInteractionEvent(instanceId, surfaceId, type, sessionId, result);
            } else {
                runtime.triggerInteractionEvent(type, sessionId, result);
            }
        } catch (Throwable ignored) {
            // 下载交互上报失败不影响下载返回值。
        }
    }

    public int install(int op, int dispatchId, String pkg, String extra) {
        return mInstallHost.execute(op, dispatchId, pkg, extra);
    }

    public void release() {
        assetRuntimeShutdown();
        mVideoPlayer.releaseAll();
        synchronized (mVideoOwnerLock) {
            mVideoOwnersByHandle.clear();
        }
        clearViewQueryCache();
        mHttpClient.shutdown();
        mInstallHost.release();
        mEnvironmentHost.release();
        cancelHapticVibration();
        clearPendingShortcutIconLoads();
        cancelShortcutPinSessions();
        ShakeManager shakeManager = mShakeManager;
        if (shakeManager != null) {
            mShakeManager = null;
            runOnMainSync(() -> {
                shakeManager.release();
                return Boolean.TRUE;
            });
        }
        synchronized (mAdSurfaceBindings) {
            mAdSurfaceBindings.clear();
        }
        mNextOverlayId = 1;
    }

    private void initVideoPlayer() {
        mVideoPlayer.setProgressCallback((videoHandle, position, duration) -> {
            if (!isVideoOwnerAlive(videoHandle)) return;
            Integer dispatchId = mCallbackRegistry.get(videoHandle, CallbackRegistry.CallbackType.VIDEO_PROGRESS);
            if (dispatchId != null) {
                DirichletRuntime.getInstance().triggerCallbackWithCoords(dispatchId,
                        (int) (position * 1000f), (int) (duration * 1000f));
            }
        });
        mVideoPlayer.setCompleteCallback(videoHandle -> {
            if (!isVideoOwnerAlive(videoHandle)) return;
            triggerRegisteredCallback(videoHandle, CallbackRegistry.CallbackType.VIDEO_COMPLETE,
                    videoCallbackPayload(videoHandle, null));
        });
        mVideoPlayer.setErrorCallback((videoHandle, errorCode, errorMessage) -> {
            if (!isVideoOwnerAlive(videoHandle)) return;
            triggerRegisteredCallback(videoHandle, CallbackRegistry.CallbackType.VIDEO_ERROR,
                    videoCallbackPayload(videoHandle, errorCode));
        });
        mVideoPlayer.setRetryCallback((videoHandle, errorCode, reason) -> {
            if (!isVideoOwnerAlive(videoHandle)) return;
            Integer dispatchId = mCallbackRegistry.get(videoHandle, CallbackRegistry.CallbackType.VIDEO_PROGRESS);
            if (dispatchId != null) {
                DirichletRuntime.getInstance().triggerCallbackWithCoords(dispatchId,
                        VIDEO_RETRY_PROGRESS_SENTINEL, VIDEO_RETRY_PROGRESS_SENTINEL);
            }
        });
        mVideoPlayer.setPreparedCallback(videoHandle -> {
            if (!isVideoOwnerAlive(videoHandle)) return;
            triggerRegisteredCallback(videoHandle, CallbackRegistry.CallbackType.VIDEO_READY,
                    videoCallbackPayload(videoHandle, null));
        });
        mVideoPlayer.setSizeCallback((videoHandle, width, height) -> {
            if (!isVideoOwnerAlive(videoHandle)) return;
            Integer dispatchId = mCallbackRegistry.get(videoHandle,
                    CallbackRegistry.CallbackType.VIDEO_SIZE_CHANGED);
            if (dispatchId != null) {
                DirichletRuntime.getInstance().triggerCallbackWithCoords(dispatchId, width, height);
            }
        });
        mVideoPlayer.setFirstFrameCallback(videoHandle -> {
            if (!isVideoOwnerAlive(videoHandle)) return;
            triggerRegisteredCallback(videoHandle, CallbackRegistry.CallbackType.VIDEO_FIRST_FRAME,
                    videoCallbackPayload(videoHandle, null));
        });
    }

    private void destroyVideoForRenderer(int videoHandle, ViewRenderer renderer) {
        Runnable destroy = () -> {
            if (removeVideoOwnerIfMatchesRenderer(videoHandle, renderer)) {
                destroyVideoHandleNow(videoHandle);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            destroy.run();
        } else {
            mMainHandler.post(destroy);
        }
    }

    private void destroyVideoHandleAndDetachView(int videoHandle, ViewRenderer renderer) {
        destroyVideoHandleNow(videoHandle);
        if (renderer != null) {
            renderer.detachVideoView(videoHandle);
        }
    }

    private void destroyVideoHandleNow(int videoHandle) {
        mVideoPlayer.destroy(videoHandle);
        mCallbackRegistry.unregisterAll(videoHandle);
    }

    private void initHttpClient() {
        mHttpClient.setCallback(new HttpClient.ResponseCallback() {
            @Override
            public void onComplete(int dispatchId, int errorCode, int statusCode, String headers, byte[] body) {
                dispatchHttpResponse(dispatchId, errorCode, statusCode, headers, body);
            }
        });
    }

    private static String videoCallbackPayload(int videoHandle, Integer errorCode) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("handle", videoHandle);
            if (errorCode != null) {
                payload.put("code", errorCode);
            }
        } catch (JSONException ignored) {
            return "{}";
        }
        return payload.toString();
    }

    private void triggerRegisteredCallback(int videoHandle,
            CallbackRegistry.CallbackType type, String payload) {
        Integer dispatchId = mCallbackRegistry.get(videoHandle, type);
        if (dispatchId != null) {
            DirichletRuntime.getInstance().triggerCallback(dispatchId, payload);
        }
    }

    private void dispatchHttpResponse(
            int dispatchId,
            int errorCode,
            int responseCode,
            String headers,
            byte[] body
    ) {
        if (dispatchId <= 0) return;
        DirichletRuntime.getInstance().dispatchHttpResponse(
                dispatchId,
                errorCode,
                responseCode,
                headers != null ? headers : "",
                body != null ? body : new byte[0]
        );
    }

    private void dispatchInteraction(InteractionOwner owner, int result, int errorCode) {
        if (owner == null || owner.sessionId <= 0) {
            return;
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (owner.instanceId > 0 && owner.surfaceId > 0) {
            runtime.triggerInteractionEvent(owner.instanceId, owner.surfaceId, result, owner.sessionId, errorCode);
        } else {
            runtime.triggerInteractionEvent(result, owner.sessionId, errorCode);
        }
    }

    private void dispatchInteractionOpenResult(String ownerJson, int openResult) {
        InteractionOwner owner = extractInteractionOwner(ownerJson);
        if (owner.sessionId <= 0) {
            return;
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        int result = openResult > 0
                ? DirichletProtocol.InteractionEvent.OPENED
                : DirichletProtocol.InteractionEvent.FAILED;
        if (owner.instanceId > 0 && owner.surfaceId > 0) {
            runtime.triggerInteractionEvent(
                    owner.instanceId,
                    owner.surfaceId,
                    result,
                    owner.sessionId,
                    openResult > 0 ? 1 : openResult
            );
        } else {
            runtime.triggerInteractionEvent(
                    result,
                    owner.sessionId,
                    openResult > 0 ? 1 : openResult
            );
        }
    }

    private static Map<String, Object> parseTrackPayload(String payload) {
        if (payload == null || payload.isEmpty()) {
            return new HashMap<>();
        }
        try {
            JSONObject json = new JSONObject(payload);
            Map<String, Object> out = new HashMap<>(json.length());
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.opt(key);
                if (value == null || value == JSONObject.NULL) continue;
                if (value instanceof Float) {
                    out.put(key, ((Float) value).doubleValue());
                } else if (value instanceof JSONArray || value instanceof JSONObject) {
                    out.put(key, value.toString());
                } else {
                    out.put(key, value);
                }
            }
            return out;
        } catch (Throwable ignored) {
            return new HashMap<>();
        }
    }

    private int parseOverlayDismissReason(String itemJson) {
        if (TextUtils.isEmpty(itemJson)) {
            return 0;
        }
        try {
            return Integer.parseInt(itemJson);
        } catch (Throwable t) {
            return 0;
        }
    }

    private InteractionOwner extractInteractionOwner(String payload) {
        if (TextUtils.isEmpty(payload)) {
            return new InteractionOwner(-1, -1, -1);
        }
        try {
            JSONObject json = new JSONObject(payload);
            return new InteractionOwner(
                    json.optInt("sessionId", -1),
                    json.optInt("instanceId", -1),
                    json.optInt("surfaceId", -1)
            );
        } catch (Throwable ignored) {
            return new InteractionOwner(-1, -1, -1);
        }
    }

    private static String extractDeepLinkTargetPackage(String payload) {
        if (TextUtils.isEmpty(payload)) {
            return null;
        }
        try {
            String targetPackage = new JSONObject(payload).optString("targetPackageName", "");
            return TextUtils.isEmpty(targetPackage) ? null : targetPackage;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private RendererSnapshot rendererSnapshot(int surfaceId) {
        if (surfaceId < 0) return null;
        SurfaceSession session = mSurfaceSessions.getLive(surfaceId);
        if (session == null) return null;
        ViewRenderer renderer = session.renderer();
        if (renderer == null) return null;
        return new RendererSnapshot(surfaceId, renderer, session.instanceId());
    }

    private void postToRenderer(RendererSnapshot snapshot,
                                RendererOperation task) {
        mMainHandler.post(() -> {
            if (!isRendererAlive(snapshot)) return;
            task.run(snapshot.renderer);
        });
    }

    private void setVideoOwner(int videoHandle, RendererSnapshot snapshot) {
        if (videoHandle < 0 || snapshot == null || snapshot.renderer == null) return;
        synchronized (mVideoOwnerLock) {
            mVideoOwnersByHandle.put(videoHandle, new VideoOwner(snapshot.surfaceId, snapshot.renderer));
        }
    }

    private VideoOwner videoOwnerForSurface(int surfaceId, int videoHandle) {
        synchronized (mVideoOwnerLock) {
            VideoOwner owner = mVideoOwnersByHandle.get(videoHandle);
            return matchesSurface(owner, surfaceId) ? owner : null;
        }
    }

    private boolean isVideoOwnedBySnapshot(int videoHandle, RendererSnapshot snapshot) {
        if (snapshot == null) return false;
        synchronized (mVideoOwnerLock) {
            VideoOwner owner = mVideoOwnersByHandle.get(videoHandle);
            if (owner == null) return false;
            return owner.surfaceId == snapshot.surfaceId && owner.renderer == snapshot.renderer;
        }
    }

    private boolean isVideoOwnerAlive(int videoHandle) {
        VideoOwner owner;
        synchronized (mVideoOwnerLock) {
            owner = mVideoOwnersByHandle.get(videoHandle);
        }
        return isVideoOwnerAlive(owner, videoHandle);
    }

    private boolean isVideoOwnerAlive(VideoOwner owner, int videoHandle) {
        if (owner == null) return false;
        synchronized (mVideoOwnerLock) {
            if (mVideoOwnersByHandle.get(videoHandle) != owner) {
                return false;
            }
        }
        return mSurfaceSessions.rendererForSurface(owner.surfaceId) == owner.renderer;
    }

    private VideoOwner removeVideoOwnerForSurface(int surfaceId, int videoHandle) {
        synchronized (mVideoOwnerLock) {
            VideoOwner owner = mVideoOwnersByHandle.get(videoHandle);
            if (!matchesSurface(owner, surfaceId)) return null;
            mVideoOwnersByHandle.remove(videoHandle);
            return owner;
        }
    }

    private boolean removeVideoOwnerIfMatches(int videoHandle, RendererSnapshot snapshot) {
        if (snapshot == null) return false;
        return removeVideoOwnerIfMatches(videoHandle, snapshot.surfaceId, snapshot.renderer);
    }

    private boolean removeVideoOwnerIfMatches(int videoHandle, int surfaceId, ViewRenderer renderer) {
        synchronized (mVideoOwnerLock) {
            VideoOwner owner = mVideoOwnersByHandle.get(videoHandle);
            if (owner == null || owner.surfaceId != surfaceId || owner.renderer != renderer) {
                return false;
            }
            mVideoOwnersByHandle.remove(videoHandle);
            return true;
        }
    }

    private boolean removeVideoOwnerIfMatchesRenderer(int videoHandle, ViewRenderer renderer) {
        synchronized (mVideoOwnerLock) {
            VideoOwner owner = mVideoOwnersByHandle.get(videoHandle);
            if (owner == null || owner.renderer != renderer) {
                return false;
            }
            mVideoOwnersByHandle.remove(videoHandle);
            return true;
        }
    }

    private boolean isRendererAlive(RendererSnapshot snapshot) {
        return snapshot != null
                && snapshot.renderer != null
                && mSurfaceSessions.rendererForSurface(snapshot.surfaceId) == snapshot.renderer;
    }

    private static boolean matchesSurface(VideoOwner owner, int surfaceId) {
        return owner != null && surfaceId >= 0 && owner.surfaceId == surfaceId;
    }

    private boolean showToast(String msg) {
        if (TextUtils.isEmpty(msg)) return false;
        mMainHandler.post(() -> {
            try {
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            } catch (Throwable t) {
                // 忽略
            }
        });
        return true;
    }

    private boolean isPackageInstalled(String pkg) {
        if (TextUtils.isEmpty(pkg)) return false;
        try {
            Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(pkg);
            return launchIntent != null;
        } catch (Throwable t) {
            return false;
        }
    }

    private boolean hasVibratePermission() {
        try {
            return mContext.checkCallingOrSelfPermission(Manifest.permission.VIBRATE)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) {
            return false;
        }
    }

    private boolean hasPermission(String permission) {
        try {
            return mContext.checkSelfPermission(permission)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) {
            return false;
        }
    }

    public int haptic(int op, String payload, int arg) {
        switch (op) {
            case HAPTIC_FEEDBACK:
                return performHapticFeedback(payload) ? 1 : 0;
            case HAPTIC_VIBRATE:
                return startOptionalVibration(payload) ? 1 : 0;
            case HAPTIC_VIBRATE_CANCEL:
                cancelHapticVibration();
                return 0;
            default:
                return -1;
        }
    }

    private void cancelHapticVibration() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cancelHapticVibrationNow();
        } else {
            mMainHandler.post(this::cancelHapticVibrationNow);
        }
    }

    private void cancelHapticVibrationNow() {
        if (mHapticCancelRunnable != null) {
            mMainHandler.removeCallbacks(mHapticCancelRunnable);
            mHapticCancelRunnable = null;
        }
        Vibrator vibrator = mHapticVibrator;
        if (vibrator != null) {
            try {
                vibrator.cancel();
            } catch (Throwable ignored) {
                // best-effort cleanup
            }
            mHapticVibrator = null;
        }
    }

    private boolean performHapticFeedback(String payload) {
        try {
            JSONObject json = new JSONObject(payload == null ? "{}" : payload);
            int surfaceId = json.optInt("surface_id", -1);
            int viewHandle = json.optInt("handle", -1);
            int delayMs = Math.max(0, json.optInt("delay_ms", 0));
            int feedback = json.optInt("feedback", 3);
            RendererSnapshot snapshot = rendererSnapshot(surfaceId);
            if (snapshot == null || viewHandle < 0) return false;
            mMainHandler.postDelayed(() -> {
                if (!isRendererAlive(snapshot)) return;
                View view = snapshot.renderer.getView(viewHandle);
                if (view == null) return;
                try {
                    view.performHapticFeedback(feedback);
                } catch (Throwable ignored) {
                    // 忽略
                }
            }, delayMs);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private boolean startOptionalVibration(String payload) {
        if (!hasVibratePermission()) return false;
        try {
            JSONObject json = new JSONObject(payload == null ? "{}" : payload);
            int durationMs = json.optInt("duration_ms", 0);
            int delayMs = Math.max(0, json.optInt("delay_ms", 0));
            if (durationMs <= 0) return false;
            mMainHandler.postDelayed(() -> {
                if (!hasVibratePermission()) return;
                Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator == null) return;
                cancelHapticVibrationNow();
                mHapticVibrator = vibrator;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 10_000}, 0));
                    } else {
                        vibrator.vibrate(new long[]{0, 10_000}, 0);
                    }
                    mHapticCancelRunnable = this::cancelHapticVibrationNow;
                    mMainHandler.postDelayed(mHapticCancelRunnable, durationMs);
                } catch (Throwable t) {
                    cancelHapticVibrationNow();
                }
            }, delayMs);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public int shake(int op, String configJson, int options) {
        switch (op) {
            case SHAKE_CONFIG:
                shakeConfigImpl(configJson, options);
                return 0;
            case SHAKE_START:
                return shakeStartSync() ? 1 : 0;
            case SHAKE_STOP: {
                ShakeManager shakeManager = mShakeManager;
                if (shakeManager != null) {
                    mMainHandler.post(shakeManager::stop);
                }
                return 0;
            }
            case SHAKE_RESET: {
                ShakeManager shakeManager = mShakeManager;
                if (shakeManager != null) {
                    mMainHandler.post(shakeManager::reset);
                }
                return 0;
            }
            case SHAKE_IS_ACTIVE: {
                ShakeManager shakeManager = mShakeManager;
                return shakeManager != null && shakeManager.isStarted() ? 1 : 0;
            }
            default:
                return -1;
        }
    }

    private void shakeConfigImpl(String configJson, int options) {
        mMainHandler.post(() -> {
            if (mShakeManager == null) {
                mShakeManager = new ShakeManager(mContext);
            }
            mShakeManager.configureFromJson(configJson, options);
        });
    }

    private boolean shakeStartSync() {
        Boolean result = runOnMainSync(() -> {
            if (mShakeManager == null) {
                return false;
            }
            return mShakeManager.start();
        });
        return result != null && result;
    }

    private boolean openAppStore(String pkg) {
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + pkg));
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(marketIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            return openUrl("https://play.google.com/store/apps/details?id=" + pkg);
        } catch (Exception e) {
            return false;
        }
    }

    private boolean openApp(String pkg) {
        try {
            Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(pkg);
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(launchIntent);
                return true;
            }
        } catch (Exception ignored) {
            // 忽略
        }
        return false;
    }

    private boolean openMiniProgram(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr == null ? "{}" : jsonStr);
            String appId = json.optString("wxAppId", "");
            String originalId = json.optString("wxMiniProgramId", "");
            String path = json.optString("wxMiniProgramPath", "");
            String hostPackage = json.optString("packageName", "");
            if (TextUtils.isEmpty(appId)
                    || TextUtils.isEmpty(originalId)
                    || !TextUtils.equals(mContext.getApplicationContext().getPackageName(), hostPackage)) {
                return false;
            }
            return WXUtil.launchMiniProgram(mContext, appId, originalId, path, 0);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean openDeepLink(String url, String ownerJson) {
        if (TextUtils.isEmpty(url)) return false;
        try {
            if (DirichletRuntime.getInstance()
                    .invokeMediaPreConversionHook("dp", url)) {
                return true;
            }
        } catch (Throwable ignored) {
            // pre-conversion hook 是 optional；失败直接走 Android 启动路径。
        }
        return startSchemeIntent(url, extractDeepLinkTargetPackage(ownerJson));
    }

    private boolean openUrl(String url) {
        return startSchemeIntent(url);
    }

    private boolean startSchemeIntent(String url) {
        return startSchemeIntent(url, null);
    }

    private boolean startSchemeIntent(String url, String packageName) {
        if (TextUtils.isEmpty(url)) return false;
        try {
            Intent intent;
            if (url.startsWith("intent:") || url.startsWith("intent://")) {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            if (!TextUtils.isEmpty(packageName)) {
                intent.setPackage(packageName);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private int pinShortcut(String payloadJson, String ownerJson) {
        InteractionOwner owner = extractInteractionOwner(ownerJson);
        JSONObject payload = null;
        try {
            payload = new JSONObject(payloadJson);
            String id = payload.optString("id", "");
            String shortLabel = payload.optString("shortLabel", "");
            String targetUrl = payload.optString("targetUrl", "");
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(shortLabel) || TextUtils.isEmpty(targetUrl)) {
                trackShortcutPinFallbackResult(payload, "invalid_payload", SHORTCUT_ERROR_CANNOT_CREATE, null);
                dispatchInteraction(owner, DirichletProtocol.InteractionEvent.FAILED, -2);
                return 1;
            }

            String source = payload.optString("source", "reward_floating_layer");
            if (TextUtils.isEmpty(source)) {
                source = "reward_floating_layer";
            }
            String trackId = payload.optString("trackId", "");
            Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.putExtra("tapad_shortcut_source", source);
            shortcutIntent.putExtra("tapad_shortcut_request_id", payload.optString("requestId", ""));
            shortcutIntent.putExtra("tapad_shortcut_track_id", trackId);
            shortcutIntent.putExtra("tapad_track_id", trackId);
            shortcutIntent.putExtra(
                    "tapad_shortcut_interaction_type",
                    payload.optInt("interactionType", 0)
            );

            if (shortcutIntent.resolveActivity(mContext.getPackageManager()) == null) {
                trackShortcutPinFallbackResult(
                        payload,
                        "target_unresolvable",
                        SHORTCUT_ERROR_CANNOT_CREATE,
                        null
                );
                dispatchInteraction(owner, DirichletProtocol.InteractionEvent.FAILED, -3);
                return 1;
            }

            ShortcutPinIcon fallbackIcon = resolveShortcutFallbackIcon();
            String iconUrl = payload.optString("iconUrl", "");
            if (TextUtils.isEmpty(iconUrl)) {
                startShortcutPinRequest(payload, owner, shortcutIntent, fallbackIcon);
            } else {
                loadShortcutIconAndRequest(payload, owner, shortcutIntent, fallbackIcon, iconUrl);
            }
            return 1;
        } catch (Throwable t) {
            if (payload != null) {
                trackShortcutPinFallbackResult(payload, "exception", shortcutErrorMessage(t), null);
            }
            dispatchInteraction(owner, DirichletProtocol.InteractionEvent.FAILED, -1);
            return 1;
        }
    }

    private ShortcutPinIcon resolveShortcutFallbackIcon() {
        ApplicationInfo applicationInfo = mContext.getApplicationInfo();
        int iconResId = applicationInfo.icon;
        if (iconResId == 0) {
            iconResId = applicationInfo.logo;
        }
        if (iconResId != 0) {
            return ShortcutPinIcon.resource(iconResId);
        }
        return ShortcutPinIcon.resource("android", android.R.drawable.sym_def_app_icon);
    }

    private void loadShortcutIconAndRequest(
            JSONObject payload,
            InteractionOwner owner,
            Intent shortcutIntent,
            ShortcutPinIcon fallbackIcon,
            String iconUrl
    ) {
        try {
            MechanicalImageLoader.Request request = MechanicalImageLoader.loadBitmap(
                    mContext,
                    iconUrl,
                    MechanicalImageLoader.Options.builder().targetSize(256, 256).build(),
                    (completedRequest, bitmap, error) -> {
                        releaseShortcutIconTarget(completedRequest);
                        ShortcutPinIcon icon = bitmap != null
                                ? ShortcutPinIcon.bitmap(bitmap)
                                : fallbackIcon;
                        startShortcutPinRequest(payload, owner, shortcutIntent, icon);
                    }
            );
            retainShortcutIconTarget(request);
        } catch (Throwable t) {
            startShortcutPinRequest(payload, owner, shortcutIntent, fallbackIcon);
        }
    }

    private void retainShortcutIconTarget(MechanicalImageLoader.Request request) {
        synchronized (mShortcutIconTargetLock) {
            if (request.isComplete()) return;
            mShortcutIconTargets.add(request);
        }
    }

    private void releaseShortcutIconTarget(MechanicalImageLoader.Request request) {
        synchronized (mShortcutIconTargetLock) {
            mShortcutIconTargets.remove(request);
        }
    }

    private void clearPendingShortcutIconLoads() {
        List<MechanicalImageLoader.Request> requests;
        synchronized (mShortcutIconTargetLock) {
            if (mShortcutIconTargets.isEmpty()) return;
            requests = new ArrayList<>(mShortcutIconTargets);
            mShortcutIconTargets.clear();
        }
        for (MechanicalImageLoader.Request request : requests) {
            request.cancel();
        }
    }

    private void startShortcutPinRequest(
            JSONObject payload,
            InteractionOwner owner,
            Intent shortcutIntent,
            ShortcutPinIcon icon
    ) {
        ShortcutPinSession session = null;
        try {
            ShortcutPinRequest request = buildShortcutPinRequest(payload, shortcutIntent, icon);
            session = new ShortcutPinSession(payload, owner, request.getId(), System.currentTimeMillis());
            retainShortcutPinSession(session);
            trackShortcutPinRequest(payload, request);
            long timeoutMs = payload.optLong("timeoutMs", 45000L);
            ShortcutPinOptions options = new ShortcutPinOptions.Builder()
                    .setTimeoutMillis(Math.max(0L, timeoutMs))
                    .build();
            ShortcutPinSession finalSession = session;
            ShortcutPinHandle handle = ShortcutPinManager.requestPinShortcut(
                    mContext,
                    request,
                    new ShortcutPinCallback() {
                        @Override
                        public void onResult(ShortcutPinResult result) {
                            completeShortcutPinSession(finalSession, result);
                        }
                    },
                    options
            );
            boolean alreadyCompleted;
            synchronized (session) {
                alreadyCompleted = session.dispatched;
                if (!alreadyCompleted) {
                    session.handle = handle;
                }
            }
            if (!alreadyCompleted) {
                scheduleShortcutFocusFallback(session);
            } else {
                handle.cancel();
            }
        } catch (Throwable t) {
            if (session != null) {
                completeShortcutPinFailure(session, "exception", shortcutErrorMessage(t),
                        ShortcutPinStatus.ERROR.ordinal());
                return;
            }
            trackShortcutPinFallbackResult(payload, "exception", shortcutErrorMessage(t), null);
            dispatchInteraction(owner, DirichletProtocol.InteractionEvent.FAILED, -1);
        }
    }

    private void scheduleShortcutFocusFallback(ShortcutPinSession session) {
        Runnable[] holder = new Runnable[1];
        holder[0] = () -> runShortcutFocusFallback(session);
        synchronized (session) {
            if (session.dispatched) return;
            session.focusFallbackRunnable = holder[0];
        }
        mMainHandler.postDelayed(holder[0], SHORTCUT_FOCUS_FALLBACK_DELAY_MS);
    }

    private void runShortcutFocusFallback(ShortcutPinSession session) {
        synchronized (session) {
            if (session.dispatched) return;
            session.focusFallbackRunnable = null;
        }
        if (!hasShortcutSurfaceWindowFocus(session.owner)) {
            scheduleShortcutFocusFallback(session);
            return;
        }
        boolean pinned = ShortcutPinManager.isPinnedShortcut(mContext, session.shortcutId);
        if (pinned) {
            completeShortcutPinSession(session, new ShortcutPinResult(
                    session.shortcutId,
                    ShortcutPinStatus.SUCCESS,
                    ShortcutPinSource.PINNED_SHORTCUTS_QUERY,
                    true,
                    "Shortcut was found in pinned shortcuts after focus fallback."
            ));
            return;
        }
        completeShortcutPinFailure(
                session,
                "unconfirmed_after_focus",
                SHORTCUT_ERROR_PIN_NOT_COMPLETED,
                ShortcutPinStatus.CANCELLED_OR_TIMEOUT.ordinal()
        );
    }

    private boolean hasShortcutSurfaceWindowFocus(InteractionOwner owner) {
        if (owner == null || owner.surfaceId <= 0) {
            return true;
        }
        try {
            SurfaceSession session = mSurfaceSessions.getLive(owner.surfaceId);
            if (session == null) {
                return true;
            }
            ViewRenderer renderer = session.renderer();
            if (renderer == null) {
                return false;
            }
            if (renderer instanceof DefaultViewRenderer) {
                return ((DefaultViewRenderer) renderer).hasActiveWindowFocus();
            }
            int rootViewHandle = renderer.getViewByID("root");
            View rootView = rootViewHandle >= 0 ? renderer.getView(rootViewHandle) : null;
            if (rootView == null) {
                return false;
            }
            if (rootView.hasWindowFocus()) {
                return true;
            }
            View topView = rootView.getRootView();
            return topView != null && topView != rootView && topView.hasWindowFocus();
        } catch (Throwable ignored) {
            return true;
        }
    }

    private void retainShortcutPinSession(ShortcutPinSession session) {
        synchronized (mShortcutPinSessionLock) {
            mShortcutPinSessions.add(session);
        }
    }

    private void releaseShortcutPinSession(ShortcutPinSession session) {
        synchronized (mShortcutPinSessionLock) {
            mShortcutPinSessions.remove(session);
        }
    }

    private void cancelShortcutPinSessions() {
        List<ShortcutPinSession> sessions;
        synchronized (mShortcutPinSessionLock) {
            if (mShortcutPinSessions.isEmpty()) return;
            sessions = new ArrayList<>(mShortcutPinSessions);
            mShortcutPinSessions.clear();
        }
        for (ShortcutPinSession session : sessions) {
            ShortcutPinHandle handle;
            Runnable fallback;
            synchronized (session) {
                session.dispatched = true;
                handle = session.handle;
                session.handle = null;
                fallback = session.focusFallbackRunnable;
                session.focusFallbackRunnable = null;
            }
            if (fallback != null) {
                mMainHandler.removeCallbacks(fallback);
            }
            if (handle != null) {
                handle.cancel();
            }
        }
    }

    private ShortcutPinRequest buildShortcutPinRequest(
            JSONObject payload,
            Intent shortcutIntent,
            ShortcutPinIcon icon
    ) {
        ShortcutPinRequest.Builder builder = new ShortcutPinRequest.Builder(
                payload.optString("id", ""),
                payload.optString("shortLabel", ""),
                shortcutIntent,
                icon
        );
        String longLabel = payload.optString("longLabel", "");
        if (!TextUtils.isEmpty(longLabel)) {
            builder.setLongLabel(longLabel);
        }
        String disabledMessage = payload.optString("disabledMessage", "");
        if (!TextUtils.isEmpty(disabledMessage)) {
            builder.setDisabledMessage(disabledMessage);
        }
        return builder.build();
    }

    private void completeShortcutPinFailure(
            ShortcutPinSession session,
            String shortcutStatus,
            String errorMessage,
            int errorCode
    ) {
        ShortcutPinHandle handle;
        Runnable fallback;
        synchronized (session) {
            if (session.dispatched) return;
            session.dispatched = true;
            handle = session.handle;
            session.handle = null;
            fallback = session.focusFallbackRunnable;
            session.focusFallbackRunnable = null;
        }
        if (fallback != null) {
            mMainHandler.removeCallbacks(fallback);
        }
        if (handle != null) {
            handle.cancel();
        }
        releaseShortcutPinSession(session);
        trackShortcutPinFallbackResult(
                session.payload,
                shortcutStatus,
                errorMessage,
                System.currentTimeMillis() - session.startedAtMs
        );
        dispatchInteraction(session.owner, DirichletProtocol.InteractionEvent.FAILED, errorCode);
    }

    private void completeShortcutPinSession(ShortcutPinSession session, ShortcutPinResult result) {
        ShortcutPinHandle handle;
        Runnable fallback;
        synchronized (session) {
            if (session.dispatched) return;
            session.dispatched = true;
            handle = session.handle;
            session.handle = null;
            fallback = session.focusFallbackRunnable;
            session.focusFallbackRunnable = null;
        }
        if (fallback != null) {
            mMainHandler.removeCallbacks(fallback);
        }
        if (handle != null) {
            handle.cancel();
        }
        releaseShortcutPinSession(session);
        trackShortcutPinResult(session.payload, result, System.currentTimeMillis() - session.startedAtMs);
        dispatchInteraction(
                session.owner,
                result.isSuccess()
                        ? DirichletProtocol.InteractionEvent.COMPLETED
                        : DirichletProtocol.InteractionEvent.FAILED,
                result.getStatus().ordinal()
        );
    }

    private String shortcutErrorMessage(Throwable t) {
        String message = t.getMessage();
        return !TextUtils.isEmpty(message) ? message : t.getClass().getSimpleName();
    }

    private void trackShortcutPinRequest(JSONObject payload, ShortcutPinRequest request) {
        Map<String, Object> trackingParams = shortcutTrackingBaseParams(payload);
        trackingParams.put("shortcut_id", request.getId());
        trackingParams.put("shortcut_attempt", SHORTCUT_PIN_ATTEMPT);
        trackingParams.put("shortcut_is_retry", false);
        trackingParams.put("supports_pin_shortcut", ShortcutPinManager.isRequestPinShortcutSupported(mContext));
        AdnTelemetryHost.reportFact(DirichletProtocol.AndroidTelemetryFact.SHORTCUT_PIN_REQUEST,
                trackingParams);
    }

    private void trackShortcutPinResult(JSONObject payload, ShortcutPinResult result, long elapsedMs) {
        Map<String, Object> trackingParams = shortcutTrackingBaseParams(payload);
        trackingParams.put("shortcut_id", result.getId());
        trackingParams.put("shortcut_attempt", SHORTCUT_PIN_ATTEMPT);
        trackingParams.put("shortcut_elapsed_ms", Math.max(0L, elapsedMs));
        trackingParams.put("shortcut_result", result.isSuccess() ? "success" : "failed");
        trackingParams.put("shortcut_status", result.getStatus().name().toLowerCase(Locale.ROOT));
        trackingParams.put("shortcut_source", result.getSource().name().toLowerCase(Locale.ROOT));
        trackingParams.put("shortcut_verified_pinned", result.isVerifiedPinned());
        if (!TextUtils.isEmpty(result.getMessage())) {
            trackingParams.put("error_message", result.getMessage());
        }
        AdnTelemetryHost.reportFact(DirichletProtocol.AndroidTelemetryFact.SHORTCUT_PIN_RESULT,
                trackingParams);
    }

    private void trackShortcutPinFallbackResult(
            JSONObject payload,
            String shortcutStatus,
            String errorMessage,
            Long elapsedMs
    ) {
        Map<String, Object> trackingParams = shortcutTrackingBaseParams(payload);
        trackingParams.put("shortcut_attempt", SHORTCUT_PIN_ATTEMPT);
        trackingParams.put("shortcut_result", "failed");
        if (!TextUtils.isEmpty(shortcutStatus)) {
            trackingParams.put("shortcut_status", shortcutStatus);
        }
        if (!TextUtils.isEmpty(errorMessage)) {
            trackingParams.put("error_message", errorMessage);
        }
        if (elapsedMs != null) {
            trackingParams.put("shortcut_elapsed_ms", Math.max(0L, elapsedMs));
        }
        AdnTelemetryHost.reportFact(DirichletProtocol.AndroidTelemetryFact.SHORTCUT_PIN_RESULT,
                trackingParams);
    }

    private Map<String, Object> shortcutTrackingBaseParams(JSONObject payload) {
        Map<String, Object> trackingParams = new HashMap<>();
        trackingParams.put("template_id", payload.optInt("templateId", 0));
        putIfPresent(trackingParams, "request_id", payload.optString("requestId", ""));
        putIfPresent(trackingParams, "track_id", payload.optString("trackId", ""));
        putIfPresent(trackingParams, "shortcut_id", payload.optString("id", ""));
        putIfPresent(trackingParams, "shortcut_target_url", payload.optString("targetUrl", ""));
        putIfPresent(trackingParams, "shortcut_label", payload.optString("shortLabel", ""));
        putIfPresent(trackingParams, "shortcut_icon_url", payload.optString("iconUrl", ""));
        trackingParams.put("timeout_ms", Math.max(0L, payload.optLong("timeoutMs", 45000L)));
        return trackingParams;
    }

    private void putIfPresent(Map<String, Object> target, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            target.put(key, value);
        }
    }

    private boolean prefetchHostEnv(JSONObject request) {
        return mEnvironmentHost.prefetch(request);
    }

    private JSONObject buildHostEnvSnapshot(JSONObject request) throws JSONException {
        return mEnvironmentHost.snapshot(request);
    }

    private int copyEnvResult(JSONObject payload, byte[] outputBuffer) {
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        if (outputBuffer == null || outputBuffer.length == 0) {
            return bytes.length;
        }
        int copyCount = Math.min(outputBuffer.length, bytes.length);
        System.arraycopy(bytes, 0, outputBuffer, 0, copyCount);
        return copyCount;
    }

    private int hostFeatureBitset() {
        return 57343;
    }

    private int allocateOverlayId() {
        if (mNextOverlayId == Integer.MAX_VALUE) {
            mNextOverlayId = 1;
        }
        return mNextOverlayId++;
    }

    public void assetExecute(byte[] body) {
        mAssetTransferExecutor.execute(body);
    }

    public void assetRuntimeShutdown() {
        mAssetTransferExecutor.release();
    }

    public void pauseAllVideos() {
        mMainHandler.post(mVideoPlayer::pauseAll);
    }

    public void resumeAllVideos() {
        mMainHandler.post(mVideoPlayer::resumeAll);
    }

    /**
     * 释放 surface 拥有的所有视频播放器；renderer 非空时只释放属于该 renderer 的视频。
     */
    public void releaseVideosForSurface(int surfaceId, ViewRenderer fallbackRenderer) {
        clearViewQueryCacheForSurface(surfaceId, fallbackRenderer);
        List<Integer> videoHandles = new ArrayList<>();
        synchronized (mVideoOwnerLock) {
            for (int index = mVideoOwnersByHandle.size() - 1; index >= 0; index--) {
                VideoOwner owner = mVideoOwnersByHandle.valueAt(index);
                if (owner == null || owner.surfaceId != surfaceId) {
                    continue;
                }
                if (fallbackRenderer != null && owner.renderer != fallbackRenderer) {
                    continue;
                }
                videoHandles.add(mVideoOwnersByHandle.keyAt(index));
                mVideoOwnersByHandle.removeAt(index);
            }
        }
        for (Integer videoHandle : videoHandles) {
            if (videoHandle == null) continue;
            ViewRenderer renderer = fallbackRenderer != null
                    ? fallbackRenderer
                    : mSurfaceSessions.rendererForSurface(surfaceId);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                destroyVideoHandleAndDetachView(videoHandle, renderer);
            } else {
                mMainHandler.post(() -> destroyVideoHandleAndDetachView(videoHandle, renderer));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T runOnMainSync(Callable<T> callable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                return callable.call();
            } catch (Exception e) {
                return null;
            }
        }
        Object[] result = new Object[1];
        boolean[] done = {false};
        mMainHandler.post(() -> {
            try {
                result[0] = callable.call();
            } catch (Exception ignored) {
                // 结果保持为 null
            }
            synchronized (done) {
                done[0] = true;
                done.notifyAll();
            }
        });
        synchronized (done) {
            while (!done[0]) {
                try {
                    done.wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        return (T) result[0];
    }

    private AndroidDownloadHost.Observer runtimeDownloadObserver(int completionToken) {
        return new AndroidDownloadHost.Observer() {
            @Override
            public void onProgress(
                    int dispatchId,
                    int downloadId,
                    float progress,
                    long speed,
                    long remainingTime
            ) {
                DirichletRuntime.getInstance().triggerDownloadEvent(
                        0,
                        dispatchId,
                        downloadId,
                        (int) (progress * 100f),
                        0
                );
            }

            @Override
            public void onComplete(int dispatchId, int downloadId, File apkFile) {
                DirichletRuntime runtime = DirichletRuntime.getInstance();
                String apkPath = apkFile.getAbsolutePath();
                if (completionToken > 0) {
                    try {
                        runtime.triggerInstallEvent(
                                DirichletProtocol.InstallEvent.DOWNLOAD_VERIFIED,
                                completionToken,
                                0,
                                -1,
                                -1,
                                apkPath
                        );
                    } catch (Throwable ignored) {
                        // 安装事件上报失败不影响下载完成事件。
                    }
                }
                runtime.setDownloadFilePath(downloadId, apkPath);
                runtime.triggerDownloadEvent(
                        1,
                        dispatchId,
                        downloadId,
                        100,
                        0
                );
            }

            @Override
            public void onError(int dispatchId, int downloadId, int errorCode, String message) {
                DirichletRuntime.getInstance().triggerDownloadEvent(
                        2,
                        dispatchId,
                        downloadId,
                        0,
                        errorCode
                );
            }

            @Override
            public void onPaused(int dispatchId, int downloadId, float progress) {
                DirichletRuntime.getInstance().triggerDownloadEvent(
                        3,
                        dispatchId,
                        downloadId,
                        (int) (progress * 100f),
                        0
                );
            }

            @Override
            public void onResumed(int dispatchId, int downloadId, float progress) {
                DirichletRuntime.getInstance().triggerDownloadEvent(
                        4,
                        dispatchId,
                        downloadId,
                        (int) (progress * 100f),
                        0
                );
            }

            @Override
            public void onCanceled(int dispatchId, int downloadId) {
                DirichletRuntime.getInstance().triggerDownloadEvent(
                        5,
                        dispatchId,
                        downloadId,
                        0,
                        0
                );
            }
        };
    }
}
