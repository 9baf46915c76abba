package com.meltarix.portal.mail.newsletter;

@SuppressWarnings({"PublicApiNamingConvention", "MemberName"})
public final class R {

    private R() {
        // not used
    }

    public static final class string {

        private string() {
            // not used
        }

        public static final int newsletter_options_action = 2131953331;
        public static final int newsletter_webview_toolbar_title = 2131953333;
        public static final int newsletter_webview_load_error = 2131953332;
        public static final int newsletter_menu_switch = 2131953330;
        public static final int newsletter_menu_message = 2131953329;
    }

    public static final class layout {

        private layout() {
            // not used
        }

        public static final int newsletter_empty_state = 2131558788;
        public static final int fragment_newsletter_web_view = 2131558670;
        public static final int mail_list_newsletter_menu = 2131558714;
    }

    public static final class raw {
        private raw() {
            // not used
        }

        public static final int error_state_animation = 2131886130;
    }

    public static final class id {

        private id() {
            // not used
        }

        public static final int empty_state_animation = 2131362440;
        public static final int empty_state_title = 2131362443;
        public static final int empty_state_container = 2131362441;
        public static final int newsletter_root_view = 2131363006;
        public static final int newsletter_menu_switch = 2131363003;
        public static final int newsletter_menu_message = 2131363001;
        public static final int newsletter_menu_options = 2131363002;
        public static final int newsletter_progress_bar_container = 2131363005;
        public static final int newsletter_progress_bar = 2131363004;
        public static final int nl_web_view = 2131363010;
        public static final int new_mail_button = 2131362994;
    }

    public static final class menu {

        private menu() {
            // not used
        }

        public static final int newsletter_menu = 2131689498;
    }

    public static final class dimen {

        private dimen() {
            // not used
        }

        public static final int empty_state_animation_size = 2131165461;
        public static final int newsletterMenuCornerRadius = 2131166148;
        public static final int empty_state_animation_top_margin = 2131165462;
    }

    public static final class drawable {

        private drawable() {
            // not used
        }

        public static final int ic_fab_icon_compose = 2131231383;
        public static final int ic_newsletter_menu = 2131231633;
    }
}
