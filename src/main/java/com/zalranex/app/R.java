package com.zalranex.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int colorAccent = 2131034159;
        public static int colorPrimary = 2131034160;
        public static int colorPrimaryDark = 2131034161;
        public static int zalranex_blue = 2131034179;
        public static int ic_launcher_background = 2131034184;
        public static int splashBackground = 2131034214;
    }

    public static final class drawable {
        private drawable() {}
        public static int btn_bg = 2131165264;
        public static int flae_mascot_img = 2131165294;
        public static int ic_check_tiny = 2131165303;
        public static int ic_flae_mascot = 2131165304;
        public static int ic_launcher_background = 2131165305;
        public static int ic_launcher_foreground = 2131165306;
        public static int ic_notification = 2131165307;
        public static int ic_widget_brain = 2131165309;
        public static int ic_widget_flame = 2131165310;
        public static int ic_widget_mic = 2131165311;
        public static int ic_widget_play = 2131165312;
        public static int pill_bg = 2131165327;
        public static int splash = 2131165328;
        public static int splash_icon = 2131165329;
        public static int widget_bg = 2131165333;
        public static int widget_chat_pill = 2131165334;
        public static int widget_dot_done = 2131165335;
        public static int widget_dot_empty = 2131165336;
        public static int widget_dot_today = 2131165337;
        public static int widget_flae_glow = 2131165338;
    }

    public static final class id {
        private id() {}
        public static int btn_resume = 2131230795;
        public static int chat_btn_mic = 2131230801;
        public static int chat_img_mascot = 2131230802;
        public static int chat_pill = 2131230803;
        public static int chat_widget_root = 2131230804;
        public static int dot_0 = 2131230820;
        public static int dot_1 = 2131230821;
        public static int dot_2 = 2131230822;
        public static int dot_3 = 2131230823;
        public static int dot_4 = 2131230824;
        public static int dot_5 = 2131230825;
        public static int dot_6 = 2131230826;
        public static int img_mascot = 2131230847;
        public static int streak_inner = 2131230906;
        public static int txt_next = 2131230934;
        public static int txt_next_label = 2131230935;
        public static int txt_streak = 2131230936;
        public static int week_row = 2131230947;
        public static int widget_root = 2131230949;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int zalranex_chat_widget = 2131427362;
        public static int zalranex_streak_widget = 2131427363;
        public static int zalranex_widget = 2131427364;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;
    }

    public static final class raw {
        private raw() {}
        public static int zalranex_ding = 2131558401;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
        public static int chat_widget_description = 2131623972;
        public static int chat_widget_label = 2131623973;
        public static int custom_url_scheme = 2131623993;
        public static int gcm_defaultSenderId = 2131623998;
        public static int google_api_key = 2131623999;
        public static int google_app_id = 2131624000;
        public static int google_crash_reporting_api_key = 2131624001;
        public static int google_storage_bucket = 2131624002;
        public static int package_name = 2131624005;
        public static int project_id = 2131624006;
        public static int shortcut_ai_hub_long = 2131624009;
        public static int shortcut_ai_hub_short = 2131624010;
        public static int shortcut_ai_tutor_long = 2131624011;
        public static int shortcut_ai_tutor_short = 2131624012;
        public static int shortcut_compete_long = 2131624013;
        public static int shortcut_compete_short = 2131624014;
        public static int shortcut_flashcards_long = 2131624015;
        public static int shortcut_flashcards_short = 2131624016;
        public static int streak_widget_label = 2131624018;
        public static int study_widget_label = 2131624019;
        public static int title_activity_main = 2131624020;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
    }

    public static final class xml {
        private xml() {}
        public static int config = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int file_paths = 2131820546;
        public static int zalranex_chat_widget_info = 2131820547;
        public static int zalranex_streak_widget_info = 2131820548;
        public static int zalranex_widget_info = 2131820549;
        public static int shortcuts = 2131820551;
    }
}
