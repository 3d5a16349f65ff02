/*
 * Callbacks for an advertised app's download and install states; only onDownloadPause has a
 * default, an empty one.
 */
package com.tapsdk.tapad;

/**
 * 描述：TapAd广告APP下载监听器
 */
public interface TapAppDownloadListener {
    void onIdle();

    void onDownloadStart();

    default void onDownloadPause() {
    }

    void onDownloadError();

    void onDownloadComplete();

    void onUpdateDownloadProgress(int percent);

    void onInstalled();
}
