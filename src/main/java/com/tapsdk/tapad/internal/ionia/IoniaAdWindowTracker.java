/*
 * Tracks whether an ad's on-screen window is open and forwards open, close, touch and click events
 * to IoniaIdentityManager, tagged with a window key and a trigger correlation id. Nothing is
 * recorded unless both ids are non-empty. Banner trackers close the window after 15 seconds
 * without a touch or click, using a main-looper Handler. Fullscreen trackers pass a timeout of 0,
 * get no handler, and close only in onHidden. Every public method is synchronized on the tracker.
 */
package com.tapsdk.tapad.internal.ionia;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;

public final class IoniaAdWindowTracker {
    public static final long BANNER_WINDOW_IDLE_TIMEOUT_MS = 15_000L;

    private final IoniaIdentityManager identityManager = IoniaIdentityManager.getInstance();
    private final Handler closeHandler;
    /**
     * A single Runnable instance is kept so removeCallbacks can cancel the exact task that was
     * posted.
     */
    private final Runnable idleCloseRunnable = this::closeWindow;
    private final String windowKey;
    private final String triggerCorrelationId;
    private final long idleTimeoutMs;
    /**
     * shown records visibility, while windowOpen records whether an open event has been sent. An
     * idle close clears windowOpen but leaves shown true, so the next touch reopens the window.
     */
    private boolean shown;
    private boolean windowOpen;

    public static IoniaAdWindowTracker forBanner(String windowKey, String triggerCorrelationId) {
        return new IoniaAdWindowTracker(windowKey, triggerCorrelationId, BANNER_WINDOW_IDLE_TIMEOUT_MS);
    }

    public static IoniaAdWindowTracker forFullscreen(String windowKey, String triggerCorrelationId) {
        return new IoniaAdWindowTracker(windowKey, triggerCorrelationId, 0L);
    }

    private IoniaAdWindowTracker(String windowKey, String triggerCorrelationId, long idleTimeoutMs) {
        this.windowKey = safe(windowKey);
        this.triggerCorrelationId = safe(triggerCorrelationId);
        this.idleTimeoutMs = idleTimeoutMs;
        this.closeHandler = idleTimeoutMs > 0L ? new Handler(Looper.getMainLooper()) : null;
    }

    /**
     * Only the first onShown after construction or after onHidden has any effect.
     */
    public synchronized void onShown() {
        if (shown || !hasServerIdentity()) {
            return;
        }
        shown = true;
        openWindow();
        armIdleClose();
    }

    public synchronized void onHidden() {
        // The method proceeds if either flag is set, so it still closes a window left open
        // whatever shown says.
        if (!shown && !windowOpen) {
            return;
        }
        shown = false;
        cancelIdleClose();
        closeWindow();
    }

    public synchronized void onTouchEvent(MotionEvent event) {
        if (!shown || event == null || !hasServerIdentity()) {
            return;
        }
        // A touch after an idle close sends a fresh open event before recording the motion event
        // and restarting the timer.
        openWindow();
        identityManager.recordAdPlaybackMotionEventAsync(windowKey, triggerCorrelationId, event);
        armIdleClose();
    }

    public synchronized void onDeclaredClick(int clickMarker) {
        if (!shown || !hasServerIdentity()) {
            return;
        }
        // Unlike onTouchEvent, this records the click marker without calling openWindow, so a
        // click after an idle close is recorded while the window stays closed.
        identityManager.recordAdClickMarkerAsync(windowKey, triggerCorrelationId, clickMarker);
        armIdleClose();
    }

    private void openWindow() {
        if (windowOpen) {
            return;
        }
        windowOpen = true;
        identityManager.onAdPlaybackShowAsync(windowKey, triggerCorrelationId);
    }

    /**
     * Synchronized because the Handler runs this method on the main looper, outside the other
     * synchronized entry points.
     */
    private synchronized void closeWindow() {
        cancelIdleClose();
        if (!windowOpen) {
            return;
        }
        windowOpen = false;
        identityManager.onAdPlaybackCloseAsync(windowKey, triggerCorrelationId);
    }

    private void armIdleClose() {
        if (closeHandler == null || idleTimeoutMs <= 0) {
            return;
        }
        // The pending close is removed first, so each piece of activity restarts the countdown;
        // touches at 0 s and 10 s lead to a close at 25 s.
        closeHandler.removeCallbacks(idleCloseRunnable);
        closeHandler.postDelayed(idleCloseRunnable, idleTimeoutMs);
    }

    private void cancelIdleClose() {
        if (closeHandler != null) {
            closeHandler.removeCallbacks(idleCloseRunnable);
        }
    }

    private boolean hasServerIdentity() {
        return !TextUtils.isEmpty(windowKey) && !TextUtils.isEmpty(triggerCorrelationId);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
