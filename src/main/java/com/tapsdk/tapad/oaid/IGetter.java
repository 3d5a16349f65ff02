package com.tapsdk.tapad.oaid;

/**
 * Receives the answer of {@link IOAID#doGet(IGetter)}, on any thread.
 */
public interface IGetter {

    void onOAIDGetComplete(String result);

    void onOAIDGetError(Exception error);
}
