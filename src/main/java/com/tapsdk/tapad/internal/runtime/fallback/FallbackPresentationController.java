/*
 * Drives one fallback presentation whose decisions come from a native runtime. Each public call
 * posts work to the main dispatcher, which calls a RuntimePort method and applies the returned
 * EffectBatch: it sets the state, then runs the effects in order (arm a watchdog, render, or
 * terminate). Every field change happens inside a callback given to mainDispatcher.post, and the
 * volatile state lets getState be read from elsewhere. start must come first, from IDLE, while
 * close and renderer failures count only while PRESENTING. Termination runs at most once and tears
 * down the watchdog, renderer and native session before notifying the listener.
 */
package com.tapsdk.tapad.internal.runtime.fallback;

import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol.FallbackEffectOpcode;
import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol.FallbackPresentationState;
import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol.FallbackTerminalReason;

public final class FallbackPresentationController {
    /**
     * Passed on every RuntimePort call to name the native session; the validating constructor
     * requires both to be positive.
     */
    private final int instanceId;
    private final int surfaceId;
    private final RuntimePort runtime;
    private final Renderer renderer;
    private final TerminalListener terminalListener;
    private final Clock clock;
    private final MainDispatcher mainDispatcher;
    private final Scheduler scheduler;

    /**
     * Volatile so getState can read it off the main queue; it is only written inside posted
     * callbacks.
     */
    private volatile State state = State.IDLE;
    /**
     * Bumped on every arm and every cancel; a scheduled callback carries the value from arming
     * time and does nothing once they differ.
     */
    private long watchdogGeneration;
    private Cancellable watchdog;
    /**
     * Elapsed-realtime timestamp taken when rendering is requested; close measures the user's
     * close time from it.
     */
    private long presentedAtElapsedMs;
    /**
     * These three flags make terminate, destroyRenderer and releaseRustSession run their work at
     * most once, whatever order destroy and terminal batches arrive in.
     */
    private boolean terminalDelivered;
    private boolean rustSessionReleased;
    private boolean rendererDestroyed;

    /**
     * Same as the validating constructor, but bound to the JNI-backed NativeRuntimePort singleton.
     */
    public FallbackPresentationController(
            int instanceId,
            int surfaceId,
            Renderer renderer,
            TerminalListener terminalListener,
            Clock clock,
            MainDispatcher mainDispatcher,
            Scheduler scheduler
    ) {
        this(
                instanceId,
                surfaceId,
                NativeRuntimePort.INSTANCE,
                renderer,
                terminalListener,
                clock,
                mainDispatcher,
                scheduler
        );
    }

    /**
     * Applies one native decision; effects run in batch order, so a start batch arms the watchdog
     * before rendering.
     */
    private void apply(FallbackPresentationRuntime.EffectBatch batch) {
        State nextState = State.fromRust(batch.state);
        // A state code outside IDLE, PRESENTING and TERMINAL ends the presentation rather than
        // leaving it in an unknown state.
        if (nextState == null) {
            failOpen(TerminalReason.RENDERER_FAILED);
            return;
        }
        state = nextState;
        for (FallbackPresentationRuntime.Effect effect : batch.effects) {
            if (effect.opcode == FallbackEffectOpcode.ARM_WATCHDOG) {
                armWatchdog(effect.value);
            } else if (effect.opcode == FallbackEffectOpcode.RENDER_PACKAGE_IMAGE) {
                render(effect.value);
            } else if (effect.opcode == FallbackEffectOpcode.TERMINAL) {
                // A code that matches no reason gives null here, which TerminalResult reports as
                // RENDERER_FAILED.
                terminate(TerminalReason.fromStableCode(effect.value));
            } else {
                failOpen(TerminalReason.RENDERER_FAILED);
                return;
            }
            // Once terminated, the renderer and session are gone, so later effects in the same
            // batch must not run.
            if (terminalDelivered) {
                return;
            }
        }
    }

    /**
     * Replaces any armed watchdog; delayMs comes from the ARM_WATCHDOG effect, which decode
     * requires to be nonzero.
     */
    private void armWatchdog(final int delayMs) {
        cancelWatchdog();
        final long generation = ++watchdogGeneration;
        try {
            // The scheduler thread only posts, so the generation check and the native call happen
            // on the main queue. For example, if arming records generation 3 and a later cancel
            // makes it 4, the late callback sees 3 != 4 and exits.
            watchdog = scheduler.schedule(() -> postToMain(() -> watchdog(generation)), delayMs);
            if (watchdog == null) {
                throw new IllegalStateException("fallback scheduler returned null");
            }
        } catch (RuntimeException error) {
            // A scheduler failure is reported as a renderer failure, so the native runtime decides
            // the outcome, and only while still PRESENTING.
            rendererFailed();
        }
    }

