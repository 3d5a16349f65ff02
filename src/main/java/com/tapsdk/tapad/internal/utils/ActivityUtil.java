/*
 * Helpers for finding an Activity. One unwraps a Context chain, one reads the framework's internal
 * activity records by reflection, and two test whether an Activity can still be used. Both lookups
 * return null instead of throwing when nothing is found.
 */
package com.tapsdk.tapad.internal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Field;
import java.util.Map;

public class ActivityUtil {

    public static Activity getActivity(Context context) {
        // Walks the base-context chain. A Context that is not a ContextWrapper ends the walk, so a
        // chain that holds no Activity yields null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static Activity getStackTopActivitySync() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<?, ?> activities = (Map<?, ?>) activitiesField.get(activityThread);
            if (activities == null) {
                return null;
            }
            // Returns the first record whose paused flag is false, in the map's iteration order.
            // If every record is paused, the loop ends and null is returned.
            for (Object activityRecord : activities.values()) {
                Class<?> activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity) activityField.get(activityRecord);
                    return activity;
                }
            }
        } catch (Throwable t) {
            // Ignore — reflection fallback is best-effort.
        }
        return null;
    }

    public static boolean isActivityAlive(Activity activity) {
        return !isActivityNotAlive(activity);
    }

    public static boolean isActivityNotAlive(Activity activity) {
        // A null Activity counts as not alive, so isActivityAlive(null) is false.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

}
