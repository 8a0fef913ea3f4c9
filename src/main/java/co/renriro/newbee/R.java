package co.renriro.newbee;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165285;
        public static int ic_vpn_notification = 2131165286;
        public static int launch_background = 2131165287;
        public static int newbee_icon_background = 2131165288;
        public static int newbee_notification_mark = 2131165289;
        public static int newbee_splash_mark = 2131165290;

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
        public static int app_name = 2131558428;

        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131624098;
        public static int NormalTheme = 2131624099;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;

        private xml() {
        }
    }
}
