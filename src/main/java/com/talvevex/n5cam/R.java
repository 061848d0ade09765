package com.talvevex.n5cam;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_fg = 0x7f050006;
    }

    public static final class style {
        private style() {}
        public static int Theme_N5Cam = 0x7f0c000a;
    }
}
