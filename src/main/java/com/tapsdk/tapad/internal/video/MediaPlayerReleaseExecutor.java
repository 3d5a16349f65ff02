/*
 * Runs MediaPlayer disposal tasks one at a time, in submission order, on a single daemon thread
 * whose name carries an increasing number. The pool's disposals therefore never run on the
 * caller's thread. Each task is wrapped so that any Throwable it throws is swallowed rather than
 * ending the worker. release queues player.release() alone, without clearing listeners or surfaces
 * first.
 */
package com.tapsdk.tapad.internal.video;

import android.media.MediaPlayer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class MediaPlayerReleaseExecutor {

    private static final String TAG = "MediaPlayerReleaseExecutor";
    private static final AtomicInteger THREAD_ID = new AtomicInteger(1);
    private static final ExecutorService EXECUTOR =
            Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "tapad-player-release-" + THREAD_ID.getAndIncrement());
                    // A daemon thread does not keep the JVM from exiting while releases are still
                    // queued.
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private MediaPlayerReleaseExecutor() {
    }

    public static void execute(String ownerTag, Runnable task) {
        // A null task is ignored, as is a null player in release.
        if (task == null) {
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                }
            }
        });
    }

    public static void release(final MediaPlayer player, String ownerTag) {
        if (player == null) {
            return;
        }
        execute(ownerTag, new Runnable() {
            @Override
            public void run() {
                try {
                    player.release();
                } catch (Throwable t) {
                }
            }
        });
    }
}
