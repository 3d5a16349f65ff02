package com.tapsdk.tapad.internal.runtime.fallback;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.tapad.R;

/**
 * Draws the SDK's own fallback picture, an "广告" label and a "关闭" control into the given
 * container, laid out like AndroidInterstitialFallback. The controller owns all timing except the
 * layout deadline.
 */
public final class AndroidFallbackViewRenderer implements FallbackPresentationController.Renderer {
    private final FrameLayout container;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout root;
    private Runnable layoutCheck;

    public AndroidFallbackViewRenderer(FrameLayout container) {
        this.container = container;
    }

    /**
     * A layoutTimeoutMs above 0 is a deadline: if the picture has not been laid out with a
     * non-zero size by then, the listener gets onFailed. 0 means no deadline.
     */
    @Override
    public void render(int layoutTimeoutMs, final FallbackPresentationController.RenderListener listener) {
        destroy();
        final FrameLayout view = new FrameLayout(container.getContext());
        view.setBackgroundColor(Color.rgb(18, 18, 18));

        ImageView image = new ImageView(container.getContext());
        image.setImageResource(R.drawable.tapad_default_lava);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.addView(image, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        TextView label = pill("广告", 12);
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                dp(44), dp(26), Gravity.BOTTOM | Gravity.LEFT);
        labelParams.leftMargin = dp(16);
        labelParams.bottomMargin = dp(24);
        view.addView(label, labelParams);

        TextView close = pill("关闭", 14);
        close.setOnClickListener(clicked -> listener.onClose());
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                dp(56), dp(36), Gravity.TOP | Gravity.RIGHT);
        closeParams.rightMargin = dp(16);
        closeParams.topMargin = dp(24);
        view.addView(close, closeParams);

        container.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        root = view;
        if (layoutTimeoutMs > 0) {
            layoutCheck = () -> {
                layoutCheck = null;
                if (root == view && (view.getWidth() == 0 || view.getHeight() == 0)) {
                    listener.onFailed();
                }
            };
            handler.postDelayed(layoutCheck, layoutTimeoutMs);
        }
    }

    /** Cancels the layout deadline and removes the views. Safe to call more than once. */
    @Override
    public void destroy() {
        if (layoutCheck != null) {
            handler.removeCallbacks(layoutCheck);
            layoutCheck = null;
        }
        if (root != null) {
            container.removeView(root);
            root = null;
        }
    }

    private TextView pill(String text, float textSize) {
        TextView view = new TextView(container.getContext());
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(textSize);
        view.setGravity(Gravity.CENTER);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0x88000000);
        drawable.setCornerRadius(dp(18));
        view.setBackground(drawable);
        return view;
    }

    private int dp(int value) {
        float density = container.getResources().getDisplayMetrics().density;
        return Math.round(value * (density <= 0f ? 1f : density));
    }
}
