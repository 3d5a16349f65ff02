/*
 * Each internal error kind carries a fixed numeric code and a short English description, read back
 * through the two getters; these codes start at 1, apart from the public ErrorCodeEnum codes.
 */
package com.tapsdk.tapad.internal;

/**
 * Internal error kinds reported through InterErrorUtils as adn_inter_error_code and
 * adn_inter_error_desc.
 */
public enum InterErrCode {

    CLIENT_FAIL_GET_NETWORK_TYPE(1, "client fail to get network type"),
    FAIL_TO_START_ACTION_VIEW(2, "fail to start activity");

    private final int code;
    private final String desc;

    InterErrCode(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
