/*
 * Builds and updates Android TextViews for the "text" view type, applying whole prop sets through
 * updateProps and single named properties through setStyle, each first handing shared properties
 * to the base manager. A left icon loads asynchronously: loadDrawableLeft records a DrawableLoad
 * per view in a weak map, and the image callback accepts a bitmap only while that load is still
 * the recorded one. The accepted drawable is stored in a view tag, and the text is rebuilt with
 * two leading U+200B placeholders carrying an icon span and a spacer span. Icon size is read from
 * a tag when the load starts, so drawableLeftSize must be set before drawableLeft. Padding is read
 * whenever the text is rebuilt. A detach listener cancels any pending load.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.tapsdk.tapad.MessageConcatenator;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.image.MechanicalImageLoader;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.WeakHashMap;

/**
 * ViewManager for TextView.
 *
 * <p>Maps to the "text" view type.
 */
public class TextViewManager extends BaseViewManager<TextView, TextViewProps> {

    public static final int    VIEW_TYPE = 1;
    public static final String NAME      = "text";

    /** In-flight left drawable load per TextView, kept so it can be cancelled. */
    private final WeakHashMap<TextView, DrawableLoad> mDrawableLoads = new WeakHashMap<>();

    /** TextViews that already listen for detach to cancel in-flight drawable loads. */
    private final WeakHashMap<TextView, Boolean> mDrawableLifecycle = new WeakHashMap<>();

    /**
     * Captured once at construction; every dp value here goes through dp2px with this density.
     */
    private final float mDensity;

