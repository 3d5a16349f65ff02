/*
 * Holds one process-wide instance that keeps an atomically swapped OaidSnapshot of developer, MSA
 * and manufacturer OAIDs, and answers getOaid with the developer value first, then the first
 * non-empty cached value from six sources. prefetchAllOaids copies the provider caches into the
 * snapshot, then schedules the provider sources and the fallback sources as IO background work.
 * The provider completion callback copies the caches into the snapshot again. Provider fetching
 * stops after two scheduled attempts, and each chain's in-progress flag is cleared on completion,
 * on a throw, or when scheduling is refused.
 */
package com.tapsdk.tapad.internal.oaid;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.oaid.sources.GaidSource;
import com.tapsdk.tapad.internal.oaid.sources.HostAppOaidSource;
import com.tapsdk.tapad.internal.oaid.sources.LegacyCacheOaidSource;
import com.tapsdk.tapad.internal.oaid.sources.ManufacturerOaidSource;
import com.tapsdk.tapad.internal.oaid.sources.MsaOaidSource;
import com.tapsdk.tapad.internal.oaid.sources.TapDbOaidSource;
import com.tapsdk.tapad.internal.storage.SafeSP;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;
import com.tapsdk.tapad.oaid.impl.OAIDCrypto;
import com.tapsdk.tapad.oaid.impl.OAIDFactory;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * OAID 管理中心：维护提供商 OAID 快照与开发者自定义 OAID，按优先级链读取 OAID。
 * 预提取时分别在后台启动提供商链（MSA、厂商）与回退链（GAID、TapDB、宿主、遗留缓存），
 * 并用原子标记保证同一条链的提取任务不会重叠。
 */

public final class OaidHelper {

    /**
     * Holder is loaded on the first call, so the instance is created once and lazily, under the
     * class-loading rules.
     */
    public static OaidHelper getInstance() {
        return Holder.INSTANCE;
    }

    private static final int MAX_PROVIDER_FETCH_ATTEMPTS = 2;

    private final AtomicBoolean providerFetchInProgress = new AtomicBoolean(false);
    private final AtomicInteger providerFetchAttempts = new AtomicInteger(0);
    private final AtomicBoolean fallbackFetchInProgress = new AtomicBoolean(false);
    /**
     * Starts with three empty values, so getters never see null; every change replaces the whole
     * snapshot with compareAndSet.
     */
    private final AtomicReference<OaidSnapshot> snapshot = new AtomicReference<>(new OaidSnapshot("", "", ""));

    private volatile boolean gaidCollectionAllowed = false;

    // 各提供商实例（具名），供 getBestAvailable 按优先级迭代
    private final MsaOaidSource msaSource = new MsaOaidSource();
    private final ManufacturerOaidSource manufacturerSource = new ManufacturerOaidSource();
    private final GaidSource gaidSource = new GaidSource();
    private final TapDbOaidSource tapDbSource = new TapDbOaidSource();
    private final HostAppOaidSource hostAppSource = new HostAppOaidSource();
    private final LegacyCacheOaidSource legacyCacheSource = new LegacyCacheOaidSource();

    /**
     * Holds the same six sources in read priority: MSA wins over manufacturer, then GAID, TapDB,
     * host app and legacy cache.
     */
    private final OaidSourceChain sourceChain = new OaidSourceChain.Builder()
            .addSource(msaSource)
            .addSource(manufacturerSource)
            .addSource(gaidSource)
            .addSource(tapDbSource)
            .addSource(hostAppSource)
            .addSource(legacyCacheSource)
            .build();
    private final OaidSourceChain providerSourceChain = new OaidSourceChain.Builder()
            .addSource(msaSource)
            .addSource(manufacturerSource)
            .build();
    private final OaidSourceChain fallbackSourceChain = new OaidSourceChain.Builder()
            .addSource(gaidSource)
            .addSource(tapDbSource)
            .addSource(hostAppSource)
            .addSource(legacyCacheSource)
            .build();

    private OaidHelper() {
    }

    /**
     * 非阻塞预提取：刷新快照后，分别在后台启动提供商链与回退链的提取。
     */
    public void prefetchAllOaids(Context context) {
        // A null context falls back to the process-wide holder; with neither available, nothing is
        // fetched.
        Context appContext = safeContext(context);
        if (appContext == null) return;

        refreshProviderOaids();
        prefetchProviderOaids(appContext);
        prefetchFallbackOaids(appContext);
    }

    private void prefetchFallbackOaids(Context appContext) {
        // Skips when any OAID is already readable, including a developer one, or when a fallback
        // run is still in flight; the compareAndSet both checks and claims the flag.
        if (!TextUtils.isEmpty(getOaid())
                || !fallbackFetchInProgress.compareAndSet(false, true)) {
            return;
        }

        boolean scheduled = AsyncExecutor.tryExecuteIO(() -> {
            try {
                // The chain runs the flag-clearing callback after all four sources finish or after
                // its fifteen-second timeout, whichever comes first.
                fallbackSourceChain.prefetchAll(appContext, () -> fallbackFetchInProgress.set(false));
            } catch (Throwable throwable) {
                fallbackFetchInProgress.set(false);
            }
        });
        // If the executor refuses the task, nothing else would clear the flag, so it is cleared
        // here.
        if (!scheduled) {
            fallbackFetchInProgress.set(false);
        }
    }

