/*
 * Groups integer resource ids into nested classes named after Android resource kinds, so code
 * reads them as ResourceIds.kind.name, as the messaging service does with
 * ResourceIds.drawable.ic_notif_default for the car alert's small icon. Every field is public
 * static but not final, so its value is read when used and any code could reassign it. Within each
 * group, entries are sorted by name and their values rise in that same order.
 */
package com.jalbelio.app;

/**
 * Resource ids of the app.
 */
public final class ResourceIds {
    /**
     * The private constructor keeps other classes from creating instances; only the nested groups
     * are used.
     */
    private ResourceIds() {}

    /**
     * View ids; names such as overlay_btn_note share the overlay_ prefix with the
     * overlay_collapsed and overlay_expanded layouts.
     */
    public static final class id {
		public static int connectButton = 2131296337;
        public static int logoImage = 2131296375;
        public static int overlay_btn_check_call = 2131296389;
        public static int overlay_btn_note = 2131296390;
        public static int overlay_btn_patrol = 2131296391;
        public static int overlay_btn_patrol_text = 2131296392;
        public static int overlay_client_text = 2131296393;
        public static int overlay_close_btn = 2131296394;
        public static int overlay_header = 2131296395;
        public static int overlay_icon = 2131296396;
        public static int overlay_status_text = 2131296397;
        public static int progressBar = 2131296399;
        public static int statusText = 2131296435;
        public static int urlInput = 2131296467;

        /**
         * Each nested group also hides its constructor, so none of them can be instantiated from
         * outside ResourceIds.
         */
        private id() {}
    }

    /**
     * String resource ids; these are ids only, so the text itself has to be looked up through the
     * app's resources at runtime.
     */
    public static final class string {
		public static int app_name                                    = 2131689502;
        public static int app_name_brand1                             = 2131689503;
        public static int app_name_default                            = 2131689504;
        /**
         * The same name also appears under drawable with a different value; the two never clash
         * because each lives in its own nested class.
         */
        public static int capacitor_background_geolocation_notification_icon = 2131689512;
        public static int custom_url_scheme                           = 2131689532;
        public static int gcm_defaultSenderId                         = 2131689534;
        public static int google_api_key                              = 2131689535;
        public static int google_app_id                               = 2131689536;
        public static int google_crash_reporting_api_key              = 2131689537;
        public static int google_storage_bucket                       = 2131689538;
        public static int package_name                                = 2131689540;
        public static int project_id                                  = 2131689541;
        public static int title_activity_main                          = 2131689544;

        private string() {}
    }

    /**
     * Layout ids; activity_main and activity_setup sit beside a collapsed and an expanded overlay
     * layout.
     */
    public static final class layout {
		public static int activity_main = 2131492892;
        public static int activity_setup = 2131492893;
        public static int overlay_collapsed = 2131492915;
        public static int overlay_expanded = 2131492916;

        private layout() {}
    }

    /**
     * Drawable ids, including a set of notification icons with the ic_notif_ prefix and overlay
     * icons with the ic_overlay_ prefix.
     */
    public static final class drawable {
		public static int button_primary = 2131230807;
        public static int capacitor_background_geolocation_notification_icon = 2131230808;
        public static int card_background = 2131230809;
        public static int ic_car_severity_dot = 2131230839;
        public static int ic_launcher_background = 2131230840;
        public static int ic_location_pin = 2131230841;
        public static int ic_notif_alert = 2131230842;
        public static int ic_notif_checkcall = 2131230843;
        /**
         * Used as the small icon of the in-car alert posted by the messaging service.
         */
        public static int ic_notif_default = 2131230844;
        public static int ic_notif_memo = 2131230845;
        public static int ic_notif_report = 2131230846;
        public static int ic_notif_shift = 2131230847;
        public static int ic_notif_timeoff = 2131230848;
        public static int ic_overlay_check_call = 2131230850;
        public static int ic_overlay_close = 2131230851;
        public static int ic_overlay_note = 2131230852;
        public static int ic_overlay_patrol = 2131230853;
        public static int ic_overlay_shift = 2131230854;
        public static int input_background = 2131230859;
        public static int overlay_button_background = 2131230873;
        public static int overlay_fab_background = 2131230874;
        public static int overlay_panel_background = 2131230875;
        public static int splash = 2131230876;

        private drawable() {}
    }

    /**
     * Color ids; ic_launcher_background also exists under drawable, with a separate value in its
     * own group.
     */
    public static final class color {
		public static int colorAccent          = 2131099695;
        public static int colorPrimary         = 2131099696;
        public static int colorPrimaryDark     = 2131099697;
        public static int dialogBackground     = 2131099709;
        public static int ic_launcher_background = 2131099720;
        public static int notification_color   = 2131099734;
        public static int splashBackground     = 2131099751;

        private color() {}
    }

    /**
     * Launcher icon ids, square and round.
     */
    public static final class mipmap {
		public static int ic_launcher       = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    /**
     * Ids of XML resources such as the automotive app description and the backup rules.
     */
    public static final class xml {
		public static int automotive_app_desc        = 2131886080;
        public static int backup_rules              = 2131886081;
        public static int config                    = 2131886082;
        public static int data_extraction_rules     = 2131886083;
        public static int file_paths                = 2131886084;

        private xml() {}
    }

    /**
     * Theme and style ids: three AppTheme variants plus FullScreenDialog.
     */
    public static final class style {
		public static int AppTheme                    = 2131755013;
        public static int AppTheme_NoActionBar        = 2131755014;
        public static int AppTheme_NoActionBarLaunch  = 2131755015;
        public static int FullScreenDialog            = 2131755179;

        private style() {}
    }
}
