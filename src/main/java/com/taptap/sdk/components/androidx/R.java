package com.taptap.sdk.components.androidx;

public final class R {

  private R() {
  }

  public static final class attr {
    public static final int borderColor = 0x7f03004c;

    public static final int borderWidth = 0x7f03004f;

    public static final int bottomLeftRadius = 0x7f030051;

    public static final int bottomRightRadius = 0x7f030052;

    public static final int cornerRadius = 0x7f0300a6;

    public static final int sb_background = 0x7f0301ce;

    public static final int sb_border_width = 0x7f0301cf;

    public static final int sb_button_color = 0x7f0301d0;

    public static final int sb_checked = 0x7f0301d1;

    public static final int sb_checked_color = 0x7f0301d2;

    public static final int sb_checkedbutton_color = 0x7f0301d3;

    public static final int sb_checkline_color = 0x7f0301d4;

    public static final int sb_checkline_width = 0x7f0301d5;

    public static final int sb_effect_duration = 0x7f0301d6;

    public static final int sb_enable_effect = 0x7f0301d7;

    public static final int sb_shadow_color = 0x7f0301d8;

    public static final int sb_shadow_effect = 0x7f0301d9;

    public static final int sb_shadow_offset = 0x7f0301da;

    public static final int sb_shadow_radius = 0x7f0301db;

    public static final int sb_show_indicator = 0x7f0301dc;

    public static final int sb_uncheck_color = 0x7f0301dd;

    public static final int sb_uncheckbutton_color = 0x7f0301de;

    public static final int sb_uncheckcircle_color = 0x7f0301df;

    public static final int sb_uncheckcircle_radius = 0x7f0301e0;

    public static final int sb_uncheckcircle_width = 0x7f0301e1;

    public static final int topLeftRadius = 0x7f030245;

    public static final int topRightRadius = 0x7f030246;

    private attr() {
    }
  }

  public static final class dimen {
    public static final int tap_web_progress_height = 0x7f0600c4;

    private dimen() {
    }
  }

  public static final class drawable {
    public static final int com_taptap_sdk_ui_bg_list_popupwindow = 0x7f070082;

    private drawable() {
    }
  }

  public static final class id {
    public static final int adapter = 0x7f090042;

    public static final int adapter_item = 0x7f090043;

    public static final int adapter_recyclerView = 0x7f090044;

    public static final int com_taptap_sdk_common_popupwindow_recyclerview = 0x7f0900d6;

    public static final int list_adapter_binding = 0x7f090146;

    private id() {
    }
  }

  public static final class layout {
    public static final int com_taptap_sdk_ui_list_popupwindow = 0x7f0c004c;

    private layout() {
    }
  }

  public static final class style {
    public static final int com_taptap_sdk_ui_common_dialog = 0x7f11018d;

    private style() {
    }
  }

  public static final class styleable {
    /**
     * Attributes that can be used with a RoundedImageView.
     * Includes the following attributes:
     * <p>
     * <table>
     * <colgroup><col width="25%" /><col width="75%" /></colgroup>
     * <tr><th>{@code RoundedImageView_borderColor 0}</th><td></td></tr>
     * <tr><th>{@code RoundedImageView_borderWidth 1}</th><td></td></tr>
     * <tr><th>{@code RoundedImageView_bottomLeftRadius 2}</th><td></td></tr>
     * <tr><th>{@code RoundedImageView_bottomRightRadius 3}</th><td></td></tr>
     * <tr><th>{@code RoundedImageView_cornerRadius 4}</th><td></td></tr>
     * <tr><th>{@code RoundedImageView_topLeftRadius 5}</th><td></td></tr>
     * <tr><th>{@code RoundedImageView_topRightRadius 6}</th><td></td></tr>
     * </table>
     *
     * @see #RoundedImageView_borderColor
     * @see #RoundedImageView_borderWidth
     * @see #RoundedImageView_bottomLeftRadius
     * @see #RoundedImageView_bottomRightRadius
     * @see #RoundedImageView_cornerRadius
     * @see #RoundedImageView_topLeftRadius
     * @see #RoundedImageView_topRightRadius
     */
    public static final int[] RoundedImageView = {
        0x7f03004c, 0x7f03004f, 0x7f030051, 0x7f030052,
        0x7f0300a6, 0x7f030245, 0x7f030246
    };

