package uk.cyvirel.seclosures;

/**
 * Resource identifiers for the app's drawables, views, layouts, mipmaps,
 * strings, styles and XML resources.
 */
public final class R {

    private R() {}

    public static final class drawable {
        public static int diversion_bg      = 2131165184;
        public static int header_bg         = 2131165185;
        public static int ic_launcher_background = 2131165193;
        public static int ic_launcher_mono  = 2131165194;
        public static int ic_notification    = 2131165195;
        public static int ic_refresh         = 2131165196;
        public static int ic_contrast        = 2131165192;
        public static int notif_bg_ahead     = 2131165216;
        public static int notif_bg_incident  = 2131165217;
        public static int pill               = 2131165231;
        public static int search_panel       = 2131165232;
        public static int tab_off            = 2131165233;
        public static int tab_on             = 2131165234;
        public static int widget_bg          = 2131165235;
        public static int widget_bg_light    = 2131165236;
        private drawable() {}
    }

    public static final class id {
        public static int alert_10        = 2131230758;
        public static int alert_25        = 2131230759;
        public static int alert_50        = 2131230760;
        public static int alert_miles     = 2131230761;
        public static int alerts_on       = 2131230762;
        public static int background_location = 2131230764;
        public static int btn_around      = 2131230767;
        public static int btn_pin         = 2131230768;
        public static int detail_cause    = 2131230775;
        public static int detail_diversion = 2131230776;
        public static int detail_kind     = 2131230777;
        public static int detail_root     = 2131230778;
        public static int detail_title    = 2131230779;
        public static int detail_when     = 2131230780;
        public static int empty           = 2131230783;
        public static int every           = 2131230785;
        public static int every_15        = 2131230786;
        public static int every_30        = 2131230787;
        public static int every_5         = 2131230788;
        public static int filter_summary  = 2131230792;
        public static int filters         = 2131230793;
        public static int header          = 2131230796;
        public static int hours           = 2131230798;
        public static int hours_12        = 2131230799;
        public static int hours_24        = 2131230800;
        public static int hours_48        = 2131230801;
        public static int hours_6         = 2131230802;
        public static int include_lanes   = 2131230806;
        public static int item_divider    = 2131230811;
        public static int item_root       = 2131230812;
        public static int item_strip      = 2131230813;
        public static int item_subtitle   = 2131230814;
        public static int item_title      = 2131230815;
        public static int list             = 2131230819;
        public static int main_root        = 2131230820;
        public static int map              = 2131230821;
        public static int notif_badge      = 2131230823;
        public static int notif_root       = 2131230824;
        public static int notif_text       = 2131230825;
        public static int notif_title      = 2131230826;
        public static int radius           = 2131230830;
        public static int radius_25        = 2131230832;
        public static int radius_50        = 2131230833;
        public static int radius_75        = 2131230834;
        public static int radius_100       = 2131230831;
        public static int refresh         = 2131230835;
        public static int roads           = 2131230840;
        public static int save            = 2131230841;
        public static int search_panel    = 2131230842;
        public static int search_toggle   = 2131230843;
        public static int status          = 2131230846;
        public static int tab_live        = 2131230847;
        public static int tab_soon        = 2131230848;
        public static int tabs             = 2131230849;
        public static int theme            = 2131230865;
        public static int title              = 2131230867;
        public static int widget_root        = 2131230874;
        public static int wtab_live          = 2131230875;
        public static int wtab_soon          = 2131230876;
        private id() {}
    }

    public static final class layout {
        public static int activity_detail    = 2131361792;
        public static int activity_main      = 2131361793;
        public static int notif_alert        = 2131361800;
        public static int settings_header    = 2131361807;
        public static int widget_closures    = 2131361808;
        public static int widget_item        = 2131361809;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher        = 2131427328;
        public static int ic_launcher_foreground = 2131427329;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name              = 2131492865;
        public static int widget_description     = 2131492881;
        private string() {}
    }

    public static final class style {
        public static int AppTheme         = 2131558400;
        public static int Chip              = 2131558401;
        public static int Choice            = 2131558402;
        public static int Invisible         = 2131558403;
        public static int Label             = 2131558404;
        public static int SignChip          = 2131558405;
        private style() {}
    }

    public static final class xml {
        public static int closures_widget_info = 2131689472;
        public static int update_paths          = 2131689473;
        private xml() {}
    }
}
