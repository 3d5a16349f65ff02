package com.tapsdk.tapad.internal.shortcut;

/**
 * 方法职责: 标记固定结果最终来自标准回调、查询校验、本地判定、超时收口还是异常收口
 * 函数名称: ShortcutPinSource 枚举本身
 */
public enum ShortcutPinSource {
    /**
     * 结果由标准回调广播回传。
     */
    STANDARD_CALLBACK,

    /**
     * 结果由已固定快捷方式查询得到。
     */
    PINNED_SHORTCUTS_QUERY,

    /**
     * 结果由本地直接判定得到。
     */
    LOCAL_VALIDATION,

    /**
     * 结果由流程超时收口得到。
     */
    TIMEOUT,

    /**
     * 结果由异常兜底路径生成。
     */
    EXCEPTION
}
