package io.github.obvevik.sabeel;

public final class R {
    private R() {}
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_stat = 2130968603;
    }
    public static final class color {
        private color() {}
        public static int navy = 2130837519;
        public static int paper = 2130837523;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131361793;
        public static int gcm_defaultSenderId = 2131361847;
        public static int google_api_key = 2131361848;
        public static int google_app_id = 2131361849;
        public static int google_crash_reporting_api_key = 2131361850;
        public static int google_storage_bucket = 2131361851;
        public static int project_id = 2131361859;
    }
    public static final class style {
        private style() {}
        public static int Sabeel = 2131427328;
    }
    public static final class xml {
        private xml() {}
        public static int automotive_app_desc = 2131558400;
        public static int files = 2131558401;
    }
}
