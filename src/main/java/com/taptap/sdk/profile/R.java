package com.taptap.sdk.profile;

public final class R {
  private R() {}

  public static final class dimen {
    private dimen() {}
    public static final int tap_web_progress_height=0x7f0600c4;
    
  }

  public static final class drawable {
    private drawable() {}
    public static final int bg_user_profile=0x7f070077;

    public static final int ic_achievement=com.taptap.sdk.profile.androidx.R.drawable.ic_achievement;

    public static final int icon_user_profile_relation_chat=0x7f070091;
    public static final int icon_user_profile_relation_followed=0x7f070092;
    public static final int icon_user_profile_relation_game=0x7f070093;
    
    public static final int profile_tap_logo=0x7f0700a3;

  }

  public static final class id {
    private id() {}

    public static final int list_adapter_binding=com.taptap.sdk.profile.androidx.R.id.list_adapter_binding;
    public static final int adapter=com.taptap.sdk.profile.androidx.R.id.adapter;
    public static final int adapter_item=com.taptap.sdk.profile.androidx.R.id.adapter_item;
    public static final int adapter_recyclerView=com.taptap.sdk.profile.androidx.R.id.adapter_recyclerView;
  }
}
