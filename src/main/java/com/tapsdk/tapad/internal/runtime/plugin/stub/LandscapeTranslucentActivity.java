/*
 * Subclasses BaseAdActivity with a transparent container background and reports its window as
 * translucent.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.graphics.Color;

public class LandscapeTranslucentActivity extends BaseAdActivity {

    @Override
    public int getContainerBackgroundColor() {
        return Color.TRANSPARENT;
    }

    @Override
    public boolean isTranslucentWindow() {
        return true;
    }
}