    public TextViewManager(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public int getViewType() {
        return VIEW_TYPE;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Class<TextViewProps> getPropsClass() {
        return TextViewProps.class;
    }

    @Override
    public TextView createView(Context context, String instanceId) {
        TextView tv = new TextView(context);
        // Matches the default branch of applyTextAlign, so an unset textAlign and "left" render
        // the same.
        tv.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Off by default; the includeFontPadding prop or style can turn it back on.
        tv.setIncludeFontPadding(false);
        // setFallbackLineSpacing exists only from API 28, so older devices skip it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            tv.setFallbackLineSpacing(true);
        }
        return tv;
    }

    @Override
    public void updateProps(TextView view, TextViewProps props) {
        // A null bag is a no-op; within a bag, each null field leaves that attribute of the view
        // unchanged.
        if (props == null) return;

        applyBaseProps(view, props, mDensity);

        if (props.text != null) {
            // Plain setText replaces any span-built text, so the icon placeholders from
            // applyTextWithDrawable are gone until the text is rebuilt.
            view.setText(props.text);
        }
        if (props.textColor != null) {
            view.setTextColor(parseColor(props.textColor));
        }
        if (props.fontSize != null) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, props.fontSize);
        }
        if (props.fontWeight != null) {
            applyFontWeight(view, props.fontWeight);
        }
        if (props.textAlign != null) {
            applyTextAlign(view, props.textAlign);
        }
        if (props.maxLines != null) {
            // maxLines always brings an end ellipsis; the ellipsize prop is applied afterwards and
            // so overrides it.
            view.setMaxLines(props.maxLines);
            view.setEllipsize(TextUtils.TruncateAt.END);
        }
        if (props.ellipsize != null) {
            applyEllipsize(view, props.ellipsize);
        }
        if (props.lineSpacing != null) {
            float extraDp = props.lineSpacing;
            // Value is extra spacing in dp, converted to px, with the multiplier left at 1.0.
            view.setLineSpacing(dp2px(extraDp, mDensity), 1.0f);
        }
        if (props.includeFontPadding != null) {
            view.setIncludeFontPadding(props.includeFontPadding);
        }
    }

    @Override
    public void setStyle(TextView view, String property, String value) {
        // When the base handler consumes the property nothing else runs; names matching no case
        // below are ignored.
        if (applyBaseStyle(view, property, value, mDensity)) return;

        switch (property) {
            case "textColor":
                view.setTextColor(parseColor(value));
                break;
            case "fontSize":
                // Float.parseFloat throws NumberFormatException on non-numeric text, and nothing
                // here catches it.
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(value));
                break;
            case "fontWeight":
                applyFontWeight(view, value);
                break;
            case "textAlign":
                applyTextAlign(view, value);
                break;
            case "maxLines":
                int lines = Integer.parseInt(value);
                // Zero or negative means unlimited: single-line mode off, max lines raised to
                // Integer.MAX_VALUE and the ellipsis removed.
                if (lines <= 0) {
                    view.setSingleLine(false);
                    view.setMaxLines(Integer.MAX_VALUE);
                    view.setEllipsize(null);
                } else {
                    view.setMaxLines(lines);
                    view.setEllipsize(TextUtils.TruncateAt.END);
                }
                break;
            case "ellipsize":
                applyEllipsize(view, value);
                break;
            case "lineSpacing":
            case "lineSpacingExtra":
                view.setLineSpacing(dp2px(Float.parseFloat(value), mDensity), 1.0f);
                break;
            case "includeFontPadding":
                view.setIncludeFontPadding(Boolean.parseBoolean(value));
                break;
            case "letterSpacing":
                // TextView letter spacing is in ems, so the dp value becomes px and is divided by
                // the current text size in px. Example: 2dp at density 3 gives 6px; with 48px
                // text, 6 / 48 = 0.125em. The floor of 1 avoids division by zero, and the result
                // depends on fontSize having been applied first.
                float lsDp = Float.parseFloat(value);
                float fontSizeSp = Math.max(1.0f, view.getTextSize());
                float lsPx = dp2px(lsDp, mDensity);
                view.setLetterSpacing(lsPx / fontSizeSp);
                break;
            case "drawableLeft":
                // Starts an asynchronous icon load and cancels any earlier one for this view.
                loadDrawableLeft(view, value);
                break;
            case "drawableLeftSize":
                // Read only when loadDrawableLeft runs, so it affects only drawableLeft values set
                // after it.
                view.setTag(R.id.tapad_dirichlet_drawable_left_size_tag, Float.parseFloat(value));
                break;
            case "drawableLeftPadding":
                // Read each time applyTextWithDrawable rebuilds the text.
                view.setTag(R.id.tapad_dirichlet_drawable_left_padding_tag, Float.parseFloat(value));
                break;
            case "textShadow":
                // value: "dx,dy,radius,color"
                String[] parts = value.split(",");
                // Values with fewer than four comma-separated parts are ignored. The order is dx,
                // dy, radius, color, with the first three in dp. Example "1,2,4,…" gives radius
                // 4dp, dx 1dp and dy 2dp.
                if (parts.length >= 4) {
                    float dx = Float.parseFloat(parts[0].trim());
                    float dy = Float.parseFloat(parts[1].trim());
                    float r  = Float.parseFloat(parts[2].trim());
                    int   c  = parseColor(parts[3].trim());
                    view.setShadowLayer(dp2px(r, mDensity), dp2px(dx, mDensity), dp2px(dy, mDensity), c);
                }
                break;
            case "textDecorationLine":
                applyTextDecorationLine(view, value);
                break;
        }
    }

    private void applyFontStyle(TextView view, String fontStyle) {
        boolean isBold = view.getTypeface() != null && view.getTypeface().isBold();
        boolean isItalic = "italic".equals(fontStyle);
        view.setTypeface(Typeface.DEFAULT, typefaceStyle(isBold, isItalic));
    }

    private void applyFontWeight(TextView view, String weight) {
        // Italic is taken from the current typeface so changing weight keeps it. A null or unknown
        // weight is treated as "normal", and "medium" switches to the sans-serif-medium family.
        boolean isItalic = view.getTypeface() != null && view.getTypeface().isItalic();
        Typeface base = Typeface.DEFAULT;
        int style;
        if (weight == null) weight = "normal";
        switch (weight) {
            case "bold":
                style = isItalic ? Typeface.BOLD_ITALIC : Typeface.BOLD;
                view.setTypeface(base, style);
                break;
            case "medium":
                view.setTypeface(Typeface.create("sans-serif-medium", isItalic ? Typeface.ITALIC : Typeface.NORMAL));
                break;
            case "normal":
            default:
                style = isItalic ? Typeface.ITALIC : Typeface.NORMAL;
                view.setTypeface(base, style);
                break;
        }
    }

    private int typefaceStyle(boolean bold, boolean italic) {
        if (bold && italic) {
            return Typeface.BOLD_ITALIC;
        }
        if (bold) {
            return Typeface.BOLD;
        }
        if (italic) {
            return Typeface.ITALIC;
        }
        return Typeface.NORMAL;
    }

    private void applyTextAlign(TextView view, String align) {
        // Vertical centering is always kept and only the horizontal part varies; unknown values
        // fall to start.
        switch (align) {
            case "center":
                view.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                break;
            case "right":
            case "end":
                view.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
                break;
            case "left":
            case "start":
            default:
                view.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                break;
        }
    }

    private void applyTextDecorationLine(TextView view, String value) {
        int flags = view.getPaintFlags();
        // Both decoration flags are cleared first, so each call replaces the decoration rather
        // than adding to it. "underline" sets only underline, "line-through" or "strikethrough"
        // sets only strike-through, both words set both, and null, empty or "none" leaves both
        // cleared.
        flags &= ~(Paint.UNDERLINE_TEXT_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);

        if (value != null) {
            String normalized = value.trim().toLowerCase(Locale.US);
            if (!normalized.isEmpty() && !"none".equals(normalized)) {
                if ("underline line-through".equals(normalized) || "underline-line-through".equals(normalized)) {
                    flags |= Paint.UNDERLINE_TEXT_FLAG | Paint.STRIKE_THRU_TEXT_FLAG;
                } else if (normalized.contains("underline")) {
                    flags |= Paint.UNDERLINE_TEXT_FLAG;
                }
                if (normalized.contains("line-through") || normalized.contains("strikethrough")) {
                    flags |= Paint.STRIKE_THRU_TEXT_FLAG;
                }
            }
        }

        view.setPaintFlags(flags);
    }

    private void loadDrawableLeft(final TextView view, String drawableUrl) {
        // Dropping the old map entry makes a late callback from the previous load fail its
        // identity check.
        cancelDrawableLoad(view);

        // An empty value also clears the size and padding tags and strips the placeholders.
        if (drawableUrl == null || drawableUrl.isEmpty()) {
            clearDrawableLeft(view);
            return;
        }

        // Default icon edge is 20dp unless drawableLeftSize was set earlier.
        float iconSizeDp = 20;
        Float tagIconSize = (Float) view.getTag(R.id.tapad_dirichlet_drawable_left_size_tag);
        if (tagIconSize != null) iconSizeDp = tagIconSize;

        final int iconSizePx = dp2px(iconSizeDp, mDensity);
        final DrawableLoad load = new DrawableLoad();
        // The entry is in place before the request starts, so a callback arriving at any point can
        // match it.
        synchronized (mDrawableLoads) {
            mDrawableLoads.put(view, load);
        }
        ensureDrawableLifecycle(view);

        MechanicalImageLoader.Options options = MechanicalImageLoader.Options.builder()
                .targetSize(iconSizePx, iconSizePx)
                .build();

        // The weak reference keeps a pending request from holding the view alive.
        final WeakReference<TextView> viewRef = new WeakReference<>(view);
        MechanicalImageLoader.BitmapCallback callback = (request, bmp, error) -> {
            TextView v = viewRef.get();
            if (v == null) return;

            synchronized (mDrawableLoads) {
                // A result from a superseded or cancelled load is discarded; removing the entry
                // marks this load finished.
                if (mDrawableLoads.get(v) != load) {
                    return;
                }
                mDrawableLoads.remove(v);
            }

            // A failed load clears the drawable tag without rebuilding the text, so placeholders
            // from an earlier icon stay in place.
            if (bmp == null) {
                v.setTag(R.id.tapad_dirichlet_drawable_left_tag, null);
                return;
            }

            BitmapDrawable drawable = new BitmapDrawable(v.getResources(), bmp);
            // Square bounds of iconSizePx; CenteredImageSpan takes both its width and its vertical
            // placement from these bounds.
            drawable.setBounds(0, 0, iconSizePx, iconSizePx);
            v.setTag(R.id.tapad_dirichlet_drawable_left_tag, drawable);
            // Nothing is rebuilt when the current text is empty; the icon then appears only once
            // applyTextWithDrawable gets text.
            reapplyTextWithDrawable(v);
        };

        MechanicalImageLoader.Request request;
        if (drawableUrl.startsWith("asset://")) {
            String assetPath = drawableUrl.substring(8);
            byte[] data = DirichletRuntime.getInstance().readBundleAsset("core", assetPath);
            // No asset data means no request and no callback, so the entry and drawable tag are
            // cleared here.
            if (data == null) {
                synchronized (mDrawableLoads) {
                    mDrawableLoads.remove(view);
                }
                view.setTag(R.id.tapad_dirichlet_drawable_left_tag, null);
                return;
            }
            // The bundle name and path form the URL passed with the raw bytes.
            String cacheUrl = MessageConcatenator.concat("bundle:core:", assetPath);
            request = MechanicalImageLoader.loadBitmap(
                    view.getContext(),
                    cacheUrl,
                    data,
                    options,
                    callback);
        } else {
            request = MechanicalImageLoader.loadBitmap(view.getContext(), drawableUrl, options,
                    callback);
        }
        // Stored so cancelDrawableLoad can cancel it later.
        load.request = request;
        synchronized (mDrawableLoads) {
            // The entry may have been removed or replaced while the request was being created, for
            // example by a detach. cancelDrawableLoad would then have found no request to cancel,
            // so it is cancelled here.
            if (mDrawableLoads.get(view) != load) {
                request.cancel();
            }
        }
    }

    /** Re-apply {@code setText()} using the cached drawableLeft + padding tags (after async Drawable
     * loads). Uses the current text; strips existing U+200B placeholders first. */
    private void reapplyTextWithDrawable(TextView view) {
        CharSequence currentText = view.getText();
        if (currentText == null || currentText.length() == 0) return;
        // Stripping first keeps repeated rebuilds from stacking extra placeholders.
        String rawText = stripDrawablePlaceholders(currentText);
        applyTextWithDrawable(view, rawText);
    }

    private void clearDrawableLeft(TextView view) {
        cancelDrawableLoad(view);
        view.setTag(R.id.tapad_dirichlet_drawable_left_tag, null);
        view.setTag(R.id.tapad_dirichlet_drawable_left_size_tag, null);
        view.setTag(R.id.tapad_dirichlet_drawable_left_padding_tag, null);
        // Remove placeholders if present
        CharSequence currentText = view.getText();
        if (currentText != null && currentText.length() > 0) {
            String rawText = stripDrawablePlaceholders(currentText);
            // A plain String drops all spans, including the icon and spacer.
            view.setText(rawText);
        }
    }

    private void cancelDrawableLoad(TextView view) {
        DrawableLoad load;
        synchronized (mDrawableLoads) {
            // The removal happens under the map lock; cancel runs outside it. The request can
            // still be null while loadDrawableLoad is creating it, and the check after creation
            // covers that case.
            load = mDrawableLoads.remove(view);
        }
        if (load != null && load.request != null) {
            load.request.cancel();
        }
    }

    private void ensureDrawableLifecycle(TextView view) {
        synchronized (mDrawableLifecycle) {
            // One listener per view; the weak map lets entries vanish with their views.
            if (mDrawableLifecycle.containsKey(view)) {
                return;
            }
            mDrawableLifecycle.put(view, Boolean.TRUE);
        }

        view.addOnAttachStateChangeListener(new android.view.View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(android.view.View attachedView) {}

            @Override
            public void onViewDetachedFromWindow(android.view.View detachedView) {
                // A detached view's pending icon is abandoned and is not retried on reattach
                // unless drawableLeft is set again.
                cancelDrawableLoad((TextView) detachedView);
            }
        });
    }

    private String stripDrawablePlaceholders(CharSequence text) {
        String t = text.toString();
        if (t.length() >= 2 && t.charAt(0) == '\u200b' && t.charAt(1) == '\u200b') {
            return t.substring(2);
        }
        if (t.length() > 0 && t.charAt(0) == '\u200b') {
            return t.substring(1);
        }
        return t;
    }

    /**
     * Apply text content combined with a drawable icon.
     * Uses a centered ImageSpan that aligns the icon vertically center in the line.
     */
    public void applyTextWithDrawable(TextView view, String text) {
        // Without a loaded drawable the text is set plainly.
        Drawable drawable = (Drawable) view.getTag(R.id.tapad_dirichlet_drawable_left_tag);
        if (drawable == null) {
            view.setText(text);
            return;
        }

        // Use two U+200B placeholders: first char gets ImageSpan, second gets SpaceSpan for padding.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // Layout: index 0 holds the icon span, index 1 the spacer, and the text starts at index 2,
        // which is what stripDrawablePlaceholders undoes.
        ssb.append("\u200b");
        ImageSpan centeredSpan = new CenteredImageSpan(drawable);
        ssb.setSpan(centeredSpan, 0, 1, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Padding: SpaceSpan controls the gap width
        int paddingPx = dp2px(4, mDensity);
        // Gap defaults to 4dp; a drawableLeftPadding tag overrides it.
        Float padding = (Float) view.getTag(R.id.tapad_dirichlet_drawable_left_padding_tag);
        if (padding != null) {
            paddingPx = dp2px(padding, mDensity);
        }
        ssb.append("\u200b");
        ssb.setSpan(new SpaceSpan(paddingPx), 1, 2, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssb.append(text);
        view.setText(ssb);
    }

    /** ImageSpan that centers the image vertically within the line's [top, bottom) range. */
    public static class CenteredImageSpan extends ImageSpan {
        /**
         * Alignment 0 is ImageSpan.ALIGN_BOTTOM, but draw below replaces the positioning entirely.
         */
        public CenteredImageSpan(Drawable d) { super(d, 0); }

        @Override
        public void draw(android.graphics.Canvas canvas, CharSequence text, int start, int end,
                float x, int top, int y, int bottom, Paint paint) {
            Drawable b = getDrawable();
            // Center drawable within the line's allocated height [top, bottom)
            int transY = bottom - b.getBounds().bottom - (bottom - top - b.getBounds().height()) / 2;
            // Save and restore keep the translation from shifting the text drawn after the span.
            canvas.save();
            canvas.translate(x, transY);
            b.draw(canvas);
            canvas.restore();
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                Paint.FontMetricsInt fm) {
            // The width is the bounds' right edge, which is iconSizePx since left is 0. fm is left
            // untouched, so line height comes from the text alone.
            return getDrawable().getBounds().right;
        }
    }

    /** Invisible span that inserts exact horizontal space between drawable and text. */
    public static class SpaceSpan extends ReplacementSpan {
        private final int mWidth;
        public SpaceSpan(int widthPx) { super(); mWidth = widthPx; }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                Paint.FontMetricsInt fm) {
            // A fixed width in px, independent of paint and text.
            return mWidth;
        }

        @Override
        public void draw(android.graphics.Canvas canvas, CharSequence text, int start, int end,
                float x, int top, int y, int bottom, Paint paint) {
            // Invisible spacer — nothing to draw
        }
    }

    private void applyEllipsize(TextView view, String value) {
        // Null, empty or "none" removes the ellipsis; unknown values fall back to end.
        if (value == null || value.isEmpty() || "none".equals(value)) {
            view.setEllipsize(null);
            return;
        }
        switch (value) {
            case "end":
                view.setEllipsize(TextUtils.TruncateAt.END);
                break;
            case "start":
                view.setEllipsize(TextUtils.TruncateAt.START);
                break;
            case "middle":
                view.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                break;
            case "marquee":
                view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                break;
            default:
                view.setEllipsize(TextUtils.TruncateAt.END);
                break;
        }
    }

    /**
     * Identity token for one icon load; the callback compares map entries against it by reference.
     */
    public static final class DrawableLoad {
        /**
         * Volatile because it is written after the token is registered and read by
         * cancelDrawableLoad outside the map lock.
         */
        volatile MechanicalImageLoader.Request request;

        private DrawableLoad() {}
    }
}