    /**
     * <p>This symbol is the offset where the {@link com.taptap.sdk.components.androidx.R.attr#borderColor}
     * attribute's value can be found in the {@link #RoundedImageView} array.
     *
     * @attr name com.taptap.sdk.components.androidx:borderColor
     */
    public static final int RoundedImageView_borderColor = 0;

    /**
     * <p>This symbol is the offset where the {@link com.taptap.sdk.components.androidx.R.attr#borderWidth}
     * attribute's value can be found in the {@link #RoundedImageView} array.
     *
     * @attr name com.taptap.sdk.components.androidx:borderWidth
     */
    public static final int RoundedImageView_borderWidth = 1;

    /**
     * <p>This symbol is the offset where the {@link com.taptap.sdk.components.androidx.R.attr#bottomLeftRadius}
     * attribute's value can be found in the {@link #RoundedImageView} array.
     *
     * @attr name com.taptap.sdk.components.androidx:bottomLeftRadius
     */
    public static final int RoundedImageView_bottomLeftRadius = 2;

    /**
     * <p>This symbol is the offset where the {@link com.taptap.sdk.components.androidx.R.attr#bottomRightRadius}
     * attribute's value can be found in the {@link #RoundedImageView} array.
     *
     * @attr name com.taptap.sdk.components.androidx:bottomRightRadius
     */
    public static final int RoundedImageView_bottomRightRadius = 3;

    /**
     * <p>This symbol is the offset where the {@link com.taptap.sdk.components.androidx.R.attr#cornerRadius}
     * attribute's value can be found in the {@link #RoundedImageView} array.
     *
     * @attr name com.taptap.sdk.components.androidx:cornerRadius
     */
    public static final int RoundedImageView_cornerRadius = 4;

    /**
     * <p>This symbol is the offset where the {@link com.taptap.sdk.components.androidx.R.attr#topLeftRadius}
     * attribute's value can be found in the {@link #RoundedImageView} array.
     *
     * @attr name com.taptap.sdk.components.androidx:topLeftRadius
     */
    public static final int RoundedImageView_topLeftRadius = 5;

    /**
     * <p>This symbol is the offset where the {@link com.taptap.sdk.components.androidx.R.attr#topRightRadius}
     * attribute's value can be found in the {@link #RoundedImageView} array.
     *
     * @attr name com.taptap.sdk.components.androidx:topRightRadius
     */
    public static final int RoundedImageView_topRightRadius = 6;

    /**
     * Attributes that can be used with a SwitchButton.
     * Includes the following attributes:
     * <p>
     * <table>
     * <colgroup><col width="25%" /><col width="75%" /></colgroup>
     * <tr><th>{@code SwitchButton_sb_background 0}</th><td></td></tr>
     * <tr><th>{@code SwitchButton_sb_border_width 1}</th><td></td></tr>
     * <tr><th>{@code SwitchButton_sb_button_color 2}</th><td></td></tr>
     * <tr><th>{@code SwitchButton_sb_checked 3}</th><td></td></tr>
     * <tr><th>{@code SwitchButton_sb_checked_color 4}</th><td></td></tr>
     * <tr><th>{@code SwitchButton_sb_checkedbutton_color 5}</th><td></td></tr>
     * <tr><th>{@code SwitchButton_sb_checkline_color 6}</th><td></td></tr>
     * <tr><th>{@code SwitchButton_sb_checkline_width 7}</th><td></td></tr>
     * <tr><th>{@code SwitchButton_sb_effect_duration 8}</th><td></td></tr>
     * <tr><th>{@code SwitchButton_sb_enable_effect 9}</th><td></td></tr>
     * <tr><th>{@code SwitchButton_sb_shadow_color 10}</th><td></td></tr>
     * <tr><th>{@code SwitchButton_sb_shadow_effect 11}</th><td></td></tr>
     * <tr><th>{@code SwitchButton_sb_shadow_offset 12}</th><td></td></tr>
     * <tr><th>{@code SwitchButton_sb_shadow_radius 13}</th><td></td></tr>
     * <tr><th>{@code SwitchButton_sb_show_indicator 14}</th><td></td></tr>
     * <tr><th>{@code SwitchButton_sb_uncheck_color 15}</th><td></td></tr>
     * <tr><th>{@code SwitchButton_sb_uncheckbutton_color 16}</th><td></td></tr>
     * <tr><th>{@code SwitchButton_sb_uncheckcircle_color 17}</th><td></td></tr>
     * <tr><th>{@code SwitchButton_sb_uncheckcircle_radius 18}</th><td></td></tr>
     * <tr><th>{@code SwitchButton_sb_uncheckcircle_width 19}</th><td></td></tr>
     * </table>
     *
     * @see #SwitchButton_sb_background
     * @see #SwitchButton_sb_border_width
     * @see #SwitchButton_sb_button_color
     * @see #SwitchButton_sb_checked
     * @see #SwitchButton_sb_checked_color
     * @see #SwitchButton_sb_checkedbutton_color
     * @see #SwitchButton_sb_checkline_color
     * @see #SwitchButton_sb_checkline_width
     * @see #SwitchButton_sb_effect_duration
     * @see #SwitchButton_sb_enable_effect
     * @see #SwitchButton_sb_shadow_color
     * @see #SwitchButton_sb_shadow_effect
     * @see #SwitchButton_sb_shadow_offset
     * @see #SwitchButton_sb_shadow_radius
     * @see #SwitchButton_sb_show_indicator
     * @see #SwitchButton_sb_uncheck_color
     * @see #SwitchButton_sb_uncheckbutton_color
     * @see #SwitchButton_sb_uncheckcircle_color
     * @see #SwitchButton_sb_uncheckcircle_radius
     * @see #SwitchButton_sb_uncheckcircle_width
     */
    public static final int[] SwitchButton = {
        0x7f0301ce, 0x7f0301cf, 0x7f0301d0, 0x7f0301d1,
        0x7f0301d2, 0x7f0301d3, 0x7f0301d4, 0x7f0301d5,
        0x7f0301d6, 0x7f0301d7, 0x7f0301d8, 0x7f0301d9,
        0x7f0301da, 0x7f0301db, 0x7f0301dc, 0x7f0301dd,
        0x7f0301de, 0x7f0301df, 0x7f0301e0, 0x7f0301e1
    };

