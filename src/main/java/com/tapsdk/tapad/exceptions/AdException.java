package com.tapsdk.tapad.exceptions;

/**
 * Error handed to a Callback; the SDK never throws it.
 */
public class AdException extends Exception {

    public final int code;

    public AdException(int code, String message) {
        super(message);
        this.code = code;
    }
}
