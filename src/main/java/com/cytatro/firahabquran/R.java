package com.cytatro.firahabquran;

public final class R {

    public static final class color {
        public static final int brand = 0x7F010000;
        public static final int cream = 0x7F010001;
        public static final int gold = 0x7F010002;
        public static final int wine = 0x7F010003;
        public static final int wine2 = 0x7F010004;
    }

    public static final class drawable {
        public static final int ic_book = 0x7F020000;
        public static final int ic_bookmark = 0x7F020001;
        public static final int ic_caret_down = 0x7F020002;
        public static final int ic_copy = 0x7F020003;
        public static final int ic_empty = 0x7F020004;
        public static final int ic_headphones = 0x7F020005;
        public static final int ic_home = 0x7F020006;
        public static final int ic_minus = 0x7F020007;
        public static final int ic_moon = 0x7F020008;
        public static final int ic_more = 0x7F020009;
        public static final int ic_next = 0x7F02000A;
        public static final int ic_pause = 0x7F02000B;
        public static final int ic_play = 0x7F02000C;
        public static final int ic_plus = 0x7F02000D;
        public static final int ic_prayer = 0x7F02000E;
        public static final int ic_prev = 0x7F02000F;
        public static final int ic_qibla = 0x7F020010;
        public static final int ic_radio = 0x7F020011;
        public static final int ic_repeat = 0x7F020012;
        public static final int ic_ribbon = 0x7F020013;
        public static final int ic_star = 0x7F020014;
        public static final int ic_star_outline = 0x7F020015;
        public static final int ic_tafsir = 0x7F020016;
        public static final int ic_tajweed = 0x7F020017;
        public static final int ic_ward = 0x7F020018;
        public static final int ic_x = 0x7F020019;
        public static final int logo_drop = 0x7F02001A;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7F030000;
        public static final int ic_launcher_bg = 0x7F030001;
        public static final int ic_launcher_round = 0x7F030002;
    }

    public static final class raw {
        public static final int dhikr_hourly = 0x7F040000;
        public static final int tasbeeh = 0x7F040001;
    }

    public static final class string {
        public static final int app_name = 0x7F050000;
    }

    public static final class style {
        public static final int AppTheme = 0x7F060000;
    }

    public static final class xml {
        public static final int network_security_config = 0x7F070000;
    }
}
