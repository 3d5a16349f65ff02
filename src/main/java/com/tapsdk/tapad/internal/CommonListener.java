package com.tapsdk.tapad.internal;

/**
 * Error half of every load listener: each ad type's listener adds its own load callback.
 */
public interface CommonListener {

    void onError(int code, String message);
}
