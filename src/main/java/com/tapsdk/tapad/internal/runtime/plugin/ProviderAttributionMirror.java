/*
 * Mirrors a provider's attribution tag into registered attribution slots as a bitmap. attachView
 * starts a ProviderTagCapture, which tries to draw the tag into a bitmap on each pre-draw and once
 * from a posted runnable. It keeps trying until the tag has a size and at least one
 * non-transparent pixel. The bitmap goes through applyBitmap to a fresh
 * AttributionBitmapInstaller. That installer is added as a slot listener, so it fills every
 * current and later slot, hiding the slot's own children and the source tag. At most one capture
 * and one installer exist at a time. release() undoes the installation and makes every later
 * attach or apply return false.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class ProviderAttributionMirror {

    /**
     * Owns one bitmap and all changes it makes to slots, so that release() can put back
     * backgrounds, padding, child visibility and the source view's visibility.
     */
    public final class AttributionBitmapInstaller implements ProviderAttributionSlots.Listener {
        private final Bitmap bitmap;
        private final View source;
        /**
         * Recorded at construction, so it must be read before any earlier installer is released.
         * Otherwise it would capture INVISIBLE.
         */
        private final int sourceVisibility;
        private final boolean owned;
        private final Map<ViewGroup, SlotState> slotStates = new IdentityHashMap<>();
        private final Map<View, Integer> hiddenChildVisibility = new IdentityHashMap<>();
        private boolean sourceHidden;

        public AttributionBitmapInstaller(Bitmap bitmap, boolean owned, View source) {
            this.bitmap = bitmap;
            this.owned = owned;
            this.source = source;
            this.sourceVisibility = source == null ? View.VISIBLE : source.getVisibility();
        }

        @Override
        public void onSlotAvailable(ViewGroup slot) {
            if (slot == null || bitmap.isRecycled()) {
                return;
            }
            // Only the first visit stores the slot's background and padding, so a refresh does not
            // mistake the already-cleared state for the original.
            if (!slotStates.containsKey(slot)) {
                slotStates.put(slot, new SlotState(slot));
            }
            slot.setBackgroundColor(Color.TRANSPARENT);
            slot.setPadding(0, 0, 0, 0);
            // Iterates backwards because removeViewAt shifts later indices. An image left by an
            // earlier call is removed here so repeated notifications do not stack images.
            for (int i = slot.getChildCount() - 1; i >= 0; i--) {
                View child = slot.getChildAt(i);
                if (child instanceof ProviderAttributionImageView) {
                    slot.removeViewAt(i);
                    continue;
                }
                // Only the first seen visibility is kept. Without this check a second pass would
                // record INVISIBLE and release would leave the child hidden.
                if (!hiddenChildVisibility.containsKey(child)) {
                    hiddenChildVisibility.put(child, child.getVisibility());
                }
                child.setVisibility(View.INVISIBLE);
            }

            ProviderAttributionImageView image =
                    new ProviderAttributionImageView(slot.getContext());
            image.setImageBitmap(bitmap);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setAdjustViewBounds(false);
            image.setContentDescription("provider attribution");
            slot.addView(image, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // The source is hidden once, on the first slot; later slots leave it alone.
            if (source != null && !sourceHidden) {
                source.setVisibility(View.INVISIBLE);
                sourceHidden = true;
            }
        }

        /**
         * Reverses onSlotAvailable for each slot it touched, then restores the source. The bitmap
         * is recycled only if this installer owns it; a bitmap passed in through the public
         * applyBitmap(Bitmap) is left to the caller.
         */
        public void release() {
            for (Map.Entry<ViewGroup, SlotState> entry : slotStates.entrySet()) {
                ViewGroup slot = entry.getKey();
                for (int i = slot.getChildCount() - 1; i >= 0; i--) {
                    View child = slot.getChildAt(i);
                    if (child instanceof ProviderAttributionImageView) {
                        slot.removeViewAt(i);
                    } else if (hiddenChildVisibility.containsKey(child)) {
                        child.setVisibility(hiddenChildVisibility.get(child));
                    }
                }
                entry.getValue().restore(slot);
            }
            slotStates.clear();
            hiddenChildVisibility.clear();
            if (sourceHidden) {
                source.setVisibility(sourceVisibility);
                sourceHidden = false;
            }
            if (owned && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    public static final class ProviderAttributionImageView extends ImageView {
        public ProviderAttributionImageView(Context context) {
            super(context);
        }
    }

    public static final class SlotState {
        private final Drawable background;
        private final int paddingLeft;
        private final int paddingTop;
        private final int paddingRight;
        private final int paddingBottom;

        public SlotState(ViewGroup slot) {
            Drawable original = slot.getBackground();
            Drawable.ConstantState constantState =
                    original == null ? null : original.getConstantState();
            // When the drawable has a constant state, a separate mutable copy is stored; otherwise
            // the original instance is kept.
            background = constantState != null
                    ? constantState.newDrawable(slot.getResources()).mutate()
                    : original;
            paddingLeft = slot.getPaddingLeft();
            paddingTop = slot.getPaddingTop();
            paddingRight = slot.getPaddingRight();
            paddingBottom = slot.getPaddingBottom();
        }

        public void restore(ViewGroup slot) {
            slot.setBackground(background);
            slot.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }

    /**
     * Polls the provider tag until it can be captured, using three triggers: the view's pre-draw
     * pass, a posted runnable and re-attachment to a window. stop() is idempotent and final, and
     * detaching from the window calls it.
     */
    public final class ProviderTagCapture
            implements ViewTreeObserver.OnPreDrawListener,
                    View.OnAttachStateChangeListener,
                    Runnable {
        private final View providerTag;

        private boolean registered;
        private boolean stopped;

        public ProviderTagCapture(View providerTag) {
            this.providerTag = providerTag;
        }

        public void start() {
            providerTag.addOnAttachStateChangeListener(this);
            registerPreDraw();
            providerTag.post(this);
        }

        public void stop() {
            if (stopped) {
                return;
            }
            stopped = true;
            providerTag.removeOnAttachStateChangeListener(this);
            ViewTreeObserver observer = providerTag.getViewTreeObserver();
            // The listener is only removed while the observer is alive; if it is not alive, the
            // flag is still cleared.
            if (registered && observer.isAlive()) {
                observer.removeOnPreDrawListener(this);
            }
            registered = false;
        }

        @Override
        public boolean onPreDraw() {
            captureIfReady();
            // Returning true lets the current frame draw as usual.
            return true;
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            registerPreDraw();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            stop();
        }

        @Override
        public void run() {
            captureIfReady();
        }

        private void registerPreDraw() {
            if (registered || stopped) {
                return;
            }
            ViewTreeObserver observer = providerTag.getViewTreeObserver();
            // If the observer is not alive, nothing is registered; a later attach calls this
            // again.
            if (observer.isAlive()) {
                observer.addOnPreDrawListener(this);
                registered = true;
            }
        }

        /**
         * A zero width or height means the view is not laid out yet, so this attempt is skipped
         * and a later pre-draw retries.
         */
        private void captureIfReady() {
            if (stopped || providerTag.getWidth() <= 0 || providerTag.getHeight() <= 0) {
                return;
            }
            Bitmap captured = null;
            try {
                captured = Bitmap.createBitmap(
                        providerTag.getWidth(),
                        providerTag.getHeight(),
                        Bitmap.Config.ARGB_8888);
                providerTag.draw(new Canvas(captured));
            } catch (Throwable ignored) {
                return;
            }
            // A bitmap that is fully transparent means the tag has not drawn anything yet, so it
            // is recycled and capture continues.
            if (!hasVisiblePixels(captured)) {
                captured.recycle();
                return;
            }
            // Passing owned = true hands the bitmap to the installer. applyBitmap already stops
            // this capture through stopCapture, so the stop() here returns early.
            if (applyBitmap(captured, true, providerTag)) {
                stop();
            }
        }
    }

    /**
     * Scans every pixel and returns on the first non-zero alpha. A 100 by 40 bitmap reads 4000
     * ints.
     */
    private static boolean hasVisiblePixels(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        if (width <= 0 || height <= 0) {
            return false;
        }
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pixel : pixels) {
            if (Color.alpha(pixel) != 0) {
                return true;
            }
        }
        return false;
    }

    private final FrameLayout hostRoot;
    private final ProviderAttributionSlots slots;
    private AttributionBitmapInstaller bitmapInstaller;
    private ProviderTagCapture providerTagCapture;
    private boolean released;

    public ProviderAttributionMirror(
            FrameLayout hostRoot, ProviderAttributionSlots slots) {
        if (hostRoot == null) {
            throw new IllegalArgumentException("missing provider attribution host");
        }
        this.hostRoot = hostRoot;
        // A null registry is replaced by a new, empty one.
        this.slots = slots == null ? new ProviderAttributionSlots() : slots;
    }

    public List<ViewGroup> getSlots() {
        return slots.snapshot();
    }

    public boolean applyBitmap(Bitmap captured) {
        return applyBitmap(captured, false, null);
    }

    /**
     * Sizes are clamped to at least 1 before conversion. At density 2.0, width 0 becomes 2 px, and
     * both margins become 40 px from the top-right corner.
     */
    public FrameLayout.LayoutParams createLayoutParams(int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                dp(Math.max(1, width)), dp(Math.max(1, height)));
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.topMargin = dp(20);
        params.rightMargin = dp(20);
        return params;
    }

    public boolean attachView(FrameLayout.LayoutParams sourceParams) {
        if (released || sourceParams == null) {
            return false;
        }
        // Returns false when no child of hostRoot matches the params.
        return attachView(findDirectChild(sourceParams));
    }

    public boolean attachView(View providerTag) {
        if (released || providerTag == null) {
            return false;
        }
        // Replaces any running capture. The return value only reports that capturing started, not
        // that a bitmap was produced.
        stopCapture();
        providerTagCapture = new ProviderTagCapture(providerTag);
        providerTagCapture.start();
        return true;
    }

    public void release() {
        if (released) {
            return;
        }
        released = true;
        stopCapture();
        replaceInstaller(null);
    }

    /**
     * A rejected bitmap is recycled only when owned. Passing a bitmap stops any pending capture,
     * so a manually supplied bitmap wins over the tag.
     */
    private boolean applyBitmap(Bitmap captured, boolean owned, View source) {
        if (released || captured == null || captured.isRecycled()
                || !hasVisiblePixels(captured)) {
            if (owned && captured != null && !captured.isRecycled()) {
                captured.recycle();
            }
            return false;
        }
        stopCapture();
        // The current installer is released before the next one records the source visibility.
        replaceInstaller(null);
        replaceInstaller(new AttributionBitmapInstaller(captured, owned, source));
        return true;
    }

    /**
     * The old installer is removed as a listener before its release undoes its changes.
     * ProviderAttributionSlots.addListener then replays all existing slots, so the new installer
     * fills them at once.
     */
    private void replaceInstaller(AttributionBitmapInstaller nextInstaller) {
        if (bitmapInstaller != null) {
            slots.removeListener(bitmapInstaller);
            bitmapInstaller.release();
        }
        bitmapInstaller = nextInstaller;
        if (bitmapInstaller != null) {
            slots.addListener(bitmapInstaller);
        }
    }

    private void stopCapture() {
        if (providerTagCapture != null) {
            providerTagCapture.stop();
            providerTagCapture = null;
        }
    }

    /**
     * Rounds to pixels and never returns less than 1. For example, 1 at density 0.75 gives
     * round(0.75) = 1.
     */
    private int dp(int value) {
        float density = hostRoot.getResources().getDisplayMetrics().density;
        return Math.max(1, Math.round(value * density));
    }

    /**
     * Prefers the child holding the very same params object. Failing that, it returns the last
     * child whose placement is equal. Registered attribution slots are skipped so the mirror never
     * captures its own output.
     */
    private View findDirectChild(FrameLayout.LayoutParams sourceParams) {
        View fallback = null;
        for (int i = 0; i < hostRoot.getChildCount(); i++) {
            View child = hostRoot.getChildAt(i);
            if (child instanceof ViewGroup && slots.contains((ViewGroup) child)) {
                // Skip the registered attribution slots themselves.
                continue;
            }
            ViewGroup.LayoutParams childParams = child.getLayoutParams();
            if (childParams == sourceParams) {
                return child;
            }
            if (childParams instanceof FrameLayout.LayoutParams
                    && sameInitialPlacement(
                            (FrameLayout.LayoutParams) childParams, sourceParams)) {
                fallback = child;
            }
        }
        return fallback;
    }

    /**
     * Compares size, gravity and all four margins only; other layout fields are ignored.
     */
    private static boolean sameInitialPlacement(
            FrameLayout.LayoutParams left, FrameLayout.LayoutParams right) {
        return left.width == right.width
                && left.height == right.height
                && left.gravity == right.gravity
                && left.leftMargin == right.leftMargin
                && left.topMargin == right.topMargin
                && left.rightMargin == right.rightMargin
                && left.bottomMargin == right.bottomMargin;
    }
}
