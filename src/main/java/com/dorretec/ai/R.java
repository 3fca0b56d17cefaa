package com.dorretec.ai;

public final class R {

    private R() {}

    public static final class drawable {
        public static int icon = 2131165402;
        public static int push = 2131165425;
        public static int splash = 2131165441;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131689502;
        public static int gcm_defaultSenderId = 2131689819;
        public static int google_api_key = 2131689820;
        public static int google_app_id = 2131689821;
        public static int google_crash_reporting_api_key = 2131689822;
        public static int google_storage_bucket = 2131689823;
        public static int project_id = 2131689825;

        private string() {}
    }

    public static final class style {
        public static int DCloudActivityTheme = 2131755172;

        private style() {}
    }

    public static final class xml {
        public static int locales_config = 2131886083;

        private xml() {}
    }
}
