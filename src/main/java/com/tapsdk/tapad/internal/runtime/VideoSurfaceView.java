package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * VideoSurfaceView
 *
 * A SurfaceView for video playback.
 * <p>
 * Aspect ratio fitting:
 * If the video is relatively wider than the view, the width is kept and the height is reduced;
 * otherwise the height is kept and the width is reduced.
 */
public class VideoSurfaceView extends SurfaceView {

    private static final String TAG = "VideoSurfaceView";

    private int videoHeight = 0;
    // Video dimensions (set via setVideoSize)
    private int videoWidth = 0;

    public VideoSurfaceView(Context context) {
        super(context);
        init();
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        SurfaceHolder holder = getHolder();
        // Push-buffer type is deprecated and ignored on current Android versions.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.setFormat(PixelFormat.RGBX_8888);

        // Keep the surface below the window instead of on top
        setZOrderOnTop(false);

        setKeepScreenOn(true);
    }

    private void updateGravity() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) lp).gravity = Gravity.CENTER;
            setLayoutParams(lp);
        }
    }

    // ========== Public Checks ==========

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public boolean hasVideoSize() {
        return videoWidth > 0 && videoHeight > 0;
    }

    // ========== Layout ==========

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Without a positive video and view size, the spec sizes are used as-is; the spec mode is
        // not consulted.
        if (videoWidth > 0 && videoHeight > 0 && viewWidth > 0 && viewHeight > 0) {
            float videoAspect = (float) videoWidth / (float) videoHeight;
            float viewAspect = (float) viewWidth / (float) viewHeight;

            int targetWidth;
            int targetHeight;

            // Example: video 1920x1080 (aspect 1.78) in view 1080x1920 (0.5625) gives 1080 wide,
            // 1080 / 1.78 = 607 high after truncation. Video 720x1280 in view 1920x1080 gives 1080
            // high, 607 wide.
            if (videoAspect > viewAspect) {
                // Video is relatively wider -> fit width, adjust height (black bars top/bottom)
                targetWidth = viewWidth;
                targetHeight = (int) (viewWidth / videoAspect);
            } else {
                // Video is relatively taller or equal -> fit height, adjust width (black bars left/right)
                targetHeight = viewHeight;
                targetWidth = (int) (viewHeight * videoAspect);
            }

            setMeasuredDimension(targetWidth, targetHeight);
        } else {
            setMeasuredDimension(viewWidth, viewHeight);
        }
    }

    // ========== Video Size Settings ==========

    /**
     * Set video dimensions.
     * Triggers requestLayout for onMeasure resizing and updates Gravity/FixedSize.
     */
    public void setVideoSize(int width, int height) {
        if (this.videoWidth == width && this.videoHeight == height) {
            return;
        }
        this.videoWidth = width;
        this.videoHeight = height;
        // Non-positive sizes only disable aspect fitting; the holder's fixed size and gravity keep
        // their previous values.
        if (width > 0 && height > 0) {
            // Match the surface buffer size to the video size
            getHolder().setFixedSize(width, height);
            updateGravity();
        }
        // Re-measure to apply the aspect ratio
        requestLayout();
    }
}