    private void prefetchProviderOaids(Context appContext) {
        OaidSnapshot snapshot = this.snapshot.get();
        // A fetch is needed while either provider value is empty; for example, an MSA value with
        // no manufacturer value still triggers one.
        boolean needsProviderFetch = TextUtils.isEmpty(snapshot.getMsaOaid())
                || TextUtils.isEmpty(snapshot.getManufacturerOaid());
        if (!needsProviderFetch
                || providerFetchAttempts.get() >= MAX_PROVIDER_FETCH_ATTEMPTS
                || !providerFetchInProgress.compareAndSet(false, true)) {
            return;
        }

        // Counted before scheduling so concurrent callers see the attempt; once two are used,
        // provider fetching does not run again, even if the values stay empty.
        providerFetchAttempts.incrementAndGet();
        boolean scheduled = AsyncExecutor.tryExecuteIO(() -> {
            try {
                providerSourceChain.prefetchAll(appContext, () -> {
                    try {
                        // Refreshes the snapshot before the flag is released; the flag is released
                        // whether or not the refresh throws.
                        refreshProviderOaids();
                    } catch (Throwable ignored) {
                        providerFetchInProgress.set(false);
                        return;
                    }
                    providerFetchInProgress.set(false);
                });
            } catch (Throwable throwable) {
                providerFetchInProgress.set(false);
            }
        });
        if (!scheduled) {
            // Gives back the attempt taken above, since no fetch was scheduled.
            providerFetchAttempts.decrementAndGet();
            providerFetchInProgress.set(false);
        }
    }

    /**
     * 从 MSA 与 Manufacturer 的内存缓存刷新 OaidSnapshot 中的提供商 OAID。
     * 无异步操作 — 只读缓存后提交快照。
     */
    private void refreshProviderOaids() {
        // Values are read before the loop, so a retry after a lost compareAndSet reuses them while
        // keeping whatever developer OAID the winning thread wrote.
        String manufacturerOaid = manufacturerSource.getCached();
        String msaOaid = msaSource.getCached();

        OaidSnapshot previous;
        OaidSnapshot updated;
        do {
            previous = snapshot.get();
            updated = previous.withProviderOaids(msaOaid, manufacturerOaid);
        } while (!snapshot.compareAndSet(previous, updated));
    }

    private Context safeContext(Context context) {
        if (context != null) return context.getApplicationContext();
        if (AppContextHolder.appContext != null) return AppContextHolder.appContext;
        return null;
    }

    private void updateDeveloperOaid(String oaid) {
        OaidSnapshot previous;
        // Retries until no other thread has replaced the snapshot in between, so a concurrent
        // provider refresh is not lost.
        do {
            previous = snapshot.get();
        } while (!snapshot.compareAndSet(
                previous,
                previous.withDeveloperOaid(oaid)
        ));
    }

    /**
     * 允许开发者设置自定义 OAID（最高优先级）。
     */
    public void setDeveloperOaid(String oaid) {
        updateDeveloperOaid(OaidValidator.sanitize(oaid));
    }

    /**
     * 设置开发者自定义 OAID，并加密后写入本地缓存。
     */
    public void cacheCustomOaid(String oaid) {
        // Invalid input, such as blank or all zeros, becomes empty; the in-memory value is then
        // cleared but the stored cache is left unchanged.
        String sanitized = OaidValidator.sanitize(oaid);
        updateDeveloperOaid(sanitized);
        if (TextUtils.isEmpty(sanitized)) return;

        SafeSP tapCache = SafeSP.getSP("tap_cache");
        Context context = AppContextHolder.get();
        if (tapCache == null || context == null) return;

        // The key is derived from the package name; a null result skips both the write and the
        // removal of the old key.
        String encrypted = OAIDCrypto.encrypt(sanitized, OAIDCrypto.deriveKey(context.getPackageName()));
        if (encrypted == null) return;

        tapCache.putString("td_c7", encrypted);
        // 删除旧的 key
        tapCache.remove("oaid");
    }

    /**
     * 获取缓存的 Google Advertising ID。
     */
    public String getGaid() {
        return gaidSource.getCached();
    }

    /**
     * 获取 OAID，开发者自定义 OAID 始终优先。
     */
    public String getOaid() {
        OaidSnapshot current = snapshot.get();
        String developer = current.getDeveloperOaid();
        // The developer value is already sanitized and never null, so checking for empty is
        // enough.
        if (!developer.isEmpty()) return developer;

        // 委托给分层源链按优先级迭代
        return sourceChain.getBestAvailable();
    }

    /**
     * 返回厂商来源缓存的 OAID。
     */
    public String getOaidManufacturer() {
        return manufacturerSource.getCached();
    }

    /**
     * 原子快照，供控制器合并进模型。
     */
    public OaidSnapshot getSnapshot() {
        // Reads the provider caches first, so the returned snapshot includes values fetched since
        // the last refresh.
        refreshProviderOaids();
        return snapshot.get();
    }

    public boolean isGaidCollectionAllowed() {
        return gaidCollectionAllowed;
    }

    /**
     * 启用或禁用 GAID 采集，并同步到 OAIDFactory。
     */
    public void setGaidCollectionAllowed(boolean allowed) {
        gaidCollectionAllowed = allowed;
        OAIDFactory.setGaidCollectionAllowed(allowed);
    }

    // ========================================
    // 线程安全内部类
    // ========================================

    public static final class Holder {
        static final OaidHelper INSTANCE = new OaidHelper();

        private Holder() {
        }
    }
}
