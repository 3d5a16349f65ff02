package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

/**
 * VideoHostView
 *
 * A FrameLayout that hosts the video rendering surface. Supports two rendering backends:
 *   - SurfaceView
 *   - TextureView
 *
 * The backend is chosen at construction. Provides surface recovery after lifecycle events
 * and first-frame visibility control (texture hidden until first frame is rendered).
 */
public final class VideoHostView extends FrameLayout {

    /**
     * Surface lifecycle callbacks from the active rendering backend.
     * All callbacks are scoped per-generation to detect stale events after recreation.
     */
    public interface SurfaceListener {
        void onHostAttached(int generation);
        void onHostVisible(int generation);
        void onHostDetached(int generation);
        void onSurfaceHolderReady(int generation, SurfaceHolder holder);
        /**
         * Returning true ends frame signals for the current texture; the host also returns true
         * itself when the listener is absent, the host is released or the generation is stale.
         */
        boolean onFrameAvailable(int generation);
        void onSurfaceLost(int generation);
        void onSurfaceReady(int generation, Surface surface);
    }

    private Bitmap frozenTextureFrame;
    /**
     * Set when recoverSurface is called while detached; consumed by the next onAttachedToWindow.
     */
    private boolean pendingRecover;
    private boolean released;
    private View renderView;
    private SurfaceHolder.Callback surfaceCallback;
    private SurfaceListener surfaceListener;
    private VideoTextureView.SurfaceReadyCallback textureCallback;
    private int videoHeight;
    private int videoWidth;

    /**
     * Surface recreation generation counter.
     * Incremented when the surface backend is recreated (lifecycle recovery).
     * Used to detect and ignore callbacks from destroyed backends.
     */
    private int generation = 1;

    private final boolean useTextureView;

    /**
     * @param context        Context
     * @param useTextureView true = TextureView, false = SurfaceView
     */
    public VideoHostView(Context context, boolean useTextureView) {
        super(context);
        this.useTextureView = useTextureView;
        setClipChildren(false);
        setClipToPadding(false);
        // renderView is still null here, so this does nothing; the texture backend starts at alpha
        // 0 in createRenderView instead.
        resetFirstFrameVisibility();
        createRenderView();
    }

    private void applyVideoSize(View view) {
        if (view instanceof VideoSurfaceView) {
            ((VideoSurfaceView) view).setVideoSize(videoWidth, videoHeight);
            return;
        }
        if (view instanceof VideoTextureView) {
            ((VideoTextureView) view).setVideoSize(videoWidth, videoHeight);
        }
    }

    private void clearFrozenTextureFrame() {
        setBackground(null);
        if (frozenTextureFrame != null) {
            frozenTextureFrame.recycle();
            frozenTextureFrame = null;
        }
    }

    /**
     * Callbacks are unhooked before the view is removed, so the old backend's teardown events
     * never reach surfaceListener. The texture's Surface is released here because its destroy
     * callback is already unhooked.
     */
    private void clearRenderView() {
        if (renderView == null) {
            return;
        }
        if (renderView instanceof VideoSurfaceView && surfaceCallback != null) {
            ((VideoSurfaceView) renderView).getHolder().removeCallback(surfaceCallback);
        } else if (renderView instanceof VideoTextureView) {
            VideoTextureView textureView = (VideoTextureView) renderView;
            textureView.setSurfaceReadyCallback(null);
            textureView.setSurfaceTextureListener(null);
            textureView.releaseSurface();
        }
        surfaceCallback = null;
        textureCallback = null;
        removeView(renderView);
        renderView = null;
    }

    private void createRenderView() {
        if (released || renderView != null) {
            return;
        }

        if (useTextureView) {
            VideoTextureView textureView = new VideoTextureView(getContext());
            textureView.setAlpha(0.0f);
            // Captured per backend; every callback compares it with the current generation so
            // events from a replaced backend are dropped.
            final int viewGeneration = generation;
            textureCallback = new VideoTextureView.SurfaceReadyCallback() {
                @Override
                public boolean onFrameAvailable() {
                    SurfaceListener listener = surfaceListener;
                    return listener == null
                            || released
                            || viewGeneration != generation
                            || listener.onFrameAvailable(viewGeneration);
                }

                @Override
                public void onSurfaceDestroyed() {
                    SurfaceListener listener = surfaceListener;
                    if (listener != null && !released && viewGeneration == generation) {
                        listener.onSurfaceLost(viewGeneration);
                    }
                }

                @Override
                public void onSurfaceReady(Surface surface) {
                    SurfaceListener listener = surfaceListener;
                    if (listener != null && !released && viewGeneration == generation) {
                        listener.onSurfaceReady(viewGeneration, surface);
                    }
                }
            };
            textureView.setSurfaceReadyCallback(textureCallback);
            renderView = textureView;
        } else {
            VideoSurfaceView surfaceView = new VideoSurfaceView(getContext());
            final int viewGeneration = generation;
            surfaceCallback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    SurfaceListener listener = surfaceListener;
                    if (listener != null && !released && viewGeneration == generation) {
                        listener.onSurfaceHolderReady(viewGeneration, holder);
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    SurfaceListener listener = surfaceListener;
                    if (listener != null && !released && viewGeneration == generation) {
                        listener.onSurfaceLost(viewGeneration);
                    }
                }
            };
            surfaceView.getHolder().addCallback(surfaceCallback);
            renderView = surfaceView;
        }
        renderView.setClickable(false);
        applyVideoSize(renderView);

        LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        );
        addView(renderView, lp);
    }

    /**
     * Snapshots the visible frame as the host background so the area is not blank while the
     * texture is hidden. Nothing is captured when the texture is already hidden, so an earlier
     * frozen frame is kept.
     */
    private void freezeCurrentTextureFrame(VideoTextureView textureView) {
        if (textureView.getAlpha() <= 0.0f
                || !textureView.isAvailable()
                || textureView.getWidth() <= 0
                || textureView.getHeight() <= 0) {
            return;
        }
        try {
            Bitmap frame = textureView.getBitmap();
            if (frame == null || frame.getWidth() <= 0 || frame.getHeight() <= 0) {
                if (frame != null) {
                    frame.recycle();
                }
                return;
            }
            // Recycles any previous frozen bitmap before it is replaced.
            clearFrozenTextureFrame();
            frozenTextureFrame = frame;
            BitmapDrawable background = new BitmapDrawable(getResources(), frame);
            background.setGravity(Gravity.FILL);
            setBackground(background);
        } catch (RuntimeException ignored) {
            // The current frame cannot be captured; keep the view without a frozen frame.
        }
    }

    /**
     * The generation is incremented before the new backend is created, so its callbacks capture
     * the new value and late events from the old one fail the comparison.
     */
    private void recreateRenderView() {
        // Destroy old backend
        clearRenderView();

        // New generation
        generation++;

        // Create new backend
        createRenderView();
    }

    /**
     * Returns the current render-backend generation.
     * Increments when the active TextureView/SurfaceView is recreated.
     *
     * @return Current generation number
     */
    public int getGeneration() {
        return generation;
    }

    public boolean isSurfaceRecoveryReady() {
        return !released && isAttachedToWindow() && getWindowVisibility() == VISIBLE;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (released) {
            return;
        }
        if (renderView == null) {
            createRenderView();
        }
        if (surfaceListener != null) {
            surfaceListener.onHostAttached(generation);
        }
        if (pendingRecover) {
            // Posted, so recovery runs on a later main-loop pass after attach has completed.
            post(this::recoverSurface);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        if (surfaceListener != null && !released) {
            surfaceListener.onHostDetached(generation);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE && isSurfaceRecoveryReady() && surfaceListener != null) {
            surfaceListener.onHostVisible(generation);
        }
    }

    /**
     * Recreates the SurfaceView backend.
     * If the host is not attached yet, recovery is deferred until it is attached.
     * No-ops on released hosts or when the TextureView backend is used.
     */
    public void recoverSurface() {
        // Only the SurfaceView backend is ever recreated.
        if (released || useTextureView) {
            return;
        }
        if (!isAttachedToWindow()) {
            pendingRecover = true;
            return;
        }
        pendingRecover = false;
        recreateRenderView();
    }

    /**
     * Releases this host and cleans up all resources.
     * Disables all callbacks and releases the rendering backend.
     */
    public void release() {
        // Set first so callbacks fired during teardown are ignored; it is never cleared, and
        // createRenderView refuses to rebuild afterwards.
        released = true;
        pendingRecover = false;
        surfaceListener = null;
        clearFrozenTextureFrame();
        clearRenderView();
    }

    /**
     * Hides the texture view to prevent flashing until the first frame is rendered.
     * The last visible frame is kept as background meanwhile.
     */
    public void resetFirstFrameVisibility() {
        if (useTextureView && renderView instanceof VideoTextureView) {
            VideoTextureView textureView = (VideoTextureView) renderView;
            // Must precede hiding the texture, because freezing skips a texture whose alpha is
            // already 0.
            freezeCurrentTextureFrame(textureView);
            textureView.setAlpha(0.0f);
            textureView.resetFirstFrameSignal();
        }
    }

    /**
     * Reveals the texture view after the first frame has been rendered.
     * Makes the texture visible and clears any frozen frame.
     */
    public void revealFirstFrame() {
        if (useTextureView) {
            if (renderView != null) {
                renderView.setAlpha(1.0f);
            }
            clearFrozenTextureFrame();
        }
    }

    /**
     * Sets the callback interface for surface lifecycle events.
     * 
     * @param listener SurfaceListener implementation, or null to disable
     */
    public void setSurfaceListener(SurfaceListener listener) {
        this.surfaceListener = listener;
    }

    /**
     * Sets the video size and applies it to the render view.
     * 
     * @param videoWidth  Video width in pixels
     * @param videoHeight Video height in pixels
     */
    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        // With no render view this only stores the size; createRenderView applies it later.
        applyVideoSize(renderView);
    }
}
