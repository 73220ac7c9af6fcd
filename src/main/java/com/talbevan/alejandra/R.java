package com.talbevan.alejandra;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_shortcut_fichar = 2131230820;
        public static int ic_shortcut_incidencia = 2131230821;
        public static int ic_shortcut_scan = 2131230822;
        public static int splash = 2131230837;
        public static int ic_launcher_background = 2131230818;
        public static int ic_launcher_foreground = 2131230819;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558403;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131099709;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131886081;
        public static int shortcuts = 2131886083;
        public static int config = 2131886080;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689505;
        public static int shortcut_fichar_short = 2131689536;
        public static int shortcut_fichar_long = 2131689535;
        public static int shortcut_incidencia_short = 2131689538;
        public static int shortcut_incidencia_long = 2131689537;
        public static int shortcut_escanear_short = 2131689534;
        public static int shortcut_escanear_long = 2131689533;
        public static int custom_url_scheme = 2131689515;
        public static int package_name = 2131689531;
        public static int title_activity_main = 2131689540;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131492893;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;
    }
}
