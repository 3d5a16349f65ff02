/*
 * Singleton that tracks whether the app is in the foreground and forwards lifecycle, deep-link and
 * landing-page facts to AdnRuntimeCoreBridge.projectPlatformLifecycle. It learns the state from
 * Activity lifecycle callbacks and screen on/off broadcasts. Foreground starts when an activity
 * starts or resumes. Background is reported immediately on screen off, or after the last started
 * activity stops and 700 ms pass with none restarting. Each real state change is projected on the
 * DirichletRuntime queue, then registered listeners are notified. Core output events go to the
 * mediation telemetry bridge when it has an envelope sink, and to AdnTelemetryHost otherwise. init
 * (which moves to the main thread) must succeed before any callbacks arrive; destroy undoes it.
 */
package com.tapsdk.tapad.internal.platform;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tapsdk.tapad.internal.observability.AdnTelemetryHost;
import com.tapsdk.tapad.internal.runtime.AdnRuntimeCoreBridge;
import com.tapsdk.tapad.internal.runtime.CoreMediationTelemetryBridge;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol;
import com.tapsdk.tapad.internal.utils.ActivityUtil;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Tracks app foreground state and reports platform lifecycle facts to the runtime core. */
public final class AndroidLifecycleHost implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "AndroidLifecycleHost";
    /**
     * Grace period: a stop followed within 700 ms by another start cancels the pending background
     * report.
     */
    private static final long BACKGROUND_DELAY_MS = 700L;
    private static final AndroidLifecycleHost INSTANCE = new AndroidLifecycleHost();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Pairs init and destroy: init succeeds once until destroy resets it.
     */
    private final AtomicBoolean initialized = new AtomicBoolean();
    /**
     * Holds the reported state, so updateForeground acts only on real transitions.
     */
    private final AtomicBoolean foreground = new AtomicBoolean();
    /**
     * Copy-on-write, so listeners may add or remove themselves while updateForeground iterates.
     */
    private final List<AppStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Weak keys, so activities that are never stopped or destroyed are not kept alive by this set.
     */
    private final Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap<>());
    private Application application;
    private BroadcastReceiver screenReceiver;
    private boolean screenOff;
    /**
     * Volatile weak reference, because getCurrentActivity may read it off the main thread.
     */
    private volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);
    /**
     * Main-thread only; set by scheduleBackground and cleared by the runnable itself or by
     * cancelPendingBackground.
     */
    private Runnable pendingBackground;

    private AndroidLifecycleHost() { }

    public static AndroidLifecycleHost getInstance() { return INSTANCE; }

    public void init(Context context) {
        Context appContext = context == null ? null : context.getApplicationContext();
        // Off-main calls with a usable context are re-posted to the main thread; a null context
        // falls through and returns below.
        if (appContext != null && Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> init(appContext));
            return;
        }
        // A context that is not an Application leaves initialized false, so a later init can still
        // succeed.
        if (!(appContext instanceof Application) || !initialized.compareAndSet(false, true)) return;
        application = (Application) appContext;
        application.registerActivityLifecycleCallbacks(this);
        registerScreenReceiver(appContext);
        // Seeds the state from the current top activity, because callbacks registered now will not
        // report an activity that has already started.
        Activity resumed = ActivityUtil.getStackTopActivitySync();
        if (ActivityUtil.isActivityAlive(resumed)) {
            currentActivity = new WeakReference<>(resumed);
            startedActivities.add(resumed);
            updateForeground(true);
        }
    }

    public void destroy(Context context) {
        // Always moves to the main thread before touching receivers or callbacks.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Context appContext = context == null ? null : context.getApplicationContext();
            mainHandler.post(() -> destroy(appContext));
            return;
        }
        // Does nothing unless a matching init succeeded.
        if (!initialized.compareAndSet(true, false)) return;
        cancelPendingBackground();
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(this);
            unregisterScreenReceiver(application);
        }
        application = null;
        startedActivities.clear();
        currentActivity = new WeakReference<>(null);
        // Listeners are dropped too, so they must be added again after the next init.
        listeners.clear();
        // Set directly, so no background fact is projected and no listener is notified.
        foreground.set(false);
    }

    public void addAppStateListener(AppStateListener listener) {
        // Ignores null and any listener already registered, compared by equals.
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeAppStateListener(AppStateListener listener) { listeners.remove(listener); }
    public boolean isAppInForeground() { return foreground.get(); }

    /**
     * Falls back to the stack top when the cached activity is gone, and caches the result.
     */
    public Activity getCurrentActivity() {
        Activity cached = currentActivity.get();
        if (ActivityUtil.isActivityAlive(cached)) return cached;
        Activity top = ActivityUtil.getStackTopActivitySync();
        if (ActivityUtil.isActivityAlive(top)) { currentActivity = new WeakReference<>(top); return top; }
        return null;
    }

    /**
     * Projects synchronously, because the caller needs the token from the core output. It returns
     * 0 when projection fails or gives no token.
     */
    public long beginDeepLinkJump(String requestId, String creativeId, String targetUrl, boolean background) {
        JSONObject payload = new JSONObject();
        try {
            Activity activity = getCurrentActivity();
            // The creative id is sent under the key "track_id".
            payload.put("request_id", safe(requestId)).put("track_id", safe(creativeId))
                    .put("deeplink_url", safe(targetUrl)).put("activity_name", activityName(activity))
                    .put("track_landing", background);
        } catch (Throwable ignored) { }
        JSONObject projected =
                project(DirichletProtocol.AndroidLifecycleFact.DEEPLINK_BEGIN, payload);
        return projected == null ? 0L : projected.optLong("token", 0L);
    }

    /**
     * Tokens of 0 or less are ignored, so a failed begin needs no special handling before confirm.
     */
    public void confirmDeepLinkJump(long token) {
        if (token <= 0L) return;
        JSONObject payload = new JSONObject();
        try { payload.put("token", token).put("event_time_ms", System.currentTimeMillis()); } catch (Throwable ignored) { }
        project(DirichletProtocol.AndroidLifecycleFact.DEEPLINK_CONFIRM, payload);
    }

    public void cancelDeepLinkJump(long token) {
        if (token <= 0L) return;
        JSONObject payload = new JSONObject();
        try { payload.put("token", token); } catch (Throwable ignored) { }
        project(DirichletProtocol.AndroidLifecycleFact.DEEPLINK_CANCEL, payload);
    }

    public void recordLandingLoaded(String requestId, String creativeId, String targetUrl, boolean background, long durationMs) {
        projectNavigationFact(DirichletProtocol.AndroidLifecycleFact.LANDING_LOADED, requestId,
                creativeId, targetUrl, background, durationMs);
    }

    public void recordLandingClosed(String requestId, String creativeId, String targetUrl, boolean background, long durationMs) {
        projectNavigationFact(DirichletProtocol.AndroidLifecycleFact.LANDING_CLOSED, requestId,
                creativeId, targetUrl, background, durationMs);
    }

    /**
     * Creation reports only presence, with an empty payload, and does not change the foreground
     * state.
     */
    @Override public void onActivityCreated(Activity activity, Bundle bundle) {
        projectAsync(DirichletProtocol.AndroidLifecycleFact.ACTIVITY_PRESENT, null);
    }
    @Override public void onActivityStarted(Activity activity) {
        // A started activity means the screen is in use, so any earlier screen-off mark is
        // cleared.
        screenOff = false;
        currentActivity = new WeakReference<>(activity);
        startedActivities.add(activity);
        // Cancels a background report still pending from a recent stop, so stop-then-start within
        // 700 ms never reports background.
        cancelPendingBackground();
        updateForeground(true);
    }
    @Override public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        cancelPendingBackground();
        projectAsync(DirichletProtocol.AndroidLifecycleFact.ACTIVITY_PRESENT, null);
        // Repeats the started transition harmlessly; updateForeground ignores a value that is
        // already set.
        updateForeground(true);
    }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) {
        startedActivities.remove(activity);
        // Schedules a background report only when no started activity remains.
        if (startedActivities.isEmpty()) scheduleBackground();
    }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }
    @Override public void onActivityDestroyed(Activity activity) {
        startedActivities.remove(activity);
        // Clears the cache only if it still points at this activity.
        if (currentActivity.get() == activity) currentActivity = new WeakReference<>(null);
    }

    private void registerScreenReceiver(Context context) {
        screenReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context receiverContext, Intent intent) {
                String action = intent == null ? null : intent.getAction();
                // Screen off reports background at once, without the delay, even while activities
                // are started.
                if (Intent.ACTION_SCREEN_OFF.equals(action)) { screenOff = true; updateForeground(false); }
                else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
                    screenOff = false;
                    // Screen on restores foreground only when some activity is still started.
                    if (!startedActivities.isEmpty()) updateForeground(true);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        try {
            // On API 33 and later, the receiver is registered with RECEIVER_NOT_EXPORTED. On
            // failure, the field is nulled so that unregister skips it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else context.registerReceiver(screenReceiver, filter);
        } catch (Throwable ignored) { screenReceiver = null; }
    }

    private void unregisterScreenReceiver(Context context) {
        // Reads and clears the field first, so a second call does nothing.
        BroadcastReceiver receiver = screenReceiver;
        screenReceiver = null;
        if (receiver == null) return;
        try { context.unregisterReceiver(receiver); } catch (Throwable ignored) { }
    }

    private void scheduleBackground() {
        cancelPendingBackground();
        pendingBackground = () -> {
            // The runnable clears its own reference and checks again when it fires, in case an
            // activity started in the meantime.
            pendingBackground = null;
            if (startedActivities.isEmpty()) updateForeground(false);
        };
        mainHandler.postDelayed(pendingBackground, BACKGROUND_DELAY_MS);
    }
    private void cancelPendingBackground() {
        if (pendingBackground == null) return;
        mainHandler.removeCallbacks(pendingBackground);
        pendingBackground = null;
    }

    private void updateForeground(boolean value) {
        // Example: with foreground false, updateForeground(true) flips it and notifies; a second
        // true call fails compareAndSet and returns, so started and resumed do not report twice.
        if (!foreground.compareAndSet(!value, value)) return;
        JSONObject payload = new JSONObject();
        try {
            payload.put("elapsed_realtime_ms", SystemClock.elapsedRealtime())
                    .put("event_time_ms", System.currentTimeMillis()).put("screen_off", screenOff)
                    .put("activity_name", activityName(getCurrentActivity()))
                    .put("package_name", application == null ? "" : application.getPackageName());
        } catch (Throwable ignored) { }
        // Projection is queued on the runtime thread, while listeners are notified right away on
        // the calling thread.
        projectAsync(value
                ? DirichletProtocol.AndroidLifecycleFact.APP_FOREGROUND
                : DirichletProtocol.AndroidLifecycleFact.APP_BACKGROUND, payload);
        for (AppStateListener listener : listeners) {
            try { if (value) listener.onAppForeground(); else listener.onAppBackground(); }
            catch (Throwable ignored) { }
        }
    }

    private void projectAsync(int factCode, JSONObject payload) {
        DirichletRuntime.getInstance().runOnRuntimeQueue(() -> project(factCode, payload));
    }

    private JSONObject project(int factCode, JSONObject payload) {
        try {
            // Mutates the given payload in place by adding fact_code and product_id.
            JSONObject input = payload == null ? new JSONObject() : payload;
            input.put("fact_code", factCode).put("product_id", 1);
            AdnRuntimeCoreBridge.Result result = AdnRuntimeCoreBridge.projectPlatformLifecycle(input);
            // A failed result returns null, which beginDeepLinkJump turns into token 0.
            if (!result.isSuccess()) return null;
            deliverCoreEvents(result.output.optJSONArray("events"));
            return result.output;
        } catch (Throwable ignored) { return null; }
    }

    private void projectNavigationFact(int factCode, String requestId, String creativeId,
                                       String targetUrl, boolean background, long durationMs) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("request_id", safe(requestId)).put("track_id", safe(creativeId))
                    .put("landing_url", safe(targetUrl)).put("track_landing", background)
                    .put("duration_ms", Math.max(0L, durationMs));
        } catch (Throwable ignored) { }
        projectAsync(factCode, payload);
    }

    private static void deliverCoreEvents(JSONArray events) {
        if (events == null || events.length() == 0) return;
        // Without an envelope sink, the whole batch goes to the telemetry host; otherwise each
        // event is reported separately.
        if (!CoreMediationTelemetryBridge.hasEnvelopeSink()) {
            // Without an envelope sink, hand the whole batch to the telemetry host.
            AdnTelemetryHost.deliverCoreEvents(events);
            return;
        }
        for (int index = 0; index < events.length(); index++) {
            CoreMediationTelemetryBridge.report(events.optJSONObject(index));
        }
    }

    private static String activityName(Activity activity) {
        // Reports "unknown" when no live activity is available.
        return activity == null ? "unknown" : activity.getClass().getName();
    }

    private static String safe(String value) { return value == null ? "" : value; }

    /**
     * Called only on real transitions, in registration order, on the main thread; an exception
     * from one listener does not stop the others.
     */
    public interface AppStateListener { void onAppForeground(); void onAppBackground(); }
}
