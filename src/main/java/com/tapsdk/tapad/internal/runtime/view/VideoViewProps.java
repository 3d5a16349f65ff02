/*
 * Adds the url, coverUrl, autoplay, loop, muted and volume fields to the shared ViewProps set.
 */
package com.tapsdk.tapad.internal.runtime.view;

public class VideoViewProps extends ViewProps {

    public String url;
    public String coverUrl;
    public Boolean autoplay;
    public Boolean loop;
    public Boolean muted;
    public Float volume;

}
