package com.tapsdk.tapad.internal.runtime.view;

/**
 * Typed properties for TextView.
 * All "text" view type properties are declared here.
 */
public class TextViewProps extends ViewProps {

    // ── TextView-specific ─────────────────────────────────────────────────────

    /** Text content. */
    public String text;
    /** Text color. */
    public String textColor;
    /** Font size in SP (scaled pixels). */
    public Float fontSize;
    /** Font weight — "normal" / "medium" / "bold". */
    public String fontWeight;
    /** Text alignment — "left" / "start" / "center" / "right" / "end". */
    public String textAlign;
    /** Maximum number of lines. */
    public Integer maxLines;
    /** Ellipsize mode — "end" / "start" / "middle" / "marquee" / "none". */
    public String ellipsize;
    /** Line spacing extra in dp. */
    public Float lineSpacing;
    /** Whether to include font top/bottom padding. */
    public Boolean includeFontPadding;

}
