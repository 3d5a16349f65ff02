/*
 * Hosts an ad surface inside a caller-supplied FrameLayout. register creates a Controller for the
 * root and returns a positive token. attach binds a live runtime surface session to that
 * controller, and pause, resume, release and takeOverForFallback act on it by token. The static
 * registry maps tokens to weak controller references under a lock on CONTROLLERS, while the root's
 * view tag keeps each controller strongly reachable until close clears it. The controller renders
 * through the session's module once the root is attached, visible, focused and non-empty,
 * re-renders on size changes, and reports foreground transitions to the runtime as resume and
 * pause.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.SurfaceSession;
import com.tapsdk.tapad.internal.runtime.plugin.DefaultViewRenderer;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderActionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

public final class InlineAdSurfaceHost {

    private static final String TAG = "InlineAdSurfaceHost";
    /**
     * Starts at 1 so issued tokens are positive; find treats non-positive tokens as invalid.
     */
    private static final AtomicInteger NEXT_TOKEN = new AtomicInteger(1);
    /**
     * Weak values let controllers whose roots are gone drop out; cleared entries are purged lazily
     * by find and pruneLocked.
     */
    private static final SparseArray<WeakReference<Controller>> CONTROLLERS = new SparseArray<>();

    private InlineAdSurfaceHost() {
    }

    /**
     * Returns -1 for null arguments, otherwise a fresh positive token.
     */
    public static int register(FrameLayout root, AdType adType) {
        if (root == null || adType == null) {
            return -1;
        }
        int token = nextToken();
        Controller controller = new Controller(token, root, adType);
        synchronized (CONTROLLERS) {
            // Purging on each register keeps cleared entries from piling up when their tokens are
            // never looked up again.
            pruneLocked();
            CONTROLLERS.put(token, new WeakReference<>(controller));
        }
        // The tag is the strong reference that keeps the weakly registered controller alive for as
        // long as the root is.
        root.setTag(R.id.tapad_dirichlet_inline_surface_host_tag, controller);
        return token;
    }

    /**
     * Fails when the token is unknown, the controller is closed or already bound, or the session
     * cannot be attached; see Controller.bind.
     */
    public static boolean attach(int surfaceId, int hostToken) {
        Controller controller = find(hostToken);
        return controller != null && controller.bind(surfaceId);
    }

    /**
     * Unknown tokens are ignored; the pause itself is applied on the main thread.
     */
    public static void pause(int hostToken) {
        Controller controller = find(hostToken);
        if (controller != null) {
            controller.setOverlayPaused(true);
        }
    }

    public static void resume(int hostToken) {
        Controller controller = find(hostToken);
        if (controller != null) {
            controller.setOverlayPaused(false);
        }
    }

    /**
     * Unregisters first so the token resolves to nothing, then closes with destroy requested and
     * detaches the root. Because close touches views, the call is posted to the root's queue when
     * made off the main thread.
     */
    public static void release(int hostToken) {
        Controller controller = remove(hostToken);
        if (controller == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            controller.close(true, false);
        } else {
            controller.root.post(() -> controller.close(true, false));
        }
    }

    /**
     * Main-thread only: closes the controller without sending destroy and leaves the root in its
     * parent, handing it back so the caller can fill it with fallback content.
     */
    public static FrameLayout takeOverForFallback(int hostToken) {
        Controller controller = remove(hostToken);
        if (controller == null || Looper.myLooper() != Looper.getMainLooper()) {
            return null;
        }
        controller.close(false, true);
        return controller.root;
    }

    /**
     * Also deletes the entry when its referent has been cleared, so a stale token is not looked up
     * twice.
     */
    private static Controller find(int hostToken) {
        if (hostToken <= 0) {
            return null;
        }
        synchronized (CONTROLLERS) {
            WeakReference<Controller> reference = CONTROLLERS.get(hostToken);
            Controller controller = reference == null ? null : reference.get();
            if (controller == null) {
                CONTROLLERS.remove(hostToken);
            }
            return controller;
        }
    }

    /**
     * Drops the entry unconditionally and returns the controller if it is still reachable;
     * Controller.close calls it too, so a repeated remove does nothing.
     */
    private static Controller remove(int hostToken) {
        synchronized (CONTROLLERS) {
            WeakReference<Controller> reference = CONTROLLERS.get(hostToken);
            CONTROLLERS.remove(hostToken);
            return reference == null ? null : reference.get();
        }
    }

    /**
     * Caller must hold the CONTROLLERS lock; iterating from the end keeps removeAt from shifting
     * indices not yet visited.
     */
    private static void pruneLocked() {
        for (int index = CONTROLLERS.size() - 1; index >= 0; index--) {
            WeakReference<Controller> reference = CONTROLLERS.valueAt(index);
            if (reference == null || reference.get() == null) {
                CONTROLLERS.removeAt(index);
            }
        }
    }

    /**
     * Skips non-positive values after int overflow. When getAndIncrement returns Integer.MIN_VALUE
     * the counter holds MIN_VALUE + 1, the compareAndSet resets it to 1, and the next pass returns
     * 1. If another thread moved the counter first, the loop keeps drawing until a positive value
     * appears.
     */
    private static int nextToken() {
        while (true) {
            int current = NEXT_TOKEN.getAndIncrement();
            if (current > 0) {
                return current;
            }
            int previous = current + 1;
            NEXT_TOKEN.compareAndSet(previous, 1);
        }
    }

    /**
     * Owns one root's binding to one surface session and receives the session's callbacks as well
     * as the root's attach, layout and window focus events. Calls made off the main thread reach
     * it through posts to root in setOverlayPaused, finishSurface and release.
     */
    public static final class Controller implements SurfaceSession.CallbackHandler,
            View.OnAttachStateChangeListener, View.OnLayoutChangeListener, ViewTreeObserver.OnWindowFocusChangeListener {

        private final int token;
        private final FrameLayout root;
        private final AdType adType;
        private SurfaceSession session;
        private DefaultViewRenderer renderer;
        /**
         * -1 means unbound; bind sets both ids and close resets them.
         */
        private int surfaceId = -1;
        private int instanceId = -1;
        private boolean closed;
        /**
         * Size used by the last render call, so an unchanged size skips re-rendering.
         */
        private int lastWidth = -1;
        private int lastHeight = -1;
        /**
         * True once the module has been asked to render; it gates foreground reporting and the
         * destroy sent by close.
         */
        private boolean rendered;
        private boolean overlayPaused;
        /**
         * Last foreground state reported to the runtime, so only transitions produce resume or
         * pause calls.
         */
        private boolean foreground;
        private boolean observingWindowFocus;
        /**
         * Coalesces slot change notifications into at most one pending post of
         * providerActionUpdate.
         */
        private boolean providerActionUpdateScheduled;
        private ProviderActionSlots providerActionSlots;
        private ProviderActionSlots.Listener providerActionSlotsListener;
        /**
         * Media slot the provider was last fully bound to; a different slot forces a full rebind.
         */
        private View providerBoundMedia;
        private ProviderInteractionViews registeredProviderInteractionViews;
        /**
         * Clears the flag before rebinding so slot changes raised during the bind can schedule
         * another pass.
         */
        private final Runnable providerActionUpdate = () -> {
            providerActionUpdateScheduled = false;
            bindProviderSurface();
        };

        public Controller(int token, FrameLayout root, AdType adType) {
            this.token = token;
            this.root = root;
            this.adType = adType;
        }

        /**
         * One-shot: rejects when closed, given a negative id, or already bound. If the runtime
         * refuses the renderer, every field is rolled back to unbound and the renderer destroyed,
         * so a later bind may still succeed. Window focus is observed now only if the root is
         * already attached; otherwise onViewAttachedToWindow starts it. The render is posted so it
         * runs after the pending layout pass.
         */
        public boolean bind(int nextSurfaceId) {
            if (closed || nextSurfaceId < 0 || surfaceId >= 0) {
                return false;
            }
            DirichletRuntime runtime = DirichletRuntime.getInstance();
            SurfaceSession nextSession = runtime.surfaceSessions().getLive(nextSurfaceId);
            if (nextSession == null || nextSession.module() == null) {
                return false;
            }
            session = nextSession;
            surfaceId = nextSurfaceId;
            instanceId = nextSession.instanceId();
            renderer = new DefaultViewRenderer(root.getContext(), root);
            if (!runtime.attachSurfaceRenderer(surfaceId, renderer)) {
                renderer.destroy();
                renderer = null;
                session = null;
                surfaceId = -1;
                instanceId = -1;
                return false;
            }
            runtime.surfaceSessions().registerCallbackHandler(surfaceId, this);
            root.addOnAttachStateChangeListener(this);
            root.addOnLayoutChangeListener(this);
            if (root.isAttachedToWindow()) {
                observeWindowFocus();
            }
            root.post(this::renderIfReady);
            return true;
        }

        public void setOverlayPaused(boolean paused) {
            // Applied only on a real change while open, then followed by a foreground
            // re-evaluation so pausing the overlay pauses the runtime.
            Runnable update = () -> {
                if (!closed && overlayPaused != paused) {
                    overlayPaused = paused;
                    dispatchForeground();
                }
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                update.run();
            } else {
                root.post(update);
            }
        }

        /**
         * Any unmet precondition still re-evaluates foreground, since losing focus or visibility
         * must pause the runtime even without rendering.
         */
        private void renderIfReady() {
            if (closed
                    || session == null
                    || renderer == null
                    || !root.isAttachedToWindow()
                    || root.getWindowVisibility() != View.VISIBLE
                    || !root.hasWindowFocus()
                    || root.getWidth() <= 0
                    || root.getHeight() <= 0) {
                dispatchForeground();
                return;
            }

            int width = root.getWidth();
            int height = root.getHeight();
            // At the same size as the last render only foreground is updated; a layout pass that
            // keeps 1080x1920 does not render again.
            if (rendered && width == lastWidth && height == lastHeight) {
                dispatchForeground();
                return;
            }
            lastWidth = width;
            lastHeight = height;
            // rendered is set before dispatchForeground so the first render can report resume
            // before the module's render call.
            rendered = true;
            dispatchForeground();
            // Sizes go to the module in density-independent units, so 1080 px at density 3.0
            // becomes 360. A non-positive density is treated as 1 to avoid dividing by zero or
            // flipping the sign.
            float density = root.getResources().getDisplayMetrics().density;
            if (density <= 0) {
                density = 1f;
            }
            // Sessions that name no render function use the splash entry point.
            String function = session.wasmFunction();
            if (function == null || function.length() == 0) {
                function = "ad_render_splash";
            }
            session.module().callVoid(function, instanceId, surfaceId, width / density, height / density);
        }

        /**
         * Idempotent through closed, which also makes posted renders and callbacks bail out.
         * destroy is sent only when requested, something was rendered and the instance is still
         * live. The callback handler is unregistered and the renderer detached before the session
         * is destroyed, and the renderer itself is destroyed last. With keepRoot false the root is
         * removed from its parent, or emptied when that parent is not a ViewGroup.
         */
        public void close(boolean sendOnClose, boolean keepRoot) {
            if (closed) {
                return;
            }
            closed = true;
            InlineAdSurfaceHost.remove(token);
            stopObservingWindowFocus();
            root.removeOnAttachStateChangeListener(this);
            root.removeOnLayoutChangeListener(this);
            stopObservingProviderActionSlots();
            DefaultViewRenderer currentRenderer = renderer;
            renderer = null;
            providerBoundMedia = null;
            if (surfaceId >= 0) {
                DirichletRuntime runtime = DirichletRuntime.getInstance();
                if (sendOnClose && rendered && runtime.isInstanceLive(instanceId)) {
                    runtime.triggerDestroy(instanceId, surfaceId);
                }
                runtime.surfaceSessions().unregisterCallbackHandler(surfaceId, this);
                if (currentRenderer != null) {
                    runtime.detachSurfaceRenderer(surfaceId, currentRenderer);
                }
                runtime.destroySurfaceSessionFromActivity(surfaceId);
            }
            if (currentRenderer != null) {
                currentRenderer.destroy();
            }
            if (!keepRoot) {
                if (root.getParent() instanceof ViewGroup) {
                    ((ViewGroup) root.getParent()).removeView(root);
                } else {
                    root.removeAllViews();
                }
            }
            // Clearing the tag drops the strong reference, letting the controller be collected.
            root.setTag(R.id.tapad_dirichlet_inline_surface_host_tag, null);
            session = null;
            surfaceId = -1;
            instanceId = -1;
        }

        @Override
        public void onSurfaceCallback(String event, String payload) {
            if (closed) {
                return;
            }
            // Routes runtime events: internal WebView requests, provider splash readiness, fatal
            // core errors for splash providers, and ad close; other events are ignored.
            if (InternalWebViewCallbackActuator.handles(event)) {
                InternalWebViewCallbackActuator.open(root.getContext(), payload, adType, instanceId, surfaceId);
                return;
            }
            if ("onProviderSplashSurfaceReady".equals(event)) {
                bindProviderSurface();
                return;
            }
            if ("onCoreRuntimeFatal".equals(event) && session != null && session.adImpl() instanceof SplashProviderHost) {
                ((SplashProviderHost) session.adImpl()).onSplashCoreUnavailable();
                return;
            }
            if ("onAdClose".equals(event)) {
                // Posted, so close runs later on the root's thread after this callback returns; it
                // sends destroy and removes the root.
                root.post(() -> close(true, false));
            }
        }

        @Override
        public void finishSurface() {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                close(false, false);
            } else {
                root.post(() -> close(false, false));
            }
        }

        @Override
        public boolean isSurfaceGone() {
            return closed;
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            observeWindowFocus();
            root.post(this::renderIfReady);
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            // The focus observer belongs to the window being left, so observation stops here and
            // restarts in onViewAttachedToWindow.
            dispatchForeground();
            stopObservingWindowFocus();
        }

        @Override
        public void onLayoutChange(
                View view,
                int left,
                int top,
                int right,
                int bottom,
                int oldLeft,
                int oldTop,
                int oldRight,
                int oldBottom
        ) {
            // Compares only widths and heights; a move without a resize just re-evaluates
            // foreground.
            if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) {
                dispatchForeground();
                return;
            }
            root.post(this::renderIfReady);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            dispatchForeground();
            // Gaining focus may complete the render preconditions, so a render is attempted.
            if (hasFocus) {
                root.post(this::renderIfReady);
            }
        }

        /**
         * Reports only transitions. When the root is rendered, attached, visible and focused and
         * overlayPaused is false, next is true, and if foreground was false triggerResume is sent
         * once. While unbound nothing is recorded, so the first bound evaluation still reports.
         */
        private void dispatchForeground() {
            boolean next = !closed
                    && !overlayPaused
                    && rendered
                    && root.isAttachedToWindow()
                    && root.getWindowVisibility() == View.VISIBLE
                    && root.hasWindowFocus();
            if (next == foreground) {
                return;
            }
            if (instanceId < 0 || surfaceId < 0) {
                return;
            }
            foreground = next;
            DirichletRuntime runtime = DirichletRuntime.getInstance();
            if (next) {
                runtime.triggerResume(instanceId, surfaceId);
            } else {
                runtime.triggerPause(instanceId, surfaceId);
            }
        }

        private void observeWindowFocus() {
            if (observingWindowFocus) {
                return;
            }
            ViewTreeObserver observer = root.getViewTreeObserver();
            // A dead observer is skipped without setting the flag, so the next attach tries again.
            if (observer.isAlive()) {
                observer.addOnWindowFocusChangeListener(this);
                observingWindowFocus = true;
            }
        }

        private void stopObservingWindowFocus() {
            if (!observingWindowFocus) {
                return;
            }
            ViewTreeObserver observer = root.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnWindowFocusChangeListener(this);
            }
            // Cleared even for a dead observer so observeWindowFocus can register on the current
            // one.
            observingWindowFocus = false;
        }

        /**
         * Only for sessions whose adImpl is a SplashProviderHost. The first bind, or a new media
         * slot, triggers a full bindSplashSurface and starts watching the action slots. Afterwards
         * an unchanged view set does nothing, and a changed one is offered to
         * updateSplashInteractionViews. If that returns false the registered set stays as it was,
         * so the next slot change compares against it again. Any Throwable is reported as a bind
         * failure using its message or its class name.
         */
        private void bindProviderSurface() {
            if (session == null || !(session.adImpl() instanceof SplashProviderHost)) {
                return;
            }
            SplashProviderHost providerHost = (SplashProviderHost) session.adImpl();
            View mediaSlot = renderer.findViewByDebugKey("splash.role.media");
            if (mediaSlot == null) {
                providerHost.onSplashSurfaceBindFailed("Splash media slot is unavailable");
                return;
            }
            ProviderInteractionViews interactionViews = renderer.getProviderActionSlots()
                    .snapshot(root);
            // Ownership of every snapshot view is transferred before binding, even on passes that
            // end up unchanged.
            for (View actionView : interactionViews.allViews()) {
                ProviderInteractionOwnership.transfer(actionView);
            }
            try {
                if (providerBoundMedia != mediaSlot) {
                    providerHost.bindSplashSurface(
                            root.getContext(),
                            root,
                            mediaSlot,
                            interactionViews,
                            renderer.getProviderAttributionSlots()
                    );
                    providerBoundMedia = mediaSlot;
                    observeProviderActionSlots(renderer.getProviderActionSlots());
                    registeredProviderInteractionViews = interactionViews;
                    return;
                }
                if (interactionViews.sameViews(registeredProviderInteractionViews)) {
                    return;
                }
                if (providerHost.updateSplashInteractionViews(interactionViews)) {
                    registeredProviderInteractionViews = interactionViews;
                    return;
                }
            } catch (Throwable throwable) {
                providerHost.onSplashSurfaceBindFailed(throwable.getMessage() == null
                        ? throwable.getClass().getSimpleName()
                        : throwable.getMessage());
            }
        }

        private void observeProviderActionSlots(ProviderActionSlots slots) {
            // Re-registers only when the slots object changes, so repeated binds do not stack
            // listeners.
            if (providerActionSlots == slots && providerActionSlotsListener != null) {
                return;
            }
            stopObservingProviderActionSlots();
            providerActionSlots = slots;
            providerActionSlotsListener = ignored -> scheduleProviderActionUpdate();
            slots.addListener(providerActionSlotsListener);
        }

        private void scheduleProviderActionUpdate() {
            if (closed || providerActionUpdateScheduled) {
                return;
            }
            providerActionUpdateScheduled = true;
            root.post(providerActionUpdate);
        }

        private void stopObservingProviderActionSlots() {
            // Cancels any pending rebind and forgets the registered views, so the next bind
            // compares against nothing.
            root.removeCallbacks(providerActionUpdate);
            providerActionUpdateScheduled = false;
            if (providerActionSlots != null && providerActionSlotsListener != null) {
                providerActionSlots.removeListener(providerActionSlotsListener);
            }
            providerActionSlots = null;
            providerActionSlotsListener = null;
            registeredProviderInteractionViews = null;
        }
    }
}