    /**
     * The generation is bumped before cancel so that a callback already queued on the main
     * dispatcher, which cancel can no longer stop, is ignored.
     */
    private void cancelWatchdog() {
        watchdogGeneration++;
        Cancellable stale = watchdog;
        watchdog = null;
        if (stale != null) {
            try {
                stale.cancel();
            } catch (RuntimeException ignored) {
                // Generation checks keep late callbacks harmless.
            }
        }
    }

    /**
     * The flag is set before the call, so a renderer whose destroy throws is still never destroyed
     * twice.
     */
    private void destroyRenderer() {
        if (!rendererDestroyed) {
            rendererDestroyed = true;
            try {
                renderer.destroy();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Every non-start native call goes through here, so a DispatchException always ends as
     * RENDERER_FAILED instead of escaping the posted callback.
     */
    private void dispatch(RuntimeCall call) {
        try {
            apply(call.call());
        } catch (FallbackPresentationRuntime.DispatchException error) {
            failOpen(TerminalReason.RENDERER_FAILED);
        }
    }

    private void failOpen(TerminalReason reason) {
        terminate(reason == null ? TerminalReason.RENDERER_FAILED : reason);
    }

    private void postToMain(Runnable callback) {
        try {
            mainDispatcher.post(callback);
        } catch (RuntimeException ignored) {
            // Rejected main-queue inputs cannot mutate the owner.
        }
    }

    /**
     * Tells the native side to destroy the session and discards the returned batch, because this
     * runs as part of teardown.
     */
    private void releaseRustSession() {
        if (!rustSessionReleased) {
            rustSessionReleased = true;
            try {
                runtime.destroy(instanceId, surfaceId);
            } catch (FallbackPresentationRuntime.DispatchException ignored) {
            }
        }
    }

    /**
     * layoutTimeoutMs is the RENDER_PACKAGE_IMAGE effect value. The timestamp is taken before
     * calling the renderer, so close time covers the whole render.
     */
    private void render(int layoutTimeoutMs) {
        presentedAtElapsedMs = clock.elapsedRealtimeMillis();
        try {
            renderer.render(layoutTimeoutMs, new RenderListener() {
                @Override
                public void onClose() {
                    close();
                }

                @Override
                public void onFailed() {
                    rendererFailed();
                }
            });
        } catch (RuntimeException error) {
            rendererFailed();
        }
    }

    /**
     * May be called from a renderer callback on any thread, so the check runs after posting;
     * failures arriving after close or termination are dropped.
     */
    private void rendererFailed() {
        postToMain(() -> {
            if (state != State.PRESENTING || terminalDelivered) {
                return;
            }
            dispatch(() -> runtime.rendererFailed(instanceId, surfaceId));
        });
    }

    /**
     * Order: mark terminal first so re-entrant calls return, then stop the watchdog, destroy the
     * renderer, release the session, and notify the listener last.
     */
    private void terminate(TerminalReason reason) {
        if (terminalDelivered) {
            return;
        }
        terminalDelivered = true;
        state = State.TERMINAL;
        cancelWatchdog();
        destroyRenderer();
        // DESTROYED is taken to mean the native session is already gone: destroy() reaches here
        // from IDLE, or through its own runtime.destroy dispatch. So only the flag is set.
        if (reason == TerminalReason.DESTROYED) {
            rustSessionReleased = true;
        } else {
            releaseRustSession();
        }
        try {
            terminalListener.onTerminal(new TerminalResult(reason));
        } catch (RuntimeException ignored) {
            // A consumer failure cannot corrupt the terminal transaction.
        }
    }

    /**
     * Runs on the main queue; a stale generation or an already delivered terminal means the
     * timeout no longer applies.
     */
    private void watchdog(long generation) {
        if (generation != watchdogGeneration || terminalDelivered) {
            return;
        }
        dispatch(() -> runtime.watchdog(instanceId, surfaceId));
    }

    /** User close reports the time since render, measured on the elapsed-realtime clock. */
    public void close() {
        postToMain(() -> {
            if (state != State.PRESENTING || terminalDelivered) {
                return;
            }
            long nowMs = clock.elapsedRealtimeMillis();
            // Clamps a clock going backwards to 0 and caps at Integer.MAX_VALUE. For example,
            // rendered at 1000 and closed at 4500 gives 3500 ms.
            long elapsedMs = nowMs >= presentedAtElapsedMs ? nowMs - presentedAtElapsedMs : 0L;
            int closeTimeMs = elapsedMs > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) elapsedMs;
            dispatch(() -> runtime.close(instanceId, surfaceId, closeTimeMs));
        });
    }

    /**
     * After termination this only finishes any pending teardown. From IDLE no native call is made.
     * Otherwise the native runtime produces the terminal batch.
     */
    public void destroy() {
        postToMain(() -> {
            if (terminalDelivered) {
                releaseRustSession();
                destroyRenderer();
            } else if (state == State.IDLE) {
                failOpen(TerminalReason.DESTROYED);
            } else {
                dispatch(() -> runtime.destroy(instanceId, surfaceId));
            }
        });
    }

    public State getState() {
        return state;
    }

    /**
     * Start is accepted only from IDLE. The protocol bytes are copied before
     * posting; any dispatch or start-batch failure terminates as RENDERER_FAILED.
     */
    public void start(byte[] launchProtocol) {
        // Cloned on the caller's thread, so changes the caller makes before the posted start runs
        // cannot reach the native call.
        final byte[] protocol = launchProtocol == null ? null : launchProtocol.clone();
        postToMain(() -> {
        if (state != State.IDLE || terminalDelivered) {
            return;
        }
        try {
            FallbackPresentationRuntime.EffectBatch batch =
                    runtime.start(instanceId, surfaceId, clock.currentTimeMillis(), protocol);
            // Checked here as well, since a RuntimePort other than the native one need not run
            // decodeResult's start check.
            if (!FallbackPresentationRuntime.validStartBatch(batch)) {
                failOpen(TerminalReason.RENDERER_FAILED);
            } else {
                apply(batch);
            }
        } catch (FallbackPresentationRuntime.DispatchException error) {
            failOpen(TerminalReason.RENDERER_FAILED);
        }
        });
    }

    public void resume() {}

    public void pause() {}

    /**
     * Fails fast on non-positive ids or any null dependency, so later code never null-checks them.
     */
    public FallbackPresentationController(
            int instanceId,
            int surfaceId,
            RuntimePort runtime,
            Renderer renderer,
            TerminalListener terminalListener,
            Clock clock,
            MainDispatcher mainDispatcher,
            Scheduler scheduler
    ) {
        if (instanceId <= 0
                || surfaceId <= 0
                || runtime == null
                || renderer == null
                || terminalListener == null
                || clock == null
                || mainDispatcher == null
                || scheduler == null) {
            throw new IllegalArgumentException("invalid fallback dependencies");
        }
        this.instanceId = instanceId;
        this.surfaceId = surfaceId;
        this.runtime = runtime;
        this.renderer = renderer;
        this.terminalListener = terminalListener;
        this.clock = clock;
        this.mainDispatcher = mainDispatcher;
        this.scheduler = scheduler;
    }

    /**
     * Boundary to the native owner. Each call returns the next EffectBatch or throws
     * DispatchException, which the controller turns into RENDERER_FAILED.
     */
    public interface RuntimePort {
        FallbackPresentationRuntime.EffectBatch start(
                int instanceId,
                int surfaceId,
                long nowMs,
                byte[] launchProtocol
        ) throws FallbackPresentationRuntime.DispatchException;

        FallbackPresentationRuntime.EffectBatch watchdog(int instanceId, int surfaceId)
                throws FallbackPresentationRuntime.DispatchException;

        FallbackPresentationRuntime.EffectBatch rendererFailed(int instanceId, int surfaceId)
                throws FallbackPresentationRuntime.DispatchException;

        FallbackPresentationRuntime.EffectBatch close(
                int instanceId,
                int surfaceId,
                int elapsedMs
        ) throws FallbackPresentationRuntime.DispatchException;

        FallbackPresentationRuntime.EffectBatch destroy(int instanceId, int surfaceId)
                throws FallbackPresentationRuntime.DispatchException;
    }

    /**
     * Stateless forwarder to the static JNI adapter, shared through INSTANCE.
     */
    public static final class NativeRuntimePort implements RuntimePort {
        static final NativeRuntimePort INSTANCE = new NativeRuntimePort();

        private NativeRuntimePort() {
        }

        @Override
        public FallbackPresentationRuntime.EffectBatch start(
                int instanceId,
                int surfaceId,
                long nowMs,
                byte[] launchProtocol
        )
                throws FallbackPresentationRuntime.DispatchException {
            return FallbackPresentationRuntime.start(
                    instanceId,
                    surfaceId,
                    nowMs,
                    launchProtocol
            );
        }

        @Override
        public FallbackPresentationRuntime.EffectBatch watchdog(int instanceId, int surfaceId)
                throws FallbackPresentationRuntime.DispatchException {
            return FallbackPresentationRuntime.watchdog(instanceId, surfaceId);
        }

        @Override
        public FallbackPresentationRuntime.EffectBatch rendererFailed(int instanceId, int surfaceId)
                throws FallbackPresentationRuntime.DispatchException {
            return FallbackPresentationRuntime.rendererFailed(instanceId, surfaceId);
        }

        @Override
        public FallbackPresentationRuntime.EffectBatch close(
                int instanceId,
                int surfaceId,
                int elapsedMs
        ) throws FallbackPresentationRuntime.DispatchException {
            return FallbackPresentationRuntime.close(
                    instanceId,
                    surfaceId,
                    elapsedMs
            );
        }

        @Override
        public FallbackPresentationRuntime.EffectBatch destroy(int instanceId, int surfaceId)
                throws FallbackPresentationRuntime.DispatchException {
            return FallbackPresentationRuntime.destroy(instanceId, surfaceId);
        }
    }

    /**
     * Lets dispatch wrap each port call with the same failure handling.
     */
    public interface RuntimeCall {
        FallbackPresentationRuntime.EffectBatch call()
                throws FallbackPresentationRuntime.DispatchException;
    }

    /**
     * Listener callbacks lead to close and rendererFailed, both of which post before touching
     * state.
     */
    public interface Renderer {
        void render(int layoutTimeoutMs, RenderListener listener);

        void destroy();
    }

    public interface RenderListener {
        void onClose();

        void onFailed();
    }

    public interface MainDispatcher {
        void post(Runnable callback);
    }

    public interface Clock {
        long currentTimeMillis();

        long elapsedRealtimeMillis();
    }

    /**
     * A null Cancellable is treated by armWatchdog as a scheduling failure.
     */
    public interface Scheduler {
        Cancellable schedule(Runnable callback, long delayMs);
    }

    public interface Cancellable {
        void cancel();
    }

    public interface TerminalListener {
        void onTerminal(TerminalResult result);
    }

    public enum State {
        IDLE,
        PRESENTING,
        TERMINAL;

        /**
         * Returns null for an unknown code; apply treats that as a failure.
         */
        public static State fromRust(int stableCode) {
            if (stableCode == FallbackPresentationState.IDLE) {
                return IDLE;
            }
            if (stableCode == FallbackPresentationState.PRESENTING) {
                return PRESENTING;
            }
            if (stableCode == FallbackPresentationState.TERMINAL) {
                return TERMINAL;
            }
            return null;
        }
    }

    public enum TerminalReason {
        CLOSED(FallbackTerminalReason.CLOSED),
        WATCHDOG(FallbackTerminalReason.WATCHDOG),
        INVALID_SPEC(FallbackTerminalReason.INVALID_SPEC),
        ASSET_UNAVAILABLE(FallbackTerminalReason.ASSET_UNAVAILABLE),
        RENDERER_FAILED(FallbackTerminalReason.RENDERER_FAILED),
        DESTROYED(FallbackTerminalReason.DESTROYED);

        private final int stableCode;

        TerminalReason(int stableCode) {
            this.stableCode = stableCode;
        }

        public int getStableCode() {
            return stableCode;
        }

        /**
         * Linear search over the six reasons; returns null when none matches.
         */
        public static TerminalReason fromStableCode(int stableCode) {
            for (TerminalReason reason : values()) {
                if (reason.stableCode == stableCode) {
                    return reason;
                }
            }
            return null;
        }
    }

    public static final class TerminalResult {
        private final TerminalReason reason;

        /**
         * A null reason is reported as RENDERER_FAILED, so listeners never see null.
         */
        public TerminalResult(TerminalReason reason) {
            this.reason = reason == null ? TerminalReason.RENDERER_FAILED : reason;
        }

        public TerminalReason getReason() {
            return reason;
        }
    }
}
