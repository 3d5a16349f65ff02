package com.tapsdk.tapad.internal.runtime.view;

/**
 * Base class for all typed view property bags.
 *
 * <p>Plain field bag — no mixin, no interface. Each view type declares
 * its own subclass with only the properties it supports.
 *
 * <p>Only fields present in the style JSON need to be non-null — the
 * ViewManager checks {@code if (props.xxx != null)} before applying.
 *
 * <p>Gradient requires both {@code gradientStartColor} and
 * {@code gradientEndColor} to be present.
 */
public class ViewProps {

    // ── Geometry ──────────────────────────────────────────────────────────────
    /** Background color. */
    public String  backgroundColor;
    /** Opacity. */
    public Float   opacity;

    // ── Border radius ─────────────────────────────────────────────────────────
    /** Uniform corner radius. Applied to all four corners. */
    public Float   borderRadius;
    /** Per-corner radius values. */
    public Float   borderRadiusTopLeft;
    /**
     * Per-corner radii; unset corners stay null rather than zero, and hasIndividualCorners reports
     * whether any of the four is set.
     */
    public Float   borderRadiusTopRight;
    public Float   borderRadiusBottomRight;
    public Float   borderRadiusBottomLeft;
    /** Border stroke color. */
    public String  borderColor;
    /** Border stroke width. */
    public Float   borderWidth;

    // ── Elevation ─────────────────────────────────────────────────────────────
    public Float   elevation;

    // ── Gradient ──────────────────────────────────────────────────────────────
    /** Color string for gradient start. */
    public String  gradientStartColor;
    /** Color string for gradient end. */
    public String  gradientEndColor;
    /** Gradient direction. */
    public String  gradientDirection;

    // ── Breathing animation ──────────────────────────────────────────────────
    public Boolean breathingAnimation;
    /** Breathing cycle duration. */
    public Integer breathingDuration;

    // ── Height animation ─────────────────────────────────────────────────────
    public String  heightAnimate;

    // ── Clipping / layout ────────────────────────────────────────────────────
    /** Whether children are clipped to this view's bounds. */
    public Boolean clipChildren;
    /** Clip to the view's outline. */
    public Boolean clipToOutline;
    /** Animate layout changes. */
    public Boolean animateLayoutChanges;

    // ── Helpers ────────────────────────────────────────────────────────────────
    /** Whether per-corner radius values are set. */
    public boolean hasIndividualCorners() {
        // A single set corner is enough to return true.
        return borderRadiusTopLeft != null
                || borderRadiusTopRight != null
                || borderRadiusBottomRight != null
                || borderRadiusBottomLeft != null;
    }

    /** Whether both gradient endpoints are present. */
    public boolean hasGradient() {
        // One endpoint alone returns false, so a half-specified gradient counts as no gradient;
        // gradientDirection plays no part.
        return gradientStartColor != null && gradientEndColor != null;
    }
}