    /**
     * <p>This symbol is the offset where the {@link com.taptap.sdk.components.androidx.R.attr#sb_background}
     * attribute's value can be found in the {@link #SwitchButton} array.
     *
     * @attr name com.taptap.sdk.components.androidx:sb_background
     */
    public static final int SwitchButton_sb_background = 0;

    /**
     * <p>This symbol is the offset where the {@link com.taptap.sdk.components.androidx.R.attr#sb_border_width}
     * attribute's value can be found in the {@link #SwitchButton} array.
     *
     * @attr name com.taptap.sdk.components.androidx:sb_border_width
     */
    public static final int SwitchButton_sb_border_width = 1;

    /**
     * <p>This symbol is the offset where the {@link com.taptap.sdk.components.androidx.R.attr#sb_button_color}
     * attribute's value can be found in the {@link #SwitchButton} array.
     *
     * @attr name com.taptap.sdk.components.androidx:sb_button_color
     */
    public static final int SwitchButton_sb_button_color = 2;

    /**
     * <p>This symbol is the offset where the {@link com.taptap.sdk.components.androidx.R.attr#sb_checked}
     * attribute's value can be found in the {@link #SwitchButton} array.
     *
     * @attr name com.taptap.sdk.components.androidx:sb_checked
     */
    public static final int SwitchButton_sb_checked = 3;

    /**
     * <p>This symbol is the offset where the {@link com.taptap.sdk.components.androidx.R.attr#sb_checked_color}
     * attribute's value can be found in the {@link #SwitchButton} array.
     *
     * @attr name com.taptap.sdk.components.androidx:sb_checked_color
     */
    public static final int SwitchButton_sb_checked_color = 4;

    /**
     * <p>This symbol is the offset where the {@link com.taptap.sdk.components.androidx.R.attr#sb_checkedbutton_color}
     * attribute's value can be found in the {@link #SwitchButton} array.
     *
     * @attr name com.taptap.sdk.components.androidx:sb_checkedbutton_color
     */
    public static final int SwitchButton_sb_checkedbutton_color = 5;

    /**
     * <p>This symbol is the offset where the {@link com.taptap.sdk.components.androidx.R.attr#sb_checkline_color}
     * attribute's value can be found in the {@link #SwitchButton} array.
     *
     * @attr name com.taptap.sdk.components.androidx:sb_checkline_color
     */
    public static final int SwitchButton_sb_checkline_color = 6;

    /**
     * <p>This symbol is the offset where the {@link com.taptap.sdk.components.androidx.R.attr#sb_checkline_width}
     * attribute's value can be found in the {@link #SwitchButton} array.
     *
     * @attr name com.taptap.sdk.components.androidx:sb_checkline_width
     */
    public static final int SwitchButton_sb_checkline_width = 7;

