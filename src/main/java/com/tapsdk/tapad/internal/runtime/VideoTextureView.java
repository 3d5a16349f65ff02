package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * VideoTextureView
 *
 * A TextureView for video playback.
 * <p>
 * Holds a single Surface created from the SurfaceTexture, kept until the SurfaceTexture is destroyed,
 * and reports surface availability, destruction and the first updated frame through
 * {@link SurfaceReadyCallback}.
 * <p>
 * Features:
 * 1. Sizes the view from the video aspect ratio: in a portrait container the width is kept
 * and the height adjusted, otherwise the height is kept and the width adjusted.
 * 2. Signals first frame detection via onSurfaceTextureUpdated callback.
 */
public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "VideoTextureView";

    private boolean mFirstFrameUpdated;
    private Surface mSurface;

    private SurfaceReadyCallback mSurfaceReadyCallback;

    private int videoHeight = 0;

    // Video dimensions (set via setVideoSize)
    private int videoWidth = 0;

    public VideoTextureView(Context context) {
        super(context);
        init();
    }

    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setSurfaceTextureListener(this);
        setKeepScreenOn(true);
    }

    private void updateGravity() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp instanceof FrameLayout.LayoutParams) {
            // Portrait video sits at the top of the host, landscape or square video is centred.
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
            // Portrait video: align to the top, centered horizontally; otherwise center
            flp.gravity = (videoHeight > videoWidth)
                    ? (Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                    : Gravity.CENTER;
            setLayoutParams(flp);
        }
    }

    /**
     * Get the currently held Surface.
     * The same instance is held from onSurfaceTextureAvailable() until onSurfaceTextureDestroyed(),
     * including across size changes.
     */
    public Surface getSurface() {
        return mSurface;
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

        if (videoWidth > 0 && videoHeight > 0 && viewWidth > 0 && viewHeight > 0) {
            float videoAspect = (float) videoWidth / (float) videoHeight;
            int targetHeight;
            int targetWidth;
            // The axis is picked by container orientation, not by comparing aspects, so the result
            // can exceed the container. Video 2400x1080 (aspect 2.22) in view 1920x1080 gives 1080
            // high and 2400 wide. Video 1920x1080 in view 1080x1920 gives 1080 wide and 607 high.
            if (viewHeight > viewWidth) {
                // Vertical: adjust height, width is full container width
                targetHeight = (int) (viewWidth / videoAspect);
                targetWidth = viewWidth;
            } else {
                // Horizontal: height is full container height, width adjusts proportionally
                targetHeight = viewHeight;
                targetWidth = (int) (viewHeight * videoAspect);
            }
            setMeasuredDimension(targetWidth, targetHeight);
        } else {
            setMeasuredDimension(viewWidth, viewHeight);
        }
    }

    // ========== SurfaceTextureListener ==========

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Cleared for each new SurfaceTexture so the first update after recreation is signalled
        // again.
        mFirstFrameUpdated = false;
        // Exactly one Surface per SurfaceTexture; size changes keep this instance.
        mSurface = new Surface(surface);
        if (mSurfaceReadyCallback != null) {
            mSurfaceReadyCallback.onSurfaceReady(mSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Do not touch the existing Surface instance even when size changes.
    }

    /**
     * Notifies the callback, releases the held Surface and lets the framework
     * release the SurfaceTexture.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mSurfaceReadyCallback != null) {
            mSurfaceReadyCallback.onSurfaceDestroyed();
        }

        releaseSurface();
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Texture updates are used as the first-frame signal until the callback accepts one.
        if (!mFirstFrameUpdated && mSurfaceReadyCallback != null) {
            // Asks again on every update until the callback returns true.
            mFirstFrameUpdated = mSurfaceReadyCallback.onFrameAvailable();
        }
    }

    /**
     * Release the held Surface.
     */
    public void releaseSurface() {
        // Safe to call repeatedly; afterwards getSurface returns null until a new texture is
        // available.
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    /**
     * Clear the stored first-frame detection state.
     * Allows re-detection.
     */
    public void resetFirstFrameSignal() {
        mFirstFrameUpdated = false;
    }

    /**
     * Register a callback for Surface changes.
     */
    public void setSurfaceReadyCallback(SurfaceReadyCallback callback) {
        // Replays onSurfaceReady for an existing Surface, so a late registrant is notified. A
        // Surface may therefore be reported more than once.
        mSurfaceReadyCallback = callback;
        // If Surface already exists, notify immediately
        if (mSurface != null && callback != null) {
            callback.onSurfaceReady(mSurface);
        }
    }

    /**
     * Set video dimensions.
     * Triggers requestLayout for onMeasure resizing and updates Gravity.
     */
    public void setVideoSize(int width, int height) {
        if (this.videoWidth == width && this.videoHeight == height) {
            return;
        }
        this.videoWidth = width;
        this.videoHeight = height;
        if (width > 0 && height > 0) {
            updateGravity();
        }
        // Re-measure to apply the aspect ratio
        requestLayout();
    }

    // ========== First-Frame Signal (Surface Ready) ==========

    /**
     * Callback for Surface lifecycle.
     */
    public interface SurfaceReadyCallback {
        /**
         * A frame has been updated on the texture.
         *
         * @return true once the first frame has been handled, stopping further signals
         */
        boolean onFrameAvailable();

        /**
         * Called before the held Surface is released.
         */
        void onSurfaceDestroyed();

        /**
         * A Surface is available for rendering.
         */
        void onSurfaceReady(Surface surface);
    }
}
