package com.tapsdk.tapad.internal.shortcut;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 方法职责: 接收快捷方式固定结果广播，并交给 ShortcutPinRegistry 处理
 * 函数名称: ShortcutPinResultReceiver 类本身
 */
public final class ShortcutPinResultReceiver extends BroadcastReceiver {

    /**
     * 方法职责: 收到广播后分发给注册表处理
     * 函数名称: onReceive(...)
     *
     * @param context 当前广播上下文
     * @param intent 收到的回调 Intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every intent is forwarded without checking its action. The receiver keeps no state of
        // its own.
        ShortcutPinRegistry.onStandardCallback(context, intent);
    }
}
