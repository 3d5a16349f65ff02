package com.tapsdk.tapad.internal.oaid;

/**
 * Holds a response code and message; the code only shows them set through the Builder or the
 * setters.
 */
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

    private OAIDResult(Builder builder) {
        this.responseCode = builder.responseCode;
        this.message = builder.message;
    }

    public static class Builder {
        /**
         * Defaults that remain when the matching with* call is skipped: code -1 and a fixed
         * default message.
         */
        int responseCode = -1;
        String message = "未知错误";

        public OAIDResult build() {
            return new OAIDResult(this);
        }

        public Builder withMessage(String str) {
            this.message = str;
            return this;
        }

        public Builder withResponseCode(int i) {
            this.responseCode = i;
            return this;
        }
    }
}
