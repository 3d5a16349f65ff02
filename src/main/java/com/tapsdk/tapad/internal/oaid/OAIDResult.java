/*
 * Carries a response code and message for an OAID lookup, built through the nested Builder, whose
 * defaults are the UNKNOWN error code and a fixed message until they are overridden; setters on
 * the result allow later changes.
 */
package com.tapsdk.tapad.internal.oaid;

import com.tapsdk.tapad.internal.Constants;

public class OAIDResult {
    private int responseCode;
    private String message;

    public String getMessage() {
        return this.message;
    }

    public int getResponseCode() {
        return this.responseCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * Copies the builder's current values, so later builder calls do not affect a result that is
     * already built.
     */
    private OAIDResult(Builder builder) {
        this.responseCode = builder.responseCode;
        this.message = builder.message;
    }

    public static class Builder {
        int responseCode = Constants.OAIDErrorCode.UNKNOWN;
        String message = "未知错误";

        public OAIDResult build() {
            return new OAIDResult(this);
        }

        public Builder withMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder withResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }
    }
}
