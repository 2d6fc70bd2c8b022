package com.privovik.whiskerworld;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class raw {
        public static int cattv_starter = 0x7f090000;
        public static int real_bird_chirp = 0x7f090001;
        public static int real_bug_buzz = 0x7f090002;
        public static int real_chickadee = 0x7f090003;
        public static int real_chipmunk = 0x7f090004;
        public static int real_garden_ambience = 0x7f090005;
        public static int real_mouse_squeak = 0x7f090006;
        public static int real_sparrow = 0x7f090007;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {}
    }

    public static final class style {
        public static int Theme_WhiskerWorld = 0x7f0b0008;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0000;
        public static int network_security_config = 0x7f0d0001;

        private xml() {}
    }
}
