package com.tapsdk.tapad.constants;

/**
 * Public error codes. They are positive and distinct: positive codes from the server pass through
 * to the app unchanged, and a non-positive code here would be replaced by INTERNAL_ERROR.
 * Must not refer to internal.Constants, which reads this enum while it initializes.
 */
public enum ErrorCodeEnum {

    UNKNOWN_ERROR(10000, "unknown error"),
    INVALID_PARAMETER(10001, "invalid parameter"),
    NOT_INITIALIZED(10002, "sdk is not initialized"),
    CONTEXT_NULL(10003, "context is null"),
    INTERNAL_ERROR(10004, "internal error"),
    LOAD_FAILED(10005, "ad load failed"),
    NETWORK_ERROR(10006, "network error"),
    NO_AD_FILL(10007, "no ad fill");

    private final int code;
    private final String desc;

    ErrorCodeEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Never null: a code that is not listed here, such as one from the server, gives UNKNOWN_ERROR.
     */
    public static ErrorCodeEnum fromCode(int code) {
        for (ErrorCodeEnum value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return UNKNOWN_ERROR;
    }
}
