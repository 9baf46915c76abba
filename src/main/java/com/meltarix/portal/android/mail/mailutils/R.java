package com.meltarix.portal.android.mail.mailutils;

public final class R {

    private R() {
    }

    public static final class attr {

        public static final int composeAttachmentFileApkDrawable               = 0x7f040193;
        public static final int composeAttachmentFileApkMiniDrawable           = 0x7f040194;
        public static final int composeAttachmentFileAudioDrawable             = 0x7f040195;
        public static final int composeAttachmentFileAudioMiniDrawable         = 0x7f040196;
        public static final int composeAttachmentFileCalcDrawable              = 0x7f040197;
        public static final int composeAttachmentFileCalcMiniDrawable          = 0x7f040198;
        public static final int composeAttachmentFileDefaultDrawable           = 0x7f040199;
        public static final int composeAttachmentFileDefaultMiniDrawable       = 0x7f04019a;
        public static final int composeAttachmentFileExeDrawable               = 0x7f04019b;
        public static final int composeAttachmentFileExeMiniDrawable           = 0x7f04019c;
        public static final int composeAttachmentFileHtmlDrawable              = 0x7f04019d;
        public static final int composeAttachmentFileHtmlMiniDrawable          = 0x7f04019e;
        public static final int composeAttachmentFileImageDrawable             = 0x7f04019f;
        public static final int composeAttachmentFileImageMiniDrawable         = 0x7f0401a0;
        public static final int composeAttachmentFilePdfDrawable               = 0x7f0401a1;
        public static final int composeAttachmentFilePdfMiniDrawable           = 0x7f0401a2;
        public static final int composeAttachmentFilePptDrawable               = 0x7f0401a3;
        public static final int composeAttachmentFilePptMiniDrawable           = 0x7f0401a4;
        public static final int composeAttachmentFileTextDrawable              = 0x7f0401a5;
        public static final int composeAttachmentFileTextMiniDrawable          = 0x7f0401a6;
        public static final int composeAttachmentFileVideoDrawable             = 0x7f0401a7;
        public static final int composeAttachmentFileVideoMiniDrawable         = 0x7f0401a8;
        public static final int composeAttachmentFileZipDrawable               = 0x7f0401a9;
        public static final int composeAttachmentFileZipMiniDrawable           = 0x7f0401aa;

        private attr() {
        }

    }

    public static final class bool {

        public static final int ads_in_spam_and_trash      = 0x7f050002;

        private bool() {
        }

    }

    public static final class color {

        public static final int swipe_refresh_background                 = 0x7f06039f;

        private color() {
        }

    }

    public static final class string {

        public static final int compose_attachment_file_type_apk                = 0x7f13038a;
        public static final int compose_attachment_file_type_audio             = 0x7f13038b;
        public static final int compose_attachment_file_type_exe               = 0x7f13038c;
        public static final int compose_attachment_file_type_html              = 0x7f13038d;
        public static final int compose_attachment_file_type_image             = 0x7f13038e;
        public static final int compose_attachment_file_type_pdf               = 0x7f13038f;
        public static final int compose_attachment_file_type_ppt               = 0x7f130390;
        public static final int compose_attachment_file_type_spreadsheet       = 0x7f130391;
        public static final int compose_attachment_file_type_text              = 0x7f130392;
        public static final int compose_attachment_file_type_unknown           = 0x7f130393;
        public static final int compose_attachment_file_type_video             = 0x7f130394;
        public static final int compose_attachment_file_type_zip               = 0x7f130395;
        public static final int xuiapp = 0x7f1308c6;

        private string() {
        }

    }

}
