/*
 * Draws a built-in splash into a caller's FrameLayout and drives it with timers. onShow reports
 * the 5000 ms length at once, onValidShow fires after 1000 ms, and onFinished fires after 5000 ms
 * or on a tap on the skip pill, with skipped telling which. A finished flag lets only the first of
 * finish and release act. Release cancels the timers, clears the image load and empties the
 * container without calling the listener. Only local file URIs are loaded into the image; any
 * other value shows the bundled default picture.
 */
package com.tapsdk.tapad.internal;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.runtime.RustResolvedAsset;
import com.tapsdk.tapad.internal.runtime.image.MechanicalImageLoader;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AndroidSplashFallback {
    private static final long VALID_DELAY_MS = 1000L;
    private static final long CLOSE_DELAY_MS = 5000L;

    public interface Listener {
        void onShow(long durationMs);

        void onValidShow();

        void onFinished(boolean skipped);
    }

    public static final class Session {
        private final FrameLayout root;
        private final Listener listener;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final AtomicBoolean finished = new AtomicBoolean(false);
        private ImageView imageView;
        private final Runnable valid = new Runnable() {
            @Override
            public void run() {
                if (!finished.get()) {
                    listener.onValidShow();
                }
            }
        };
        private final Runnable complete = new Runnable() {
            @Override
            public void run() {
                finish(false);
            }
        };

        /**
         * Renders before calling onShow and posting the timers, so the views exist when the
         * listener hears of the show.
         */
        private Session(FrameLayout root, String assetUri, Listener listener) {
            this.root = root;
            this.listener = listener;
            render(assetUri);
            listener.onShow(CLOSE_DELAY_MS);
            handler.postDelayed(valid, VALID_DELAY_MS);
            handler.postDelayed(complete, CLOSE_DELAY_MS);
        }

        private void render(String assetUri) {
            root.removeAllViews();
            root.setBackgroundColor(Color.BLACK);
            imageView = new ImageView(root.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundColor(0xff10141a);
            root.addView(imageView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));
            if (RustResolvedAsset.isLocalFileUri(assetUri)) {
                // The bundled picture stands in while the file loads and if loading fails.
                MechanicalImageLoader.load(imageView, assetUri, MechanicalImageLoader.Options.builder()
                        .placeholderResId(R.drawable.tapad_default_lava)
                        .errorResId(R.drawable.tapad_default_lava)
                        .build());
            } else {
                imageView.setImageResource(R.drawable.tapad_default_lava);
            }

            TextView adLabel = pill("广告", 12);
            FrameLayout.LayoutParams adLabelParams = new FrameLayout.LayoutParams(dp(48), dp(28), Gravity.BOTTOM | Gravity.LEFT);
            adLabelParams.leftMargin = dp(16);
            adLabelParams.bottomMargin = dp(16);
            root.addView(adLabel, adLabelParams);

            TextView skip = pill("跳过", 14);
            skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish(true);
                }
            });
            FrameLayout.LayoutParams skipParams = new FrameLayout.LayoutParams(dp(72), dp(36), Gravity.TOP | Gravity.RIGHT);
            skipParams.rightMargin = dp(16);
            skipParams.topMargin = dp(16);
            root.addView(skip, skipParams);
        }

        /**
         * Capsule label: the 18 dp corner radius is half the skip pill's 36 dp height, and on the
         * 28 dp ad label it is clamped to a full round end.
         */
        private TextView pill(String text, float textSize) {
            TextView view = new TextView(root.getContext());
            view.setText(text);
            view.setTextColor(Color.WHITE);
            view.setTextSize(textSize);
            view.setGravity(Gravity.CENTER);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(0x99000000);
            drawable.setCornerRadius(dp(18));
            view.setBackground(drawable);
            return view;
        }

        private int dp(int value) {
            float density = root.getResources().getDisplayMetrics().density;
            // A density that is not positive falls back to 1, so sizes never come out zero or
            // negative; e.g. 72 dp at density 3 gives 216 px.
            return Math.round(value * (density <= 0f ? 1f : density));
        }

        /**
         * Silent teardown with no onFinished. Unlike finish, it also clears the image load and
         * removes every view from the container.
         */
        public void release() {
            if (!finished.compareAndSet(false, true)) {
                return;
            }
            handler.removeCallbacks(valid);
            handler.removeCallbacks(complete);
            MechanicalImageLoader.clear(imageView);
            root.removeAllViews();
        }

        /**
         * Shared by the timer (skipped false) and the skip pill (skipped true); compareAndSet
         * makes a tap that lands as the timer fires report only once. The views stay in place.
         */
        private void finish(boolean skipped) {
            if (!finished.compareAndSet(false, true)) {
                return;
            }
            handler.removeCallbacks(valid);
            handler.removeCallbacks(complete);
            listener.onFinished(skipped);
        }
    }

    private AndroidSplashFallback() {
    }

    public static Session show(FrameLayout root, String assetUri, Listener listener) {
        // A null root or listener is refused with the same exception and message as a call made
        // off the main thread.
        if (root == null || listener == null || Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Splash fallback must start on the main thread");
        }
        return new Session(root, assetUri, listener);
    }
}
