package com.taptap.sdk.leaderboard.androidx;

public final class R {

  private R() {
  }

  public static final class drawable {
    public static final int ic_empty_placeholder = 0x7f07008b;

    public static final int ic_selected = 0x7f07008f;

    public static final int leaderboard_close_icon = 0x7f070094;

    public static final int selector_item_filter_category = 0x7f070171;

    public static final int selector_item_filter_leaderboard = 0x7f070172;

    private drawable() {
    }
  }

  public static final class id {
    public static final int iv_empty_icon = 0x7f090138;

    public static final int leaderboard_web_close = 0x7f09013f;

    public static final int radioButton = 0x7f090187;

    public static final int rvLeftCategories = 0x7f090194;

    public static final int rvRightItems = 0x7f090195;

    public static final int selectedIndicator = 0x7f0902ce;

    public static final int tvCategoryName = 0x7f09033a;

    public static final int tvOptionName = 0x7f09033c;

    public static final int tv_empty_description = 0x7f090344;

    public static final int tv_empty_title = 0x7f090345;

    public static final int webViewContainer = 0x7f09035b;

    private id() {
    }
  }

  public static final class layout {
    public static final int dialog_fragment_filter = 0x7f0c004e;

    public static final int dialog_fragment_leaderboard = 0x7f0c004f;

    public static final int item_filter_category_selected = 0x7f0c0052;

    public static final int item_filter_leaderboard_selected = 0x7f0c0053;

    public static final int leaderboard_view_empty_tips = 0x7f0c0060;

    private layout() {
    }
  }

  public static final class string {
    public static final int empty_leaderboard_description = 0x7f100044;

    public static final int empty_leaderboard_title = 0x7f100045;

    private string() {
    }
  }

  public static final class style {
    public static final int com_taptap_sdk_leaderboard_androidx_fullscreen_dialog = 0x7f11018c;

    private style() {
    }
  }
}
