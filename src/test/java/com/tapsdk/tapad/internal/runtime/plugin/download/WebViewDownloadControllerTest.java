/*
 * Checks that building the download controller adds the bottom bar to the given container as its
 * only child. Each view that the controller looks up must be present and of the expected type.
 */
package com.tapsdk.tapad.internal.runtime.plugin.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tapsdk.tapad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewDownloadControllerTest {

    /** The bottom bar layout inflates with the views, of the types, the controller looks up. */
    @Test
    public void bottomBarInflatesWithItsViews() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        // Empty strings and zero or -1 numbers are enough here, since only the inflated layout is
        // checked.
        new WebViewDownloadController(activity, root, "", "", "", 0, -1, 0, 0, 0);

        assertEquals(1, root.getChildCount());
        assertEquals(100, ((ProgressBar) root.findViewById(R.id.download_progress)).getMax());
        assertTrue(root.findViewById(R.id.download_close_icon) instanceof ImageView);
        // The state icon must already have a drawable right after construction.
        assertTrue(((ImageView) root.findViewById(R.id.download_state_icon)).getDrawable() != null);
        assertTrue(root.findViewById(R.id.download_file_name_text) instanceof TextView);
        assertTrue(root.findViewById(R.id.download_file_size_text) instanceof TextView);
    }
}
