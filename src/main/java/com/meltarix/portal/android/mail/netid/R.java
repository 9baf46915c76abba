package com.meltarix.portal.android.mail.netid;

public final class R {

    private R() {
    }

    public static final class drawable {

        public static final int ic_logo_gmx                      = 0x7f0802d3;
        public static final int ic_logo_netid                    = 0x7f0802d4;
        public static final int ic_logo_outlined_webde           = 0x7f0802d5;
        public static final int ic_logo_webde                    = 0x7f0802d6;

        private drawable() {
        }

    }

    public static final class id {

        public static final int main                             = 0x7f0a03ff;

        private id() {
        }

    }

    public static final class layout {

        public static final int activity_netid                      = 0x7f0d0026;
        public static final int netid_main_fragment                 = 0x7f0d0180;

        private layout() {
        }

    }

    public static final class raw {

        public static final int netid_loading_animation      = 0x7f12004f;

        private raw() {
        }

    }

    public static final class string {

        public static final int button_back                              = 0x7f1300fb;
        public static final int button_continue                          = 0x7f1300fc;
        public static final int email_addresses                          = 0x7f130443;
        public static final int error_message                            = 0x7f130472;
        public static final int error_no_browser                         = 0x7f130473;
        public static final int error_snackbar_action                    = 0x7f130477;
        public static final int hardlogin_headline                       = 0x7f1304f9;
        public static final int hardlogin_text                           = 0x7f1304fa;
        public static final int message_process_cancelled                = 0x7f130609;
        public static final int message_process_interrupted              = 0x7f13060a;
        public static final int netid_host = 0x7f1306a6;
        public static final int partner_name_placeholder                 = 0x7f1306e9;
        public static final int powered_by                               = 0x7f130757;
        public static final int softlogin_headline                       = 0x7f13085a;
        public static final int softlogin_text                           = 0x7f13085b;

        private string() {
        }

    }

}
