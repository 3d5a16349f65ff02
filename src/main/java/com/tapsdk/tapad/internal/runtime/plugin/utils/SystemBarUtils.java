package com.tapsdk.tapad.internal.runtime.plugin.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

/**
 * Status and navigation bar setup for the ad Activities and full-screen dialogs. Every call is
 * idempotent (BaseAdActivity applies its config again on focus and configuration changes) and
 * runs on the main thread.
 */
public final class SystemBarUtils {
    private SystemBarUtils() {
    }

    /** Hides both bars of a translucent Activity; its window background is left untouched. */
    public static void setupTranslucentAdActivity(Activity activity, boolean enableNotchSupport) {
        Window window = windowOf(activity);
        if (window == null) {
            return;
        }
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        hideBars(window, true, true, false);
    }

    /**
     * Hides both bars of an opaque full-screen Activity. With immersiveSticky a swipe shows the
     * bars only briefly; without it they stay until this setup runs again.
     */
    public static void setupFullscreenAdActivity(Activity activity, boolean enableNotchSupport,
                                                 boolean immersiveSticky) {
        Window window = windowOf(activity);
        if (window == null) {
            return;
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideBars(window, true, true, immersiveSticky);
    }

    public static void hideStatusBar(Activity activity, boolean enableNotchSupport) {
        Window window = windowOf(activity);
        if (window == null) {
            return;
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideBars(window, true, false, false);
    }

    public static void hideNavigationBar(Activity activity, boolean enableNotchSupport) {
        Window window = windowOf(activity);
        if (window == null) {
            return;
        }
        hideBars(window, false, true, false);
    }

    public static void setStatusBarColor(Activity activity, int color) {
        Window window = windowOf(activity);
        if (window == null) {
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    public static void setNavigationBarColor(Activity activity, int color) {
        Window window = windowOf(activity);
        if (window == null) {
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(color);
    }

    /**
     * Full-screen dialog window with both bars hidden. The caller sets the cutout mode and
     * consumes the insets before and after this call.
     */
    public static void setupFullscreenDialog(Window window) {
        if (window == null) {
            return;
        }
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            hideWithController(window, WindowInsets.Type.systemBars(), true);
        } else {
            hideWithFlags(window, true, true, true);
        }
    }

    private static Window windowOf(Activity activity) {
        return activity == null ? null : activity.getWindow();
    }

    /**
     * The cutout mode is left alone (enableNotchSupport is not read): BaseAdActivity's
     * enableEdgeToEdge sets it once in onCreate, and these setups run again on resume,
     * configuration change and focus.
     */
    private static void hideBars(Window window, boolean status, boolean navigation,
                                 boolean immersiveSticky) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int types = (status ? WindowInsets.Type.statusBars() : 0)
                    | (navigation ? WindowInsets.Type.navigationBars() : 0);
            hideWithController(window, types, immersiveSticky);
        } else {
            hideWithFlags(window, status, navigation, immersiveSticky);
        }
    }

    private static void hideWithController(Window window, int types, boolean immersiveSticky) {
        // getDecorView() installs the decor first: callers may run before setContentView.
        WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
        if (controller == null) {
            return;
        }
        controller.hide(types);
        controller.setSystemBarsBehavior(immersiveSticky
                ? WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                : WindowInsetsController.BEHAVIOR_DEFAULT);
    }

    @SuppressWarnings("deprecation")
    private static void hideWithFlags(Window window, boolean status, boolean navigation,
                                      boolean immersiveSticky) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | (immersiveSticky ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_IMMERSIVE);
        if (status) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        if (navigation) {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        decor.setSystemUiVisibility(flags);
    }
}
