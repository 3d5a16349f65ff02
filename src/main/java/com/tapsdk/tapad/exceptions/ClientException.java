/*
 * Unchecked exception that carries an error code, message, request id and ad id; the message-only
 * constructor leaves code at 0 and the public message field null.
 */
package com.tapsdk.tapad.exceptions;

public class ClientException extends RuntimeException {

    public ClientException(String message) {
        super(message);
    }

    public ClientException(int code, String message, String requestId, long adId) {
        this(code, message);
        this.requestId = requestId;
        this.adId = adId;
    }

    public ClientException(int code, String message) {
        super(message);

        this.code = code;
        this.message = message;
    }

    public int code;
    public long adId;
    public String requestId;
    public String message;
}
