package com.tapsdk.tapad;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int tapad_banner_extreme_fallback = 0x7f020007;
        public static final int tapad_bubble_default = 0x7f020008;
        public static final int tapad_default_lava = 0x7f020009;
        public static final int tapad_dirichlet_ic_back = 0x7f02000a;
        public static final int tapad_dirichlet_ic_close = 0x7f02000b;
        public static final int tapad_feed_extreme_fallback = 0x7f02000c;
        public static final int tapad_ic_close = 0x7f02000d;
        public static final int tapad_notification_button = 0x7f02000e;
        public static final int tapad_progress_horizontal_green = 0x7f02000f;
        public static final int tapad_webview_downloading_icon = 0x7f020010;
        public static final int tapad_webview_downloading_pause_icon = 0x7f020011;

        private drawable() {}
    }

    public static final class layout {
        public static final int tapad_install_foward = 0x7f050001;
        public static final int tapad_notification_content = 0x7f050002;
        public static final int tapad_webview_bottom_downloading = 0x7f050003;

        private layout() {}
    }

    public static final class string {
        public static final int tapad_btn_cancel = 0x7f070008;
        public static final int tapad_btn_continue = 0x7f070009;
        public static final int tapad_btn_install = 0x7f07000a;
        public static final int tapad_dirichlet_download_complete = 0x7f07000b;
        public static final int tapad_dirichlet_download_error = 0x7f07000c;
        public static final int tapad_dirichlet_download_paused = 0x7f07000d;
        public static final int tapad_download_complete = 0x7f07000e;
        public static final int tapad_download_error = 0x7f07000f;
        public static final int tapad_download_last_duration = 0x7f070010;
        public static final int tapad_download_paused = 0x7f070011;
        public static final int tapad_download_preparing = 0x7f070012;
        public static final int tapad_huawei_identifier_hiad_str_2 = 0x7f070013;
        public static final int tapad_huawei_identifier_hiad_str_3 = 0x7f070014;
        public static final int tapad_str_seconds = 0x7f070015;

        private string() {}
    }

    public static final class style {
        public static final int tapad_dirichlet_full_screen_dialog = 0x7f08001b;
        public static final int tapad_dirichlet_translucent_ad_activity = 0x7f08001c;
        public static final int tapad_download_progress_green = 0x7f08001d;

        private style() {}
    }

    public static final class id {
        public static final int download_close_icon = 0x7f030000;
        public static final int download_file_name_text = 0x7f030001;
        public static final int download_file_size_text = 0x7f030002;
        public static final int download_progress = 0x7f030003;
        public static final int download_state_icon = 0x7f030004;
        public static final int tapad_dirichlet_breathing_animator_tag = 0x7f030006;
        public static final int tapad_dirichlet_core_action_tag = 0x7f030007;
        public static final int tapad_dirichlet_debug_key_tag = 0x7f030008;
        public static final int tapad_dirichlet_drawable_left_padding_tag = 0x7f030009;
        public static final int tapad_dirichlet_drawable_left_size_tag = 0x7f03000a;
        public static final int tapad_dirichlet_drawable_left_tag = 0x7f03000b;
        public static final int tapad_dirichlet_inline_surface_host_tag = 0x7f03000c;
        public static final int tapad_dirichlet_named_animation_tag = 0x7f03000d;
        public static final int tapad_dirichlet_playable_webview_binding_tag = 0x7f03000e;
        public static final int tapad_dirichlet_provider_action_callback_tag = 0x7f03000f;
        public static final int tapad_dirichlet_provider_action_role_tag = 0x7f030010;
        public static final int tapad_dirichlet_provider_action_slot_tag = 0x7f030011;
        public static final int tapad_dirichlet_provider_attribution_slot_tag = 0x7f030012;
        public static final int tapad_dirichlet_provider_media_slot_tag = 0x7f030013;
        public static final int tapad_dirichlet_transition_motion_tag = 0x7f030014;
        public static final int tapad_dirichlet_view_id_tag = 0x7f030015;
        public static final int tapad_notification_action = 0x7f030016;
        public static final int tapad_notification_cancel = 0x7f030017;
        public static final int tapad_notification_content = 0x7f030018;
        public static final int tapad_notification_icon = 0x7f030019;
        public static final int tapad_notification_progress = 0x7f03001a;
        public static final int tapad_notification_progress_text = 0x7f03001b;
        public static final int tapad_notification_sub_content = 0x7f03001c;
        public static final int tapad_notification_title = 0x7f03001d;

        private id() {}
    }
}
