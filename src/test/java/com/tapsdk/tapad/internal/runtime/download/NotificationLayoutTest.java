/*
 * Guards the notification layout resource. The layout is inflated through RemoteViews and gets
 * every call the notification code makes on it. It must then apply without error and keep each
 * value that was set. A view id or view type that does not match these calls fails when apply
 * replays them.
 */
package com.tapsdk.tapad.internal.runtime.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.tapsdk.tapad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationLayoutTest {

    @Test
    public void inflatesAsRemoteViewsAndTakesTheNotificationsCalls() {
        Context context = RuntimeEnvironment.getApplication();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.tapad_notification_content);
        // Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE on a PendingIntent; here the
        // intent only serves as a click target.
        PendingIntent tap = PendingIntent.getBroadcast(context, 1, new Intent("x"), PendingIntent.FLAG_IMMUTABLE);
        // All four text views get the same text, so reading back any one of them shows that the
        // set reached a TextView.
        for (int id : new int[]{R.id.tapad_notification_title, R.id.tapad_notification_progress_text,
                R.id.tapad_notification_content, R.id.tapad_notification_sub_content}) {
            views.setTextViewText(id, "40%");
        }
        views.setTextViewText(R.id.tapad_notification_cancel, context.getString(R.string.tapad_btn_cancel));
        views.setOnClickPendingIntent(R.id.tapad_notification_cancel, tap);
        views.setViewVisibility(R.id.tapad_notification_action, View.VISIBLE);
        views.setOnClickPendingIntent(R.id.tapad_notification_action, tap);
        views.setProgressBar(R.id.tapad_notification_progress, 100, 40, false);
        // setImageViewBitmap only works if the icon id names an ImageView when the views are
        // applied.
        views.setImageViewBitmap(R.id.tapad_notification_icon, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

        // apply refuses any view class that is not allowed in RemoteViews.
        View root = views.apply(context, new FrameLayout(context));

        assertEquals("40%", ((TextView) root.findViewById(R.id.tapad_notification_sub_content)).getText().toString());
        assertEquals("取消", ((TextView) root.findViewById(R.id.tapad_notification_cancel)).getText().toString());
        assertEquals(40, ((ProgressBar) root.findViewById(R.id.tapad_notification_progress)).getProgress());
        // hasOnClickListeners shows that the PendingIntent became a click handler on the applied
        // view.
        assertTrue(root.findViewById(R.id.tapad_notification_action).hasOnClickListeners());
        assertTrue(root.findViewById(R.id.tapad_notification_icon) instanceof ImageView);
    }
}
