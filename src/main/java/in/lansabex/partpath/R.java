package in.lansabex.partpath;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_fg = 0x7f080001;
        private mipmap() {}
    }

    public static final class color {
        public static int paper = 0x7f020009;
        public static int ink = 0x7f020006;
        public static int amber = 0x7f020000;
        public static int ic_bg = 0x7f020005;
        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        private string() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;
        private xml() {}
    }

    public static final class style {
        public static int PartPathTheme = 0x7f0a0000;
        private style() {}
    }
}
