package com.tapsdk.tapad.internal.shortcut;

/**
 * 方法职责: 定义快捷方式固定流程可能收敛出的结果状态
 * 函数名称: ShortcutPinStatus 枚举本身
 */
public enum ShortcutPinStatus {
    /**
     * 固定成功。
     */
    SUCCESS,

    /**
     * 快捷方式此前已经固定。
     */
    ALREADY_PINNED,

    /**
     * 不支持申请固定快捷方式。
     */
    REQUEST_NOT_SUPPORTED,

    /**
     * 固定申请被拒绝。
     */
    REQUEST_REJECTED,

    /**
     * 用户取消，或等待超时。
     */
    CANCELLED_OR_TIMEOUT,

    /**
     * 过程中出现错误。
     */
    ERROR
}
