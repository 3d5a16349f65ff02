/*
 * Recycles MediaPlayer instances through one process-wide instance, created lazily with
 * double-checked locking. Two collections guarded by one lock track players. availablePlayers
 * holds reset idle players and is capped at three by release and warmUp; activePlayers holds those
 * handed out by acquire. acquire reuses an idle player or creates one, and release resets it and
 * either requeues or disposes of it. The memory callbacks and clearPool drain idle players. Player
 * methods run outside the lock, and every disposal goes through safeReleasePlayer to the
 * background release executor.
 */
package com.tapsdk.tapad.internal.video;

import android.content.ComponentCallbacks2;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public class MediaPlayerPool {

    /**
     * volatile makes the fully constructed pool visible to threads that skip the synchronized
     * block in getInstance.
     */
    private static volatile MediaPlayerPool instance;
    private static final String TAG = "MediaPlayerPool";
    private static final int MAX_POOL_SIZE = 3;
    /**
     * Checked only in acquire: reaching the limit drops idle players but does not stop a new
     * player from being created.
     */
    private static final int MAX_ACTIVE_PLAYERS = 5;

    private final Queue<MediaPlayer> availablePlayers = new LinkedList<>();
    private final Set<MediaPlayer> activePlayers = new HashSet<>();
    /**
     * Guards both collections and is held only for collection updates, never while a player method
     * runs.
     */
    private final Object lock = new Object();

    private MediaPlayerPool() {}

    public static MediaPlayerPool getInstance() {
        if (instance == null) {
            synchronized (MediaPlayerPool.class) {
                if (instance == null) {
                    instance = new MediaPlayerPool();
                }
            }
        }
        return instance;
    }

    /**
     * The caller owns the returned player until it is passed to release or forceRelease. null is
     * returned only if constructing a new MediaPlayer throws.
     */
    public MediaPlayer acquire() {
        while (true) {
            MediaPlayer player;
            synchronized (lock) {
                // Polling under the lock and probing outside it means a dead idle player is
                // discarded and the loop tries the next, until the queue is empty.
                player = availablePlayers.poll();
            }
            if (player == null) {
                break;
            }
            if (isPlayerUsable(player)) {
                synchronized (lock) {
                    activePlayers.add(player);
                }
                return player;
            }
            safeReleasePlayer(player);
        }

        boolean tooManyActive;
        synchronized (lock) {
            tooManyActive = activePlayers.size() >= MAX_ACTIVE_PLAYERS;
        }
        if (tooManyActive) {
            releaseIdlePlayers();
        }

        MediaPlayer newPlayer;
        try {
            newPlayer = new MediaPlayer();
        } catch (Exception e) {
            return null;
        }
        synchronized (lock) {
            // New players go straight into activePlayers, so a later release recognizes them and
            // pools them.
            activePlayers.add(newPlayer);
        }
        return newPlayer;
    }

    /**
     * A player not in activePlayers is disposed of instead of pooled, for example one never
     * acquired here or one already released once. This also keeps a double release from queuing
     * the same player twice.
     */
    public void release(MediaPlayer player) {
        if (player == null) {
            return;
        }
        boolean isFromOurPool;
        synchronized (lock) {
            isFromOurPool = activePlayers.remove(player);
            availablePlayers.remove(player);
        }
        if (!isFromOurPool) {
            safeReleasePlayer(player);
            return;
        }
        try {
            // If reset throws, the player is disposed of rather than pooled in an unknown state.
            resetPlayerSafely(player);
        } catch (Exception e) {
            safeReleasePlayer(player);
            return;
        }
        boolean shouldDispose;
        synchronized (lock) {
            // With three idle players already queued, the returned player is disposed of instead.
            shouldDispose = availablePlayers.size() >= MAX_POOL_SIZE;
            if (!shouldDispose) {
                availablePlayers.offer(player);
            }
        }
        if (shouldDispose) {
            safeReleasePlayer(player);
        }
    }

    /**
     * Any exception from isPlaying, as a released player throws, marks the player unusable.
     */
    private boolean isPlayerUsable(MediaPlayer player) {
        try {
            player.isPlaying();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Listeners and surface are cleared on both sides of reset. stop is tried only while playing
     * and its failure is ignored, but a failure in reset propagates to release.
     */
    private void resetPlayerSafely(MediaPlayer player) {
        clearPlayerListeners(player);
        clearPlayerSurface(player);
        try {
            if (player.isPlaying()) {
                player.stop();
            }
        } catch (Exception e) {
        }

        player.reset();
        clearPlayerSurface(player);
        clearPlayerListeners(player);
    }

    /**
     * The release runs later on the shared release thread, so callers must drop their reference
     * and never reuse the player.
     */
    private void safeReleasePlayer(MediaPlayer player) {
        if (player == null) {
            return;
        }
        MediaPlayerReleaseExecutor.execute(TAG, new Runnable() {
            @Override
            public void run() {
                try {
                    clearPlayerListeners(player);
                    clearPlayerSurface(player);
                    player.release();
                } catch (Throwable t) {
                }
            }
        });
    }

    private void clearPlayerListeners(MediaPlayer player) {
        try {
            player.setOnPreparedListener(null);
            player.setOnErrorListener(null);
            player.setOnVideoSizeChangedListener(null);
            player.setOnCompletionListener(null);
            player.setOnInfoListener(null);
            player.setOnBufferingUpdateListener(null);
            player.setOnSeekCompleteListener(null);
            player.setOnTimedTextListener(null);
        } catch (Throwable t) {
        }
    }

    /**
     * Separate try blocks let setSurface run even when setDisplay throws.
     */
    private void clearPlayerSurface(MediaPlayer player) {
        try {
            player.setDisplay(null);
        } catch (Throwable t) {
        }
        try {
            player.setSurface(null);
        } catch (Throwable t) {
        }
    }

    private void releaseIdlePlayers() {
        clearPool();
    }

    /**
     * Drains only idle players; handed-out players stay tracked in activePlayers.
     */
    public void clearPool() {
        List<MediaPlayer> playersToRelease = new ArrayList<>();
        synchronized (lock) {
            MediaPlayer player;
            while ((player = availablePlayers.poll()) != null) {
                playersToRelease.add(player);
            }
        }
        for (MediaPlayer player : playersToRelease) {
            safeReleasePlayer(player);
        }
    }

    /**
     * Stops tracking the player and disposes of it without a reset, whether or not the pool handed
     * it out.
     */
    public void forceRelease(MediaPlayer player) {
        if (player == null) {
            return;
        }
        synchronized (lock) {
            activePlayers.remove(player);
            availablePlayers.remove(player);
        }
        safeReleasePlayer(player);
    }

    /**
     * Disposes of idle and handed-out players alike, so holders of acquired players must not use
     * them after this call.
     */
    public void emergencyCleanup() {
        List<MediaPlayer> allPlayers = new ArrayList<>();
        synchronized (lock) {
            MediaPlayer player;
            while ((player = availablePlayers.poll()) != null) {
                allPlayers.add(player);
            }
            allPlayers.addAll(activePlayers);
            activePlayers.clear();
        }
        for (MediaPlayer player : allPlayers) {
            safeReleasePlayer(player);
        }
    }

    public void onLowMemory() {
        clearPool();
    }

    public void onTrimMemory(int level) {
        // TRIM_MEMORY_MODERATE and higher drop every idle player. Levels from
        // TRIM_MEMORY_BACKGROUND up to that drop half, rounded down: three idle players lose one,
        // and a single idle player stays. Lower levels do nothing.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            clearPool();
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            // Release half of the idle players
            List<MediaPlayer> playersToRelease = new ArrayList<>();
            synchronized (lock) {
                int toRemove = availablePlayers.size() / 2;
                for (int i = 0; i < toRemove; i++) {
                    MediaPlayer player = availablePlayers.poll();
                    if (player != null) {
                        playersToRelease.add(player);
                    }
                }
            }
            for (MediaPlayer player : playersToRelease) {
                safeReleasePlayer(player);
            }
        }
    }

    /**
     * Pre-fills the idle queue up to three players. With one idle player and count 5, two are
     * created; a zero or negative count creates none.
     */
    public void warmUp(int count) {
        int toCreate;
        synchronized (lock) {
            toCreate = Math.min(count, MAX_POOL_SIZE - availablePlayers.size());
        }
        List<MediaPlayer> newPlayers = new ArrayList<>();
        for (int i = 0; i < toCreate; i++) {
            try {
                MediaPlayer player = new MediaPlayer();
                newPlayers.add(player);
            } catch (Exception e) {
                break;
            }
        }

        List<MediaPlayer> playersToRelease = new ArrayList<>();
        // Space is rechecked under the lock because other threads may have filled the queue while
        // players were being created; extras are disposed of.
        synchronized (lock) {
            for (MediaPlayer player : newPlayers) {
                if (availablePlayers.size() < MAX_POOL_SIZE) {
                    availablePlayers.offer(player);
                } else {
                    playersToRelease.add(player);
                }
            }
        }
        for (MediaPlayer player : playersToRelease) {
            safeReleasePlayer(player);
        }
    }

    /**
     * Both counts are read under one lock, so they form one consistent snapshot.
     */
    public PoolStats getStats() {
        synchronized (lock) {
            return new PoolStats(
                    availablePlayers.size(),
                    activePlayers.size()
            );
        }
    }

    public static class PoolStats {
        public final int availableCount;
        public final int activeCount;

        public PoolStats(int availableCount, int activeCount) {
            this.availableCount = availableCount;
            this.activeCount = activeCount;
        }

        @Override
        public String toString() {
            return "PoolStats{available=" + availableCount + ", active=" + activeCount + "}";
        }
    }
}
