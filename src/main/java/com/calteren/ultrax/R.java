package com.calteren.ultrax;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ultrax_icon = 0x7f040021;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }
}
