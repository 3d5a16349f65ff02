/*
 * Keeps a fixed, ordered list of sources that is read in order for the first non-empty cached
 * OAID, and can start every source's asynchronous fetch at once. A prefetch counts pending sources
 * down and runs its optional completion callback once, either when the last source reports or when
 * a shared watchdog timer fires first. The callback can therefore run on the caller's thread, on a
 * source's callback thread, or on the watchdog thread.
 */
package com.tapsdk.tapad.internal.oaid;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 以优先级顺序遍历 {@link OaidSource}，返回第一个非空 OAID。
 * 按优先级升序添加来源 — 第一个返回非空 getCached() 的源胜出。
 */
public final class OaidSourceChain {

    private static final String TAG = "OaidSourceChain";
    private static final long DEFAULT_COMPLETION_TIMEOUT_MS = 15_000L;
    /**
     * One daemon thread, shared by all chains, runs only the timeout tasks, so it does not keep
     * the process alive.
     */
    private static final ScheduledExecutorService COMPLETION_WATCHDOG =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "TapAd-OaidCompletion");
                thread.setDaemon(true);
                return thread;
            });

    private final List<OaidSource> sources;

    private OaidSourceChain(List<OaidSource> sources) {
        // Copied and wrapped, so later Builder calls do not change a chain that is already built.
        this.sources = Collections.unmodifiableList(new ArrayList<>(sources));
    }

    /**
     * 返回第一个非空 OAID 来源（按优先级升序，先检查的先匹配）。
     * IO 安全 — 仅读缓存。
     */
    public String getBestAvailable() {
        for (OaidSource source : sources) {
            String cached = source.getCached();
            if (!TextUtils.isEmpty(cached)) {
                return cached;
            }
        }
        return "";
    }

    /**
     * 异步预提取所有来源，不设完成回调。
     */
    public void prefetchAll(Context context) {
        prefetchAll(context, null);
    }

    /**
     * Prefetches every source asynchronously and invokes the callback
     * after all sources have completed or the default timeout elapses.
     */
    public void prefetchAll(Context context, Runnable onPrefetchComplete) {
        prefetchAll(context, onPrefetchComplete, DEFAULT_COMPLETION_TIMEOUT_MS);
    }

    public void prefetchAll(Context context, Runnable onPrefetchComplete, long completionTimeoutMs) {
        if (completionTimeoutMs <= 0) {
            throw new IllegalArgumentException("completionTimeoutMs must be positive");
        }
        if (sources.isEmpty()) {
            // With no sources, nothing could ever report back, so the callback runs at once on the
            // caller's thread.
            if (onPrefetchComplete != null) onPrefetchComplete.run();
            return;
        }

        AtomicInteger pending = new AtomicInteger(sources.size());
        AtomicBoolean completed = new AtomicBoolean(false);
        // Without a callback, no timer is scheduled, since the timeout would have nothing to run.
        ScheduledFuture<?> watchdog = onPrefetchComplete == null
                ? null
                : COMPLETION_WATCHDOG.schedule(() -> {
                    if (completed.compareAndSet(false, true)) {
                        onPrefetchComplete.run();
                    }
                }, completionTimeoutMs, TimeUnit.MILLISECONDS);
        for (OaidSource source : sources) {
            // A per-source flag makes each source count once, for example when fetchAsync calls
            // back and then throws, or calls back twice.
            AtomicBoolean sourceCompleted = new AtomicBoolean(false);
            try {
                source.fetchAsync(context, oaid -> completeSource(
                        sourceCompleted,
                        pending,
                        completed,
                        watchdog,
                        onPrefetchComplete));
            } catch (Throwable t) {
                // A throwing source counts as finished, so the countdown can still reach zero.
                completeSource(
                        sourceCompleted,
                        pending,
                        completed,
                        watchdog,
                        onPrefetchComplete);
            }
        }
    }

    private static void completeSource(
            AtomicBoolean sourceCompleted,
            AtomicInteger pending,
            AtomicBoolean completed,
            ScheduledFuture<?> watchdog,
            Runnable onPrefetchComplete
    ) {
        if (!sourceCompleted.compareAndSet(false, true)) return;
        if (pending.decrementAndGet() == 0 && onPrefetchComplete != null) {
            // Cancelling a pending timer keeps it from firing; if the timer already ran, completed
            // is already set and the callback is not run again.
            if (watchdog != null) watchdog.cancel(false);
            if (completed.compareAndSet(false, true)) {
                onPrefetchComplete.run();
            }
        }
    }

    /**
     * 链来源构建器。
     */
    public static final class Builder {
        private final List<OaidSource> sources = new ArrayList<>();

        public Builder addSource(OaidSource source) {
            sources.add(source);
            return this;
        }

        public OaidSourceChain build() {
            return new OaidSourceChain(sources);
        }
    }

}
