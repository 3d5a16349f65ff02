package com.tapsdk.tapad.internal.runtime.fallback;

import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.AndroidInterstitialFallback;

/**
 * Draws AndroidInterstitialFallback's picture, with its "广告" label and "关闭" control, into the
 * given container. The controller owns all timing except the layout deadline.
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
        AndroidInterstitialFallback.addFallbackViews(view, clicked -> listener.onClose());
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
}
