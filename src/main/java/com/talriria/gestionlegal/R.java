package com.talriria.gestionlegal;

public final class R {
    private R() {}

    public static final class color {
        public static int icon_bg = 0x7f020004;
        public static int navy = 0x7f020005;
        public static int white = 0x7f02000a;

        private color() {}
    }

    public static final class drawable {
        public static int iacgtech = 0x7f040000;
        public static int ic_launcher_full = 0x7f040007;
        public static int ic_logo = 0x7f040008;
        public static int logo = 0x7f040009;
        public static int logo_inset = 0x7f04000a;
        public static int transparent_icon = 0x7f040018;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_GestionLegal = 0x7f0a000a;
        public static int Theme_GestionLegal_Alert = 0x7f0a000b;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;

        private xml() {}
    }
}
