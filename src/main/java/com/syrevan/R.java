package com.syrevan;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int rn_edit_text_material = 2131165297;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {
        }
    }

    public static final class string {
        public static int accessibility_service_description = 2131558427;
        public static int app_name = 2131558430;
        public static int notification_listener_description = 2131558483;
        public static int react_native_dev_server_ip = 2131558486;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131623943;

        private style() {
        }
    }

    public static final class xml {
        public static int accessibility_service_config = 2131755008;
        public static int notification_listener_config = 2131755009;

        private xml() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131296260;

        private integer() {
        }
    }
}
