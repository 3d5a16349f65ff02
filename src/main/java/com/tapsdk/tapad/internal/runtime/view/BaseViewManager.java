/*
 * Base for view managers that apply shared styling to Android views: opacity, elevation,
 * background colour or gradient, corner radii and border. applyBaseProps applies a whole ViewProps
 * and rebuilds the background through updateBackground only when a background field is set.
 * applyBaseStyle handles one property given by name and string value, and returns whether it
 * recognised the name. Sizes arrive in dp and are turned into pixels by dp2px with the caller's
 * density. The single-property setters reuse an existing GradientDrawable background, while
 * updateBackground always builds a new one.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewOutlineProvider;

public abstract class BaseViewManager<T extends View, P extends ViewProps> implements ViewManager<T, P> {

    protected static final String TAG = "ViewManager";


    /**
     * "lr" or "horizontal" map to left-to-right and "bl_tr" to bottom-left-to-top-right; anything
     * else, including null, falls back to top-to-bottom.
     */
    private GradientDrawable.Orientation gradientOrientation(String dir) {
        if ("lr".equals(dir) || "horizontal".equals(dir)) {
            return GradientDrawable.Orientation.LEFT_RIGHT;
        } else if ("bl_tr".equals(dir)) {
            return GradientDrawable.Orientation.BL_TR;
        } else {
            return GradientDrawable.Orientation.TOP_BOTTOM;
        }
    }

    /**
     * 判断 Props 是否包含需要更新 GradientDrawable 背景属性。
     */
    private boolean needsBackgroundUpdate(ViewProps props) {
        // Any of these fields being set means the background must be rebuilt, while opacity or
        // elevation alone leave it untouched.
        return props.backgroundColor != null
                || props.hasGradient()
                || props.borderRadius != null
                || props.hasIndividualCorners()
                || props.borderWidth != null;
    }

    /**
     * 通用属性应用（会覆盖设置）。
     */
    public void applyBaseProps(T view, ViewProps props, float density) {
        // Only non-null fields are applied, so absent props keep the view's current values.
        if (props == null) return;

        // 透明度
        if (props.opacity != null) {
            view.setAlpha(props.opacity);
        }

        // 阴影
        if (props.elevation != null) {
            view.setElevation(dp2px(props.elevation, density));
        }

        // 背景（含圆角、渐变）
        if (needsBackgroundUpdate(props)) {
            updateBackground(view, props, density);
        }
    }

    /**
     * 单样式属性应用。返回 true 表示已处理。
     */
    public boolean applyBaseStyle(T view, String prop, String value, float density) {
        // prop must be non-null, since a switch on a null string throws. The numeric cases let
        // NumberFormatException from Float.parseFloat reach the caller.
        switch (prop) {
            case "backgroundColor":
                setBackgroundColor(view, parseColor(value));
                return true;
            case "borderRadius":
                setCornerRadius(view, Float.parseFloat(value), density);
                return true;
            case "opacity":
            case "alpha":
                // "opacity" and "alpha" are aliases, and the parsed value goes straight to
                // setAlpha without clamping.
                view.setAlpha(Float.parseFloat(value));
                return true;
            case "elevation":
                view.setElevation(dp2px(Float.parseFloat(value), density));
                return true;
            default:
                return false;
        }
    }

    // ================= 工具方法 =================

    public int parseColor(String colorStr) {
        // Null, empty or unparsable colour strings all yield transparent instead of throwing.
        if (colorStr == null || colorStr.isEmpty()) return Color.TRANSPARENT;
        try {
            return Color.parseColor(colorStr);
        } catch (Exception e) {
            return Color.TRANSPARENT;
        }
    }

    public void setBackgroundColor(View view, int color) {
        // Reusing an existing GradientDrawable keeps its corner radius and stroke; any other kind
        // of background is replaced by a fresh drawable.
        if (view.getBackground() instanceof GradientDrawable) {
            ((GradientDrawable) view.getBackground()).setColor(color);
        } else {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(color);
            view.setBackground(bg);
        }
    }

    public void setCornerRadius(View view, float radiusDp, float density) {
        GradientDrawable bg;
        // An existing GradientDrawable keeps its colour, while a new one starts transparent so
        // only the rounding is added.
        if (view.getBackground() instanceof GradientDrawable) {
            bg = (GradientDrawable) view.getBackground();
        } else {
            bg = new GradientDrawable();
            bg.setColor(Color.TRANSPARENT);
        }
        bg.setCornerRadius(dp2px(radiusDp, density));
        view.setBackground(bg);
    }

    /** 根据 ViewProps 统一刷新背景（纯色/渐变 + 单角/四角圆角 + 描边）。 */
    public void updateBackground(View view, ViewProps props, float density) {
        // Building a new drawable each time means any radius, stroke or colour not set in props is
        // dropped from the previous background.
        GradientDrawable bg = new GradientDrawable();

        if (props.hasGradient()) {
            int start = parseColor(props.gradientStartColor);
            int end = parseColor(props.gradientEndColor);
            bg.setColors(new int[]{ start, end });
            bg.setOrientation(gradientOrientation(props.gradientDirection));
        } else if (props.backgroundColor != null) {
            bg.setColor(parseColor(props.backgroundColor));
        }

        // 独立四角半径（各角不同时取消 Outline 裁剪）
        boolean differentCorners = false;
        // pxRadius stays 0 unless every corner has the same positive radius, and it then drives
        // the outline clip below.
        float pxRadius = 0f;
        if (props.hasIndividualCorners()) {
            float tl = props.borderRadiusTopLeft != null ? dp2px(props.borderRadiusTopLeft, density) : 0;
            float tr = props.borderRadiusTopRight != null ? dp2px(props.borderRadiusTopRight, density) : 0;
            float br = props.borderRadiusBottomRight != null ? dp2px(props.borderRadiusBottomRight, density) : 0;
            float bl = props.borderRadiusBottomLeft != null ? dp2px(props.borderRadiusBottomLeft, density) : 0;
            // 传入顺序为 左上、右上、右下、左下，每角 x/y 各一个值
            bg.setCornerRadii(new float[]{tl, tl, tr, tr, br, br, bl, bl});
            // Example: all four corners at 8dp with density 2 give 16px each, so pxRadius becomes
            // 16 and the uniform clip is used. If one corner is 0, differentCorners is set
            // instead.
            if (tl != tr || tr != br || br != bl) {
                differentCorners = true;
            } else {
                // 四角相同，等价于 cornerRadius
                pxRadius = tl;
            }
        } else if (props.borderRadius != null && props.borderRadius > 0) {
            // This is reached only without individual corners and with borderRadius above 0; zero
            // or negative leaves the corners square.
            pxRadius = dp2px(props.borderRadius, density);
            bg.setCornerRadius(pxRadius);
        }

        // 仅统一圆角场景使用 Outline 裁剪
        if (pxRadius > 0) {
            // The radius is copied to a final local so the anonymous provider can capture it, and
            // the outline reads the view's current width and height when requested. When neither
            // branch runs, any clip and provider set earlier stay in place.
            final float finalRadius = pxRadius;
            view.setClipToOutline(true);
            view.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), finalRadius);
                }
            });
        } else if (differentCorners) {
            // 各角不同时清除 Outline 裁剪
            view.setClipToOutline(false);
            // Clipping is turned off and the outline comes from the background drawable, because
            // one round-rect radius cannot describe unequal corners.
            view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        }

        // 描边
        if (props.borderWidth != null && props.borderWidth > 0 && props.borderColor != null) {
            // A stroke needs a positive width and a non-null colour, and its width is converted
            // from dp to pixels.
            bg.setStroke(dp2px(props.borderWidth, density), parseColor(props.borderColor));
        }
        view.setBackground(bg);
    }

    public int dp2px(float dp, float density) {
        // Adding 0.5 before truncation rounds half up for positive values. For example, 1.5dp at
        // density 3 gives 4.5 + 0.5 = 5px.
        return (int) (dp * density + 0.5f);
    }
}
