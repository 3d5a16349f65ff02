/*
 * Shows a full-screen built-in interstitial in a Dialog and reports to a Listener: onShow at once,
 * onValidShow after 800 ms and onClose when the session closes, by tap or after 3000 ms. The
 * static show method builds a Session on the main thread, opens it, and releases it if opening
 * throws. Each Session owns one dialog and a main-looper Handler, and forwards focus and touch
 * events to an optional window tracker. A terminal flag lets only the first of close or release
 * run; close reports onClose, while release tears down without any callback.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.ionia.IoniaAdWindowTracker;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AndroidInterstitialFallback {
    /**
     * Must stay below AUTO_CLOSE_MS, because close removes the pending valid runnable and
     * onValidShow would then never fire.
     */
    private static final long VALID_DELAY_MS = 800L;
    /**
     * After this delay closeRunnable calls close, which reports onClose just as a tap on the close
     * control does.
     */
    private static final long AUTO_CLOSE_MS = 3000L;

    public interface Listener {
        void onShow();

        void onValidShow();

        void onClose();
    }

    public static final class Session {
        private final Listener listener;
        private final IoniaAdWindowTracker ioniaTracker;
        private final Handler handler;
        private final Dialog dialog;
        /**
         * Set once by whichever of close or release runs first; later calls return early, and show
         * refuses to open the dialog after it.
         */
        private final AtomicBoolean terminal = new AtomicBoolean(false);
        /**
         * Cleared only by release; validRunnable and close check it so that no listener callback
         * fires afterwards.
         */
        private boolean callbacksEnabled = true;
        private final Runnable validRunnable = new Runnable() {
            @Override
            public void run() {
                if (!terminal.get() && callbacksEnabled && listener != null) {
                    listener.onValidShow();
                }
            }
        };
        private final Runnable closeRunnable = new Runnable() {
            @Override
            public void run() {
                close();
            }
        };

        public Session(Activity activity, Listener listener, IoniaAdWindowTracker ioniaTracker) {
            this.listener = listener;
            this.ioniaTracker = ioniaTracker;
            this.handler = new Handler(Looper.getMainLooper());
            // Fullscreen black theme with no title bar. The override forwards focus gains and
            // losses to the tracker until the session ends, so the tracker also hears when another
            // window covers the dialog.
            this.dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    super.onWindowFocusChanged(hasFocus);
                    if (Session.this.ioniaTracker == null || terminal.get()) {
                        return;
                    }
                    if (hasFocus) {
                        Session.this.ioniaTracker.onShown();
                    } else {
                        Session.this.ioniaTracker.onHidden();
                    }
                }
            };
            configureDialog(activity);
        }

        private void configureDialog(final Activity activity) {
            // Passes every touch to the tracker before normal dispatch, so touches are reported
            // even when a child such as the close control consumes them.
            FrameLayout root = new FrameLayout(activity) {
                @Override
                public boolean dispatchTouchEvent(MotionEvent event) {
                    if (Session.this.ioniaTracker != null) {
                        Session.this.ioniaTracker.onTouchEvent(event);
                    }
                    return super.dispatchTouchEvent(event);
                }
            };
            addFallbackViews(root, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    close();
                }
            });

            dialog.setContentView(root);
            // The back key cannot dismiss the dialog; it ends only through close, release or the
            // timer, which keeps the listener and tracker in step with it.
            dialog.setCancelable(false);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        /**
         * Opens the dialog, reports onShow and tracker onShown, then schedules the valid-show and
         * auto-close runnables. Does nothing once the session has ended.
         */
        public void show() {
            if (terminal.get()) {
                return;
            }
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
            }
            if (listener != null) {
                listener.onShow();
            }
            if (ioniaTracker != null) {
                ioniaTracker.onShown();
            }
            handler.postDelayed(validRunnable, VALID_DELAY_MS);
            handler.postDelayed(closeRunnable, AUTO_CLOSE_MS);
        }

        /**
         * Only the first call to close or release passes the compareAndSet. Both timers are
         * cancelled before the dismiss so neither fires afterwards; then onClose is reported.
         */
        public void close() {
            if (!terminal.compareAndSet(false, true)) {
                return;
            }
            handler.removeCallbacks(validRunnable);
            handler.removeCallbacks(closeRunnable);
            if (ioniaTracker != null) {
                ioniaTracker.onHidden();
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (callbacksEnabled && listener != null) {
                listener.onClose();
            }
        }

        /**
         * Like close, but clears callbacksEnabled and never calls onClose. It is used when opening
         * fails and by owners that end the session themselves.
         */
        public void release() {
            callbacksEnabled = false;
            if (!terminal.compareAndSet(false, true)) {
                return;
            }
            handler.removeCallbacks(validRunnable);
            handler.removeCallbacks(closeRunnable);
            if (ioniaTracker != null) {
                ioniaTracker.onHidden();
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    private AndroidInterstitialFallback() {
    }

    public static Session show(Activity activity, Listener listener) {
        return show(activity, listener, null);
    }

    /**
     * Must run on the main thread, where the dialog is created and shown. If show throws, the
     * session is released silently so no timers stay queued, and the exception is rethrown.
     */
    public static Session show(Activity activity, Listener listener, IoniaAdWindowTracker ioniaTracker) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Interstitial fallback must start on main thread");
        }
        Session session = new Session(activity, listener, ioniaTracker);
        try {
            session.show();
            return session;
        } catch (RuntimeException e) {
            session.release();
            throw e;
        }
    }

    /**
     * Fills root with the fallback picture, the "广告" label and the "关闭" control, which calls
     * onClose when tapped. AndroidFallbackViewRenderer draws the same picture into a container.
     */
    public static void addFallbackViews(FrameLayout root, View.OnClickListener onClose) {
        Context context = root.getContext();
        root.setBackgroundColor(Color.rgb(18, 18, 18));

        ImageView image = new ImageView(context);
        image.setImageResource(R.drawable.tapad_default_lava);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(image, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        TextView label = new TextView(context);
        label.setText("广告");
        label.setTextColor(Color.WHITE);
        label.setTextSize(12);
        label.setGravity(Gravity.CENTER);
        // Colors are ARGB: alpha 0x66 here and 0x88 on the close control give translucent black
        // behind the text.
        label.setBackgroundColor(0x66000000);
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                dp(context, 44),
                dp(context, 26),
                Gravity.BOTTOM | Gravity.LEFT
        );
        labelParams.leftMargin = dp(context, 16);
        labelParams.bottomMargin = dp(context, 24);
        root.addView(label, labelParams);

        TextView close = new TextView(context);
        close.setText("关闭");
        close.setTextColor(Color.WHITE);
        close.setTextSize(14);
        close.setGravity(Gravity.CENTER);
        close.setBackgroundColor(0x88000000);
        close.setOnClickListener(onClose);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                dp(context, 56),
                dp(context, 36),
                Gravity.TOP | Gravity.RIGHT
        );
        closeParams.rightMargin = dp(context, 16);
        closeParams.topMargin = dp(context, 24);
        root.addView(close, closeParams);
    }

    private static int dp(Context context, int value) {
        // Converts dp to pixels by the screen density and rounds; e.g. 44 dp at density 2.75 gives
        // 121 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
