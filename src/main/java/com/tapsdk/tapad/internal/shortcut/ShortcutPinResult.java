package com.tapsdk.tapad.internal.shortcut;

import java.util.Objects;

/**
 * 方法职责: 表示一次快捷方式固定尝试的最终结果
 */
public final class ShortcutPinResult {
    private final String id;
    private final ShortcutPinStatus status;
    private final ShortcutPinSource source;
    /**
     * Independent of status: isSuccess() can be true while this is false, so check it separately
     * when confirmation matters.
     */
    private final boolean verifiedPinned;
    private final String message;

    /**
     * 方法职责: 构造固定结果对象，id、status、source 为空时直接抛出异常
     * 函数名称: ShortcutPinResult(...)
     *
     * @param id 快捷方式 id
     * @param status 固定结果状态
     * @param source 结果来源
     * @param verifiedPinned 是否确认已固定
     * @param message 结果说明
     */
    public ShortcutPinResult(String id, ShortcutPinStatus status, ShortcutPinSource source,
                             boolean verifiedPinned, String message) {
        // id, status and source throw NullPointerException when null; message is the only field
        // allowed to be null.
        this.id = Objects.requireNonNull(id, "Shortcut id must not be null.");
        this.status = Objects.requireNonNull(status, "Shortcut pin status must not be null.");
        this.source = Objects.requireNonNull(source, "Shortcut pin source must not be null.");
        this.verifiedPinned = verifiedPinned;
        this.message = message;
    }

    /**
     * 方法职责: 返回快捷方式 id
     * 函数名称: getId()
     *
     * @return 快捷方式 id
     */
    public String getId() {
        return id;
    }

    /**
     * 方法职责: 返回固定结果说明
     * 函数名称: getMessage()
     *
     * @return 结果说明，未提供时返回 null
     */
    public String getMessage() {
        return message;
    }

    /**
     * 方法职责: 返回最终结果来源
     * 函数名称: getSource()
     *
     * @return 结果来源
     */
    public ShortcutPinSource getSource() {
        return source;
    }

    /**
     * 方法职责: 返回最终固定状态
     * 函数名称: getStatus()
     *
     * @return 固定结果状态
     */
    public ShortcutPinStatus getStatus() {
        return status;
    }

    /**
     * 方法职责: 判断结果是否可视为成功落地
     * 函数名称: isSuccess()
     *
     * @return 当状态为 SUCCESS 或 ALREADY_PINNED 时返回 true
     */
    public boolean isSuccess() {
        // ALREADY_PINNED counts as success. Every other status counts as failure, including
        // CANCELLED_OR_TIMEOUT. verifiedPinned is not consulted.
        return status == ShortcutPinStatus.SUCCESS || status == ShortcutPinStatus.ALREADY_PINNED;
    }

    /**
     * 方法职责: 返回是否确认该快捷方式已经固定
     * 函数名称: isVerifiedPinned()
     *
     * @return true 表示确认已固定
     */
    public boolean isVerifiedPinned() {
        return verifiedPinned;
    }
}
