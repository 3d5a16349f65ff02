/*
 * Receives a pin request's result, which ShortcutPinRegistry.dispatch delivers on the main thread.
 */
package com.tapsdk.tapad.internal.shortcut;

public interface ShortcutPinCallback {
    void onResult(ShortcutPinResult result);
}