    /**
     * <p>This symbol is the offset where the {@link com.taptap.sdk.components.androidx.R.attr#sb_effect_duration}
     * attribute's value can be found in the {@link #SwitchButton} array.
     *
     * @attr name com.taptap.sdk.components.androidx:sb_effect_duration
     */
    public static final int SwitchButton_sb_effect_duration = 8;

    /**
     * <p>This symbol is the offset where the {@link com.taptap.sdk.components.androidx.R.attr#sb_enable_effect}
     * attribute's value can be found in the {@link #SwitchButton} array.
     *
     * @attr name com.taptap.sdk.components.androidx:sb_enable_effect
     */
    public static final int SwitchButton_sb_enable_effect = 9;

    /**
     * <p>This symbol is the offset where the {@link com.taptap.sdk.components.androidx.R.attr#sb_shadow_color}
     * attribute's value can be found in the {@link #SwitchButton} array.
     *
     * @attr name com.taptap.sdk.components.androidx:sb_shadow_color
     */
    public static final int SwitchButton_sb_shadow_color = 10;

    /**
     * <p>This symbol is the offset where the {@link com.taptap.sdk.components.androidx.R.attr#sb_shadow_effect}
     * attribute's value can be found in the {@link #SwitchButton} array.
     *
     * @attr name com.taptap.sdk.components.androidx:sb_shadow_effect
     */
    public static final int SwitchButton_sb_shadow_effect = 11;

    /**
     * <p>This symbol is the offset where the {@link com.taptap.sdk.components.androidx.R.attr#sb_shadow_offset}
     * attribute's value can be found in the {@link #SwitchButton} array.
     *
     * @attr name com.taptap.sdk.components.androidx:sb_shadow_offset
     */
    public static final int SwitchButton_sb_shadow_offset = 12;

    /**
     * <p>This symbol is the offset where the {@link com.taptap.sdk.components.androidx.R.attr#sb_shadow_radius}
     * attribute's value can be found in the {@link #SwitchButton} array.
     *
     * @attr name com.taptap.sdk.components.androidx:sb_shadow_radius
     */
    public static final int SwitchButton_sb_shadow_radius = 13;

    /**
     * <p>This symbol is the offset where the {@link com.taptap.sdk.components.androidx.R.attr#sb_show_indicator}
     * attribute's value can be found in the {@link #SwitchButton} array.
     *
     * @attr name com.taptap.sdk.components.androidx:sb_show_indicator
     */
    public static final int SwitchButton_sb_show_indicator = 14;

    /**
     * <p>This symbol is the offset where the {@link com.taptap.sdk.components.androidx.R.attr#sb_uncheck_color}
     * attribute's value can be found in the {@link #SwitchButton} array.
     *
     * @attr name com.taptap.sdk.components.androidx:sb_uncheck_color
     */
    public static final int SwitchButton_sb_uncheck_color = 15;

    /**
     * <p>This symbol is the offset where the {@link com.taptap.sdk.components.androidx.R.attr#sb_uncheckbutton_color}
     * attribute's value can be found in the {@link #SwitchButton} array.
     *
     * @attr name com.taptap.sdk.components.androidx:sb_uncheckbutton_color
     */
    public static final int SwitchButton_sb_uncheckbutton_color = 16;

    /**
     * <p>This symbol is the offset where the {@link com.taptap.sdk.components.androidx.R.attr#sb_uncheckcircle_color}
     * attribute's value can be found in the {@link #SwitchButton} array.
     *
     * @attr name com.taptap.sdk.components.androidx:sb_uncheckcircle_color
     */
    public static final int SwitchButton_sb_uncheckcircle_color = 17;

    /**
     * <p>This symbol is the offset where the {@link com.taptap.sdk.components.androidx.R.attr#sb_uncheckcircle_radius}
     * attribute's value can be found in the {@link #SwitchButton} array.
     *
     * @attr name com.taptap.sdk.components.androidx:sb_uncheckcircle_radius
     */
    public static final int SwitchButton_sb_uncheckcircle_radius = 18;

    /**
     * <p>This symbol is the offset where the {@link com.taptap.sdk.components.androidx.R.attr#sb_uncheckcircle_width}
     * attribute's value can be found in the {@link #SwitchButton} array.
     *
     * @attr name com.taptap.sdk.components.androidx:sb_uncheckcircle_width
     */
    public static final int SwitchButton_sb_uncheckcircle_width = 19;

    private styleable() {
    }
  }
}
