package com.pedro.padrao;

public final class R {
    private R() {
    }

    public static final class color {
        public static int fundo = 2130837515;
        public static int rosa_aviso = 2130837519;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 2131361792;
        public static int gcm_defaultSenderId = 2131361812;
        public static int google_api_key = 2131361813;
        public static int google_app_id = 2131361814;
        public static int google_crash_reporting_api_key = 2131361815;
        public static int google_storage_bucket = 2131361816;
        public static int project_id = 2131361817;
        public static int start_url = 2131361818;

        private string() {
        }
    }

    public static final class style {
        public static int TemaApp = 2131427328;

        private style() {
        }
    }

    public static final class drawable {
        public static int ic_stat_aviso = 2130968597;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }
}
