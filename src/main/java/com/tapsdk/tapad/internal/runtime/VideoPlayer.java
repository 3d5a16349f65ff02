/*
 * Plays videos through Android MediaPlayer instances, each tracked by an integer handle. Each
 * handle maps to a PlayerInfo record that pairs a pooled player with a VideoHostView, which
 * supplies the surface to render into. A surface-ready callback from the host sets the data source
 * and starts an asynchronous prepare guarded by a timeout. Play requests made before the player is
 * prepared or before a surface exists are queued as pending flags and started later from the
 * prepared or surface-ready callbacks. Errors and prepare timeouts retry up to three times before
 * a single terminal error is reported, and lost SurfaceView surfaces get delayed recovery
 * attempts. All players share one audio-focus grant and the main-thread handler, and each playing
 * player runs its own progress-polling thread.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.internal.video.MediaPlayerPool;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * MediaPlayer based runtime video player.
 * Manages multiple players keyed by handle and dispatches events to the registered callbacks.
 *
 * Supports two rendering modes:
 * - SurfaceView mode (default)
 * - TextureView mode
 *
 * Players are acquired from and returned to MediaPlayerPool.
 */
public class VideoPlayer {

    private static final String TAG = "VideoPlayer";
    private static final int MAX_RETRY_COUNT = 3;
    private static final long RETRY_DELAY_BASE_MS = 1000;  // Base delay for linear backoff
    private static final long PREPARE_TIMEOUT_MS = 30_000;  // 30s timeout for prepare
    /**
     * Progress is polled four times per second; each poll posts one progress callback to the main
     * thread.
     */
    private static final long PROGRESS_UPDATE_INTERVAL_MS = 250;
    /**
     * Applies only in SurfaceView mode: once playback reaches 0.05 s with no first-frame signal
     * yet, the progress loop dispatches the first frame itself.
     */
    private static final float FIRST_FRAME_PROGRESS_FALLBACK_SECONDS = 0.05f;
    private static final long SURFACE_RECOVERY_DELAY_MS = 120;
    private static final int MAX_SURFACE_RECOVERY_COUNT = 3;
    /**
     * A single daemon thread runs player releases one at a time, in the order they were submitted,
     * off the calling thread; being a daemon, it does not keep the process alive.
     */
    private static final ExecutorService PLAYER_RELEASE_EXECUTOR =
        Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "DirichletVideoRelease");
            thread.setDaemon(true);
            return thread;
        });

    public interface PreparedCallback {
        void onPrepared(int handle);
    }

    /**
     * Position and duration are in seconds, converted from the player's milliseconds by dividing
     * by 1000.
     */
    public interface ProgressCallback {
        void onProgress(int handle, float position, float duration);
    }

    public interface CompleteCallback {
        void onComplete(int handle);
    }

    public interface ErrorCallback {
        void onError(int handle, int errorCode, String errorMessage);
    }

    public interface SizeCallback {
        void onSize(int handle, int width, int height);
    }

    /**
     * Fires before each retry attempt; the error code is -1 when the retry was caused by a prepare
     * timeout rather than a player error.
     */
    public interface RetryCallback {
        void onRetry(int handle, int errorCode, String reason);
    }

    /**
     * Fires once per cycle of firstFrameRendered; that flag is cleared on errors, surface loss and
     * resets, so a handle can report a first frame again afterwards.
     */
    public interface FirstFrameCallback {
        void onFirstFrame(int handle);
    }

    @SuppressWarnings("unused")
    public static class PlayerInfo {
        MediaPlayer player;
        VideoHostView videoView;
        String url;
        boolean looping;
        boolean playing;
        boolean prepared;
        /**
         * Once true, the record is never revived, and every handler, callback and scheduled
         * runnable returns early.
         */
        volatile boolean released;
        /**
         * Holds the volume set per player; setAllVolume multiplies it by the audio-focus factor.
         */
        float volume = 1.0f;
        /**
         * Counts the retries used so far. It returns to 0 only when a first frame is dispatched,
         * so three failures before any frame is shown make the fourth failure terminal.
         */
        int retryCount = 0;
        /**
         * Set by pauseAllInternal and consumed by resumeAllInternal, so a focus gain restarts only
         * the players that focus loss paused.
         */
        boolean wasPlayingBeforePause = false;
        // true = TextureView, false = SurfaceView.
        boolean useTextureView;
        /**
         * True from an error until retryPlayback runs. While it is set, further player errors are
         * ignored and the position and duration getters return 0.
         */
        boolean recoveringFromError = false;
        // Volatile: progress thread reads these, main thread writes them.
        volatile Thread progressThread;
        volatile boolean stopProgressUpdates;
        volatile boolean firstFrameRendered;
        volatile boolean terminalErrorReported;
        // Cached video dimensions for resize-detection; 0 = not yet known
        int videoWidth;
        int videoHeight;
        /**
         * True once setDataSource has succeeded. resetToIdle clears it, which makes the next
         * surface-ready or play call prepare again.
         */
        boolean dataSourceSet;
        boolean surfaceReady;
        /**
         * A play request that could not start yet; it is honoured by onPrepared or
         * handleSurfaceReady.
         */
        boolean pendingPlay;
        /**
         * Playback that was interrupted by surface loss or focus loss; handleSurfaceReady resumes
         * it in preference to a pending play.
         */
        boolean pendingResume;
        Runnable retryRunnable;
        Runnable prepareTimeoutRunnable;  // Timeout for prepareAsync() call
        Runnable surfaceRecoveryRunnable;
        /**
         * Counts surface recovery attempts since the last reset, capped at
         * MAX_SURFACE_RECOVERY_COUNT. Surface-ready, host attach, host visible and explicit play
         * or resume reset it to 0.
         */
        int surfaceRecoveryCount;

        /**
         * Only VideoPlayer creates records.
         */
        private PlayerInfo() {}
    }

    /**
     * All retry, timeout, surface-recovery and progress runnables run on this main-looper handler,
     * so their state changes happen on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by synchronizing on the map itself; every public accessor takes that lock.
     */
    private final SparseArray<PlayerInfo> mPlayers = new SparseArray<>();
    /**
     * Starts at 1 and is shared by allocateHandle and createInternal, so handles from either path
     * never collide.
     */
    private final AtomicInteger mHandleGenerator = new AtomicInteger(1);
    private final Context mContext;
    private final AudioManager mAudioManager;
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
    /**
     * One flag covers all players, because a single focus grant is shared.
     */
    private boolean mHasAudioFocus = false;

    private PreparedCallback mPreparedCallback;
    private ProgressCallback mProgressCallback;
    private CompleteCallback mCompleteCallback;
    private ErrorCallback mErrorCallback;
    private RetryCallback mRetryCallback;
    private SizeCallback mSizeCallback;
    private FirstFrameCallback mFirstFrameCallback;

    public VideoPlayer(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // One focus grant is shared by all players. Ducking drops every player to 20% of its
        // stored volume, and gain restores each player's stored info.volume.
        mAudioFocusListener = focusChange -> {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    mHasAudioFocus = true;
                    // A factor of 1.0 restores each player to its own stored volume;
                    // resumeAllInternal then restarts only the players that were flagged as
                    // paused.
                    setAllVolume(1.0f);
                    resumeAllInternal();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    mHasAudioFocus = false;
                    pauseAllInternal(true);  // focus is gone, abandon it
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Pause without abandoning focus; wasPlayingBeforePause flags
                    // are restored on AUDIOFOCUS_GAIN.
                    pauseAllInternal(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    setAllVolume(0.2f);
                    break;
                default:
                    break;
            }
        };

        // Warm up the MediaPlayer pool for better first-video performance
        // Schedule after a slight delay to not block initialization
        mMainHandler.postDelayed(() -> {
            MediaPlayerPool.getInstance().warmUp(2);
        }, 1000);
    }

    /**
     * Does nothing unless focus is held, so repeated calls are harmless.
     */
    private void abandonAudioFocus() {
        if (mHasAudioFocus) {
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
            mHasAudioFocus = false;
        }
    }

    /**
     * The three cancel helpers share a pattern: remove the pending runnable from the handler and
     * null the field, so a later schedule starts fresh and a second cancel does nothing.
     */
    private void cancelRetry(PlayerInfo info) {
        if (info.retryRunnable != null) {
            mMainHandler.removeCallbacks(info.retryRunnable);
            info.retryRunnable = null;
        }
    }

    private void cancelPrepareTimeout(PlayerInfo info) {
        if (info.prepareTimeoutRunnable != null) {
            mMainHandler.removeCallbacks(info.prepareTimeoutRunnable);
            info.prepareTimeoutRunnable = null;
        }
    }

    private void cancelSurfaceRecovery(PlayerInfo info) {
        if (info.surfaceRecoveryRunnable != null) {
            mMainHandler.removeCallbacks(info.surfaceRecoveryRunnable);
            info.surfaceRecoveryRunnable = null;
        }
    }

    /**
     * Detaches every listener so that a player going back to the pool can no longer call into this
     * record. Throwables are swallowed because the player may be in any state.
     */
    private void clearPlayerCallbacks(MediaPlayer player) {
        try {
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.setOnInfoListener(null);
            player.setOnVideoSizeChangedListener(null);
            player.setOnBufferingUpdateListener(null);
            player.setOnSeekCompleteListener(null);
            player.setOnTimedTextListener(null);
        } catch (Throwable ignored) {}
    }

    /**
     * Each detach has its own try, so a failure in setDisplay does not skip setSurface.
     */
    private void clearPlayerSurface(MediaPlayer player) {
        try {
            player.setDisplay(null);
        } catch (Throwable ignored) {}
        try {
            player.setSurface(null);
        } catch (Throwable ignored) {}
    }

    private int createInternal(String url, boolean useTextureView) {
        int handle = mHandleGenerator.getAndIncrement();
        createWithHandle(handle, url, useTextureView);
        return handle;
    }

    private VideoHostView createVideoView(boolean useTextureView) {
        return new VideoHostView(mContext, useTextureView);
    }

    /**
     * Order: build the host view, acquire a player (new if the pool gives none), wire player and
     * surface listeners, and only then publish the record under the map lock. Getters therefore
     * never see a half-built record.
     */
    private void createWithHandle(int handle, String url, boolean useTextureView) {
        PlayerInfo info = new PlayerInfo();
        info.url = url;
        info.useTextureView = useTextureView;

        // Always create a host view so a stable mount point exists
        // immediately, even before the source is ready.
        info.videoView = createVideoView(useTextureView);
        if (useTextureView) {
            // TextureView hosts start in the reset first-frame state; revealFirstFrame undoes it
            // once a frame is confirmed.
            info.videoView.resetFirstFrameVisibility();
        }

        // Acquire player from pool
        info.player = MediaPlayerPool.getInstance().acquire();
        if (info.player == null) {
            // Fallback to creating new player directly
            info.player = new MediaPlayer();
        }
        // A player taken from the pool could still carry an earlier volume.
        info.player.setVolume(1.0f, 1.0f);  // Reset volume

        setupPlayerListeners(handle, info);
        setupSurfaceCallbacks(handle, info);

        synchronized (mPlayers) {
            mPlayers.put(handle, info);
        }
    }

    /**
     * View changes must run on the main thread. The work runs inline when the caller is already on
     * the main looper, and is posted otherwise. It releases the host, drops its click and touch
     * listeners and removes it from its parent.
     */
    private void detachVideoView(View videoView) {
        if (videoView == null) {
            return;
        }
        Runnable detachRunnable = () -> {
            if (videoView instanceof VideoHostView) {
                ((VideoHostView) videoView).release();
            }
            videoView.setOnClickListener(null);
            videoView.setOnTouchListener(null);
            if (videoView.getParent() instanceof ViewGroup) {
                ((ViewGroup) videoView.getParent()).removeView(videoView);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            detachRunnable.run();
        } else {
            mMainHandler.post(detachRunnable);
        }
    }

    /**
     * Returns true when there is nothing left to wait for: the frame was already dispatched, or
     * the record is dead or failed. Returns false when a frame cannot count yet: not prepared,
     * recovering, or, for TextureView, no ready surface or not playing. On success it reveals the
     * view, resets retryCount so a later error gets a full three retries, and notifies the
     * callback. It is called from the rendering-start info event, from TextureView frames and from
     * the progress fallback.
     */
    private boolean dispatchFirstFrameRendered(int handle, PlayerInfo info, String source) {
        if (info == null || info.released || info.terminalErrorReported) {
            return true;
        }
        if (info.firstFrameRendered) {
            return true;
        }
        if (!info.prepared || info.recoveringFromError) {
            return false;
        }
        if (info.useTextureView && (!info.surfaceReady || !info.playing)) {
            return false;
        }
        info.firstFrameRendered = true;
        if (info.videoView != null) {
            info.videoView.revealFirstFrame();
        }
        info.retryCount = 0;
        if (mFirstFrameCallback != null) {
            mFirstFrameCallback.onFirstFrame(handle);
        }
        return true;
    }

    /**
     * Clears the first frame, then pauses a playing player and marks pendingResume, so the next
     * surface-ready resumes it instead of leaving it paused. scheduleSurfaceRecovery itself
     * ignores TextureView and idle records.
     */
    private void handleSurfaceLost(int handle, PlayerInfo info, int generation) {
        resetTextureFirstFrame(info);
        if (info.surfaceReady || info.playing) {
            info.surfaceReady = false;
            if (info.playing) {
                try {
                    info.player.pause();
                } catch (Exception ignored) {}
                info.pendingResume = true;
                info.playing = false;
                stopProgressUpdates(info);
            }
            scheduleSurfaceRecovery(handle, info, generation);
        } else {
            scheduleSurfaceRecovery(handle, info, generation);
        }
    }

    /**
     * Ignored after a terminal error. Otherwise it clears the recovery budget and marks the
     * surface ready. The first ready surface starts loading the url, so prepare always waits for a
     * surface. On a prepared player, a queued resume takes precedence over a queued play.
     */
    private void handleSurfaceReady(int handle, PlayerInfo info) {
        if (info.terminalErrorReported) {
            return;
        }
        cancelSurfaceRecovery(info);
        info.surfaceRecoveryCount = 0;
        info.surfaceReady = true;

        if (!info.dataSourceSet && info.url != null) {
            prepareWithTimeout(handle, info);
            return;
        }

        if (info.prepared && (info.pendingPlay || info.pendingResume)) {
            boolean shouldResume = info.pendingResume;
            info.pendingPlay = false;
            info.pendingResume = false;
            if (shouldResume) {
                resumePlayback(handle, info);
            } else {
                startPlayback(handle, info);
            }
        }
    }

    /**
     * Each surface callback carries the generation it was issued for. A mismatch with the host's
     * current generation means the callback is stale, and it is dropped.
     */
    private boolean isCurrentVideoView(PlayerInfo info, int generation) {
        return info != null && !info.released && info.videoView != null
            && info.videoView.getGeneration() == generation;
    }

    /**
     * An idle record with no source and nothing queued does not need a surface, so host attach and
     * visibility do not start recovery for it.
     */
    private boolean needsSurface(PlayerInfo info) {
        return info.dataSourceSet || info.prepared || info.pendingPlay || info.pendingResume;
    }

    /**
     * Affects only live players that are playing. wasPlayingBeforePause is set only when pause()
     * succeeded, but playing and the progress thread are cleared either way. Focus is abandoned
     * after the lock is released.
     */
    private void pauseAllInternal(boolean abandon) {
        synchronized (mPlayers) {
            for (int i = 0; i < mPlayers.size(); i++) {
                PlayerInfo info = mPlayers.valueAt(i);
                if (info != null && info.playing && !info.released && !info.terminalErrorReported) {
                    try {
                        info.player.pause();
                        info.wasPlayingBeforePause = true;
                    } catch (Exception ignored) {
                    } finally {
                        info.playing = false;
                        stopProgressUpdates(info);
                    }
                }
            }
        }
        if (abandon) {
            abandonAudioFocus();
        }
    }

    /**
     * The timeout is posted before prepareAsync and cancelled by onPrepared or by an error. On a
     * timeout with retries left, the retry runs immediately with no backoff. For example, a fourth
     * timeout after three retries reports a terminal error. An exception from setDataSource or
     * prepareAsync is terminal at once and leaves dataSourceSet false if setDataSource threw.
     */
    private void prepareWithTimeout(final int handle, final PlayerInfo info) {
        if (info.released || info.terminalErrorReported) {
            return;
        }
        try {
            info.player.setDataSource(RustResolvedAsset.mediaDataSource(info.url));
            info.dataSourceSet = true;

            info.prepareTimeoutRunnable = () -> {
                if (!info.prepared && !info.released && !info.terminalErrorReported) {
                    if (info.retryCount < MAX_RETRY_COUNT) {
                        notifyRetrying(handle, -1, "Prepare timeout");
                        info.retryCount++;
                        retryPlayback(handle, info);
                    } else {
                        reportTerminalPlaybackError(handle, info, -1, "Prepare timeout", null);
                    }
                }
            };
            mMainHandler.postDelayed(info.prepareTimeoutRunnable, PREPARE_TIMEOUT_MS);
            info.player.prepareAsync();
        } catch (Exception e) {
            reportTerminalPlaybackError(handle, info, -1, "Failed to set data source", e);
        }
    }

    /**
     * Applies only in SurfaceView mode. The attempt count is reset so that an explicit play or
     * resume always gets the full three recovery attempts, even after earlier ones ran out.
     */
    private void recoverSurfaceForExplicitPlayback(int handle, PlayerInfo info, String reason) {
        if (info == null || info.released || info.terminalErrorReported
            || info.useTextureView || info.videoView == null) {
            return;
        }
        info.surfaceRecoveryCount = 0;
        scheduleSurfaceRecovery(handle, info, info.videoView.getGeneration());
    }

    /**
     * Runs from the delayed recovery runnable. It stops if the surface became ready, the
     * generation is stale, the host is not ready for recovery, or the budget is spent. Because
     * recoverSurface may change the host's generation, the reschedule uses the new one, and it
     * happens only while the host is still attached and the surface is still missing. From count
     * 0, recoverSurface runs at most three times before a reset.
     */
    private void recoverSurfaceIfNeeded(int handle, PlayerInfo info, int generation) {
        if (info.released || info.terminalErrorReported || info.useTextureView
            || info.surfaceReady
            || !isCurrentVideoView(info, generation)
            || !info.videoView.isSurfaceRecoveryReady()) {
            return;
        }
        if (info.surfaceRecoveryCount >= MAX_SURFACE_RECOVERY_COUNT) {
            return;
        }
        info.surfaceRecoveryCount++;
        info.videoView.recoverSurface();
        if (!isCurrentVideoView(info, info.videoView.getGeneration())
            || !info.videoView.isAttachedToWindow()
            || info.surfaceReady) {
            return;
        }
        scheduleSurfaceRecovery(handle, info, info.videoView.getGeneration());
    }

    /**
     * Runs on the release thread. Listeners and surfaces are cleared before the player returns to
     * the pool. If anything throws, forceRelease is used instead of a normal pool return.
     */
    private void releasePlayerAsync(MediaPlayer player) {
        PLAYER_RELEASE_EXECUTOR.execute(() -> {
            try {
                clearPlayerCallbacks(player);
                clearPlayerSurface(player);
                MediaPlayerPool.getInstance().release(player);
            } catch (Throwable ignored) {
                MediaPlayerPool.getInstance().forceRelease(player);
            }
        });
    }

    /**
     * Locking on the record makes the released check-and-set atomic, so a second call from destroy
     * or releaseAll returns at once. Timers and the progress thread are stopped before the fields
     * are nulled. View detach and player release run after the lock is dropped.
     */
    private void releasePlayerInfo(PlayerInfo info) {
        if (info == null) {
            return;
        }
        MediaPlayer player;
        View videoView;
        synchronized (info) {
            if (info.released) {
                return;
            }
            info.released = true;
            info.pendingPlay = false;
            info.pendingResume = false;
            info.wasPlayingBeforePause = false;
            info.playing = false;

            cancelSurfaceRecovery(info);
            cancelPrepareTimeout(info);
            cancelRetry(info);
            stopProgressUpdates(info);

            player = info.player;
            videoView = info.videoView;

            info.player = null;
            info.videoView = null;
            info.url = null;
        }

        detachVideoView(videoView);
        if (player != null) {
            releasePlayerAsync(player);
        }
    }

    /**
     * Always finishes on the main thread, reposting itself when called elsewhere. It reports at
     * most once per record: terminalErrorReported is never cleared here, so the handle stays inert
     * until destroyed. Setting recoveringFromError also makes the position and duration getters
     * return 0.
     */
    private void reportTerminalPlaybackError(int handle, PlayerInfo info, int what, String message, Throwable error) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(() -> reportTerminalPlaybackError(handle, info, what, message, error));
            return;
        }
        if (info == null || info.released || info.terminalErrorReported) {
            return;
        }
        info.terminalErrorReported = true;
        info.recoveringFromError = true;
        info.prepared = false;
        info.playing = false;
        resetTextureFirstFrame(info);
        info.pendingPlay = false;
        info.pendingResume = false;
        info.wasPlayingBeforePause = false;
        cancelSurfaceRecovery(info);
        cancelPrepareTimeout(info);
        cancelRetry(info);
        stopProgressUpdates(info);
        if (mErrorCallback != null) {
            mErrorCallback.onError(handle, what, message);
        }
    }

    /**
     * Asks for transient gain on the music stream only when focus is not already held. Callers
     * ignore the result, so playback starts even if the request is denied.
     */
    private boolean requestAudioFocus() {
        if (mHasAudioFocus) {
            return true;
        }
        int result = mAudioManager.requestAudioFocus(
            mAudioFocusListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        );
        mHasAudioFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        return mHasAudioFocus;
    }

    /**
     * The rendered flag is cleared in both modes, but only TextureView hosts have their visibility
     * reset.
     */
    private void resetTextureFirstFrame(PlayerInfo info) {
        if (info == null) {
            return;
        }
        info.firstFrameRendered = false;
        if (info.useTextureView && info.videoView != null) {
            info.videoView.resetFirstFrameVisibility();
        }
    }

    /**
     * Only players paused by pauseAllInternal that are still prepared and healthy are resumed.
     * With a surface they start directly; otherwise they queue pendingResume and request surface
     * recovery. The flag is cleared in both cases.
     */
    private void resumeAllInternal() {
        synchronized (mPlayers) {
            for (int i = 0; i < mPlayers.size(); i++) {
                int handle = mPlayers.keyAt(i);
                PlayerInfo info = mPlayers.valueAt(i);
                if (info != null && info.wasPlayingBeforePause && info.prepared
                    && !info.released && !info.terminalErrorReported) {
                    if (info.surfaceReady) {
                        startPlayback(handle, info);
                    } else {
                        info.pendingResume = true;
                        recoverSurfaceForExplicitPlayback(handle, info, "resume");
                    }
                    info.wasPlayingBeforePause = false;
                }
            }
        }
    }

    /**
     * Without a surface it only queues the resume. Otherwise it seeks to the position the player
     * already reports, starts, and restarts progress polling. Any failure is terminal.
     */
    private void resumePlayback(int handle, PlayerInfo info) {
        if (info.released || info.terminalErrorReported) {
            return;
        }
        if (!info.surfaceReady) {
            info.pendingResume = true;
            return;
        }
        try {
            int currentPosition = info.player.getCurrentPosition();
            info.player.seekTo(currentPosition);
            info.player.start();
            info.playing = true;
            startProgressUpdates(handle, info);
        } catch (Exception e) {
            reportTerminalPlaybackError(handle, info, -1, "Failed to resume playback", e);
        }
    }

    /** Returns the player to idle, so setDataSource and prepare must run again before it plays. */
    private void resetToIdle(PlayerInfo info) {
        info.player.reset();
        info.dataSourceSet = false;
        info.prepared = false;
        resetTextureFirstFrame(info);
    }

    /**
     * pendingPlay is read before the reset and written back after it, so a play queued before the
     * error survives the retry. Clearing recoveringFromError lets the next error count as a new
     * retry. If no surface is ready, handleSurfaceReady prepares later, because dataSourceSet is
     * now false.
     */
    private void retryPlayback(int handle, PlayerInfo info) {
        if (info.released || info.terminalErrorReported) {
            return;
        }
        try {
            boolean shouldRestart = info.pendingPlay;
            resetToIdle(info);
            info.recoveringFromError = false;
            info.pendingPlay = shouldRestart;
            if (info.surfaceReady) {
                prepareWithTimeout(handle, info);
            }
        } catch (Exception e) {
            info.recoveringFromError = false;
            reportTerminalPlaybackError(handle, info, -1, "Failed to retry playback", e);
        }
    }

    /**
     * The entry conditions repeat needsSurface. Only one recovery runnable is pending at a time,
     * and it nulls its own field before running so it can reschedule itself.
     */
    private void scheduleSurfaceRecovery(int handle, PlayerInfo info, int generation) {
        if (info.useTextureView || info.released || info.terminalErrorReported
            || !(info.dataSourceSet || info.prepared || info.pendingPlay || info.pendingResume)
            || !isCurrentVideoView(info, generation)
            || !info.videoView.isSurfaceRecoveryReady()) {
            return;
        }
        cancelSurfaceRecovery(info);
        info.surfaceRecoveryRunnable = () -> {
            info.surfaceRecoveryRunnable = null;
            recoverSurfaceIfNeeded(handle, info, generation);
        };
        mMainHandler.postDelayed(info.surfaceRecoveryRunnable, SURFACE_RECOVERY_DELAY_MS);
    }

    /**
     * Effective volume is the focus factor times the stored volume. For example, a stored 0.5
     * ducked by 0.2 gives 0.1 on both channels.
     */
    private void setAllVolume(float volume) {
        synchronized (mPlayers) {
            for (int i = 0; i < mPlayers.size(); i++) {
                PlayerInfo info = mPlayers.valueAt(i);
                if (info != null && !info.released) {
                    info.player.setVolume(volume * info.volume, volume * info.volume);
                }
            }
        }
    }

    /**
     * Non-positive sizes are ignored. A repeated size is still pushed to the view, but the size
     * callback fires only on a change. For example, 1280×720 twice fires onSize once.
     */
    private void setVideoSize(int handle, PlayerInfo info, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (info.videoWidth == width && info.videoHeight == height) {
            if (info.videoView != null) {
                info.videoView.setVideoSize(width, height);
            }
            return;
        }
        info.videoWidth = width;
        info.videoHeight = height;
        if (info.videoView != null) {
            info.videoView.setVideoSize(width, height);
        }
        if (mSizeCallback != null) {
            mSizeCallback.onSize(handle, width, height);
        }
    }

    private void setupPlayerListeners(int handle, PlayerInfo info) {
        MediaPlayer player = info.player;

        // Cancels the timeout first so it cannot fire a retry on a player that is already
        // prepared. A queued play starts only if a surface is ready; otherwise pendingPlay stays
        // set for handleSurfaceReady.
        player.setOnPreparedListener(mp -> {
            if (info.released || info.terminalErrorReported) {
                return;
            }
            cancelPrepareTimeout(info);
            info.prepared = true;
            setVideoSize(handle, info, mp.getVideoWidth(), mp.getVideoHeight());
            if (mPreparedCallback != null) {
                mPreparedCallback.onPrepared(handle);
            }

            // If play was called before prepare
            if (info.pendingPlay && info.surfaceReady) {
                info.pendingPlay = false;
                startPlayback(handle, info);
            }
        });

        // Looping is done here by seeking to 0 and starting again, so playing stays true and
        // progress polling continues. Without looping, playback stops and the completion callback
        // fires.
        player.setOnCompletionListener(mp -> {
            if (info.released || info.terminalErrorReported) {
                return;
            }
            if (info.looping) {
                try {
                    mp.seekTo(0);
                    mp.start();
                } catch (Exception e) {
                    reportTerminalPlaybackError(handle, info, -1, "Failed to restart looping playback", e);
                }
            } else {
                info.playing = false;
                stopProgressUpdates(info);
                if (mCompleteCallback != null) {
                    mCompleteCallback.onComplete(handle);
                }
            }
        });

        player.setOnErrorListener((mp, what, extra) -> {
            if (info.released || info.terminalErrorReported) {
                return true;
            }
            cancelPrepareTimeout(info);

            // While a retry is pending, further errors from the same failure are swallowed and do
            // not spend more retries.
            if (info.recoveringFromError) {
                return true;
            }

            // Any sign that playback was wanted is carried into pendingPlay, so onPrepared
            // restarts playback after the retry has prepared again.
            boolean shouldResumeAfterRecovery = info.playing
                || info.pendingPlay
                || info.pendingResume
                || info.wasPlayingBeforePause;

            info.recoveringFromError = true;
            info.prepared = false;
            info.playing = false;
            resetTextureFirstFrame(info);
            info.pendingPlay = shouldResumeAfterRecovery;
            info.pendingResume = false;
            stopProgressUpdates(info);

            if (info.retryCount < MAX_RETRY_COUNT) {
                notifyRetrying(handle, what, "Error code: " + what + ", extra: " + extra);

                // Linear backoff: 1s, 2s, 3s for retries 1, 2, 3
                long delay = ++info.retryCount * RETRY_DELAY_BASE_MS;

                cancelRetry(info);

                info.retryRunnable = () -> {
                    info.retryRunnable = null;
                    if (!info.released && !info.terminalErrorReported) {
                        retryPlayback(handle, info);
                    }
                };
                mMainHandler.postDelayed(info.retryRunnable, delay);
            } else {
                reportTerminalPlaybackError(handle, info, what, "Error code: " + what + ", extra: " + extra, null);
            }

            return true;  // Error handled (prevents onCompletion)
        });

        player.setOnInfoListener((mp, what, extra) -> {
            if (info.released || info.terminalErrorReported) return false;
            // The renderer's start signal is one of the three first-frame sources.
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                dispatchFirstFrameRendered(handle, info, "info");
                return true;
            }
            return false;
        });

        // Track video size changes.
        player.setOnVideoSizeChangedListener((mp, width, height) -> {
            if (!info.released && !info.terminalErrorReported) {
                setVideoSize(handle, info, width, height);
            }
        });
    }

    private void setupSurfaceCallbacks(int handle, PlayerInfo info) {
        // The holder variant binds the player with setDisplay and the Surface variant with
        // setSurface. Both then share handleSurfaceReady, and every callback is dropped when its
        // generation is stale.
        info.videoView.setSurfaceListener(new VideoHostView.SurfaceListener() {
            @Override
            public void onSurfaceHolderReady(int generation, SurfaceHolder holder) {
                if (!isCurrentVideoView(info, generation)) {
                    return;
                }
                info.player.setDisplay(holder);
                handleSurfaceReady(handle, info);
            }

            @Override
            public void onSurfaceReady(int generation, Surface surface) {
                if (!isCurrentVideoView(info, generation)) {
                    return;
                }
                info.player.setSurface(surface);
                handleSurfaceReady(handle, info);
            }

            @Override
            public void onSurfaceLost(int generation) {
                if (!isCurrentVideoView(info, generation)) {
                    return;
                }
                handleSurfaceLost(handle, info, generation);
            }

            @Override
            public boolean onFrameAvailable(int generation) {
                if (!isCurrentVideoView(info, generation)) {
                    return true;
                }
                // Stale frames return true. Otherwise the host gets back whether first-frame
                // dispatch is settled.
                return dispatchFirstFrameRendered(handle, info, "texture");
            }

            @Override
            public void onHostAttached(int generation) {
                // Attaching or showing the host resets the recovery budget when a surface is
                // needed but missing.
                if (isCurrentVideoView(info, generation) && needsSurface(info) && !info.surfaceReady) {
                    info.surfaceRecoveryCount = 0;
                    scheduleSurfaceRecovery(handle, info, generation);
                }
            }

            @Override
            public void onHostVisible(int generation) {
                if (isCurrentVideoView(info, generation) && needsSurface(info) && !info.surfaceReady) {
                    info.surfaceRecoveryCount = 0;
                    scheduleSurfaceRecovery(handle, info, generation);
                }
            }

            @Override
            public void onHostDetached(int generation) {
                if (!isCurrentVideoView(info, generation)) {
                    return;
                }
                // Detaching from the window is handled as surface loss, so a playing player pauses
                // and queues a resume.
                handleSurfaceLost(handle, info, generation);
            }
        });
    }

    /**
     * Without a surface it only queues the play. Focus is requested only when the player is
     * audible (volume above 0).
     */
    private void startPlayback(int handle, PlayerInfo info) {
        if (info.released || info.terminalErrorReported) {
            return;
        }
        if (!info.surfaceReady) {
            info.pendingPlay = true;
            return;
        }
        if (info.volume > 0) {
            requestAudioFocus();
        }
        try {
            info.player.start();
            info.playing = true;
            startProgressUpdates(handle, info);
        } catch (Exception e) {
            reportTerminalPlaybackError(handle, info, -1, "Failed to start playback", e);
        }
    }

    /**
     * Any previous thread is stopped first. The new thread polls every 250 ms while the record is
     * playing and live. Checking progressThread == self makes a superseded thread exit even if it
     * misses the interrupt. Each posted update re-checks on the main thread, so updates from a
     * stopped thread are dropped. Example: 1500 ms is reported as 1.5 s.
     */
    private void startProgressUpdates(int handle, PlayerInfo info) {
        stopProgressUpdates(info);
        if (info.released || info.terminalErrorReported) {
            return;
        }
        info.stopProgressUpdates = false;
        info.progressThread = new Thread(() -> {
            final Thread self = Thread.currentThread();
            while (!info.stopProgressUpdates && info.progressThread == self
                && info.playing && !info.released && !info.terminalErrorReported) {
                try {
                    if (info.prepared && !info.recoveringFromError) {
                        final float position = info.player.getCurrentPosition() / 1000f;
                        final float duration = info.player.getDuration() / 1000f;
                        final boolean fallbackVisibility = !info.firstFrameRendered && !info.useTextureView
                            && position >= FIRST_FRAME_PROGRESS_FALLBACK_SECONDS;
                        mMainHandler.post(() -> {
                            if (!info.released && !info.terminalErrorReported
                                && !info.stopProgressUpdates && info.progressThread == self) {
                                if (fallbackVisibility) {
                                    dispatchFirstFrameRendered(handle, info, "progress");
                                }
                                if (mProgressCallback != null) {
                                    mProgressCallback.onProgress(handle, position, duration);
                                }
                            }
                        });
                    }
                    Thread.sleep(PROGRESS_UPDATE_INTERVAL_MS);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    mMainHandler.post(() -> {
                        if (!info.released && !info.terminalErrorReported
                            && !info.stopProgressUpdates && info.playing
                            && info.progressThread == self) {
                            reportTerminalPlaybackError(handle, info, -1, "Failed to query playback progress", e);
                        }
                    });
                    break;
                }
            }
        });
        info.progressThread.start();
    }

    /**
     * The flag is set and the field cleared before the interrupt, so the loop condition fails even
     * if the thread wakes from sleep for another reason.
     */
    private void stopProgressUpdates(PlayerInfo info) {
        info.stopProgressUpdates = true;
        Thread t = info.progressThread;
        info.progressThread = null;
        if (t != null) {
            t.interrupt();
        }
    }

    // ── Public API ──────────────────────────────────────────────────────────

    /**
     * Returns the View that should be mounted / re-mounted when syncing the view tree,
     * or null if the player is missing or released.
     */
    public View acquireViewForMount(int handle) {
        // Unlike getView, this also checks released, so it never returns a view for a dead record.
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(handle);
            if (info != null && !info.released && info.videoView != null) {
                return info.videoView;
            }
            return null;
        }
    }

    /**
     * Pre-allocates a handle without creating a player.
     */
    public int allocateHandle() {
        // Uses the same counter as create, so a handle passed later to createForHandle cannot
        // collide with one from create.
        return mHandleGenerator.getAndIncrement();
    }

    /**
     * Creates a MediaPlayer using SurfaceView (default).
     */
    public int create(String url) {
        return createInternal(url, false);
    }

    /**
     * Creates a MediaPlayer for an already-allocated handle.
     */
    public void createForHandle(int handle, String url, boolean useTextureView) {
        createWithHandle(handle, url, useTextureView);
    }

    /**
     * Creates a MediaPlayer using TextureView.
     */
    public int createWithTextureView(String url) {
        return createInternal(url, true);
    }

    /**
     * Destroys a MediaPlayer, releases its resources, and returns it to the pool.
     */
    public void destroy(int handle) {
        PlayerInfo info;
        // Removal happens under the map lock and release outside it. An unknown handle is ignored.
        synchronized (mPlayers) {
            info = mPlayers.get(handle);
            if (info == null) {
                return;
            }
            mPlayers.remove(handle);
        }
        releasePlayerInfo(info);
    }

    /**
     * Gets the total duration of the media in seconds.
     */
    public float getDuration(int handle) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(handle);
            // Returns 0 until the player is prepared, during error recovery, or if the query
            // throws.
            if (info != null && info.prepared && !info.recoveringFromError && !info.released) {
                try {
                    return info.player.getDuration() / 1000f;
                } catch (Exception e) {
                    return 0;
                }
            }
            return 0;
        }
    }

    /**
     * Returns the MediaPlayerPool statistics as text.
     */
    public String getPoolStats() {
        return MediaPlayerPool.getInstance().getStats().toString();
    }

    /**
     * Gets the current position in seconds.
     */
    public float getPosition(int handle) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(handle);
            if (info != null && info.prepared && !info.recoveringFromError && !info.released) {
                try {
                    return info.player.getCurrentPosition() / 1000f;
                } catch (Exception e) {
                    return 0;
                }
            }
            return 0;
        }
    }

    /**
     * Gets the intrinsic video width (in pixels).
     * Returns 0 if the size is not yet known.
     */
    public float getVideoWidth(int handle) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(handle);
            // Returns the cached size from setVideoSize, which stays 0 until a positive size
            // arrives.
            if (info != null && !info.released) {
                return info.videoWidth;
            }
            return 0;
        }
    }

    /**
     * Gets the intrinsic video height (in pixels).
     * Returns 0 if the size is not yet known.
     */
    public float getVideoHeight(int handle) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(handle);
            if (info != null && !info.released) {
                return info.videoHeight;
            }
            return 0;
        }
    }

    /**
     * Returns the video host view for rendering.
     */
    public View getView(int handle) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(handle);
            return info != null ? info.videoView : null;
        }
    }

    public boolean isFirstFrameRendered(int handle) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(handle);
            return info != null && info.firstFrameRendered;
        }
    }

    /**
     * Notifies the retry callback that a retry is happening.
     */
    public void notifyRetrying(int handle, int errorCode, String reason) {
        if (mRetryCallback != null) {
            mRetryCallback.onRetry(handle, errorCode, reason);
        }
    }

    public void pause(int handle) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(handle);
            if (info == null || info.released) {
                return;
            }
            // Queued requests are cleared so that a later surface-ready or prepared callback
            // cannot start playback after an explicit pause.
            info.pendingPlay = false;
            info.pendingResume = false;
            boolean isActuallyPlaying = false;
            try {
                // The player's own isPlaying is checked as well as the playing flag, and either
                // one is enough to pause.
                isActuallyPlaying = info.player.isPlaying();
            } catch (Exception ignored) {}
            if (info.playing || isActuallyPlaying) {
                try {
                    info.player.pause();
                } catch (Exception ignored) {
                } finally {
                    info.playing = false;
                    stopProgressUpdates(info);
                }
            }
        }
    }

    /**
     * Pauses all currently playing media players.
     */
    public void pauseAll() {
        // Keeps audio focus, unlike a focus loss.
        pauseAllInternal(false);
    }

    public void play(int handle) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(handle);
            if (info == null || info.released || info.terminalErrorReported) {
                return;
            }
            // Cases: prepared with a surface starts now unless already playing. Prepared without a
            // surface queues the play and asks for recovery. Unprepared queues the play, then
            // either recovers the surface or, with a surface but no source, begins preparing. If a
            // prepare is already running, onPrepared starts playback.
            if (info.prepared && info.surfaceReady && !info.playing) {
                startPlayback(handle, info);
            } else if (info.prepared && !info.surfaceReady) {
                // Surface is not ready yet. Queue the play request so the next
                // surface-ready callback can start playback.
                info.pendingPlay = true;
                recoverSurfaceForExplicitPlayback(handle, info, "play");
            } else if (!info.prepared) {
                // Queue play for when prepared, and try to recover the surface if needed.
                info.pendingPlay = true;
                if (!info.surfaceReady) {
                    recoverSurfaceForExplicitPlayback(handle, info, "play");
                } else if (!info.dataSourceSet) {
                    prepareWithTimeout(handle, info);
                }
            }
        }
    }

    /**
     * Releases all MediaPlayers and returns them to the pool.
     */
    public void releaseAll() {
        // Takes a snapshot and clears the map under the lock, then releases each record outside
        // it, so no release work runs under the map lock.
        ArrayList<PlayerInfo> playersToRelease = new ArrayList<>();
        synchronized (mPlayers) {
            for (int i = 0; i < mPlayers.size(); i++) {
                PlayerInfo info = mPlayers.valueAt(i);
                if (info != null) {
                    playersToRelease.add(info);
                }
            }
            mPlayers.clear();
        }

        for (PlayerInfo info : playersToRelease) {
            releasePlayerInfo(info);
        }
        abandonAudioFocus();
    }

    public void resumeAll() {
        resumeAllInternal();
    }

    public void seek(int handle, float seconds) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(handle);
            if (info != null && info.prepared && !info.released) {
                // Converts seconds to milliseconds by truncating: 2.5 gives 2500, and 0.0009 gives
                // 0. The seek is ignored until the player is prepared.
                info.player.seekTo((int) (seconds * 1000));
            }
        }
    }

    public void setCompleteCallback(CompleteCallback callback) {
        mCompleteCallback = callback;
    }

    public void setErrorCallback(ErrorCallback callback) {
        mErrorCallback = callback;
    }

    public void setFirstFrameCallback(FirstFrameCallback callback) {
        mFirstFrameCallback = callback;
    }

    public void setLooping(int handle, boolean looping) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(handle);
            if (info != null && !info.released) {
                // Read when playback completes, so a change applies at the next end of the media.
                info.looping = looping;
            }
        }
    }

    public void setPreparedCallback(PreparedCallback callback) {
        mPreparedCallback = callback;
    }

    public void setProgressCallback(ProgressCallback callback) {
        mProgressCallback = callback;
    }

    public void setRetryCallback(RetryCallback callback) {
        mRetryCallback = callback;
    }

    /**
     * Sets a callback for when video dimensions are known or change.
     */
    public void setSizeCallback(SizeCallback callback) {
        mSizeCallback = callback;
    }

    public void setVolume(int handle, float volume) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(handle);
            if (info != null && !info.released) {
                info.volume = volume;
                // Applies the volume directly, without the duck factor. Focus is requested only
                // when the player is playing and audible.
                info.player.setVolume(volume, volume);
                if (info.playing && volume > 0) {
                    requestAudioFocus();
                }
            }
        }
    }

    /**
     * Stops the MediaPlayer.
     */
    public void stop(int handle) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(handle);
            if (info == null || info.released) {
                return;
            }
            // Clears retry state and queued requests, stops the player, then returns it to idle. A
            // later play with a ready surface therefore finds no data source and prepares again.
            try {
                cancelRetry(info);
                info.recoveringFromError = false;
                info.pendingPlay = false;
                info.pendingResume = false;
                info.player.stop();
                cancelPrepareTimeout(info);
                resetToIdle(info);
            } catch (Exception ignored) {
            } finally {
                info.playing = false;
                stopProgressUpdates(info);
            }
        }
    }

}
