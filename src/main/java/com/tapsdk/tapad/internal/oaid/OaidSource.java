package com.tapsdk.tapad.internal.oaid;

import android.content.Context;

/**
 * OAID 来源用的统一抽象：包含 getCached() 与fetchAsync()。
 * 每个来源对应一个 OAID 层级。分层链（{@link OaidSourceChain}）会按优先级遍历来源。
 */
public interface OaidSource {

    String getName();

    /**
     * 若当前可用则返回缓存 OAID。
     */
    String getCached();

    /**
     * 异步获取 OAID，完成后调用 {@code callback.onComplete}。
     */
    void fetchAsync(Context context, OaidFetchCallback callback);

    /**
     * {@link OaidSource#fetchAsync} 完成时的回调。
     */
    interface OaidFetchCallback {
        /**
         * The chain counts only the first call per source. It ignores the oaid argument.
         */
        void onComplete(String oaid);
    }
}
