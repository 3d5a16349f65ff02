package com.tapsdk.tapad;

import com.tapsdk.tapad.exceptions.AdException;

/**
 * Result of an upload such as TapAdManager.uploadUserAction.
 */
public interface Callback {

    void onSuccess();

    void onError(AdException e);
}
