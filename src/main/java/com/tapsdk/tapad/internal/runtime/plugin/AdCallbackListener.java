package com.tapsdk.tapad.internal.runtime.plugin;

/**
 * 广告事件回调桥。
 */
public interface AdCallbackListener {

    /**
     * 上抛单条广告相关事件。
     *
     * @param type    事件类型
     * @param content 与事件相关的数据
     */
    void onCallback(String type, String content);
}
