package com.zalterix.douyin;

public final class R {

    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class id {
        public static int etLink = 0x7f0800b7;
        public static int btnPaste = 0x7f080064;
        public static int btnClear = 0x7f080062;
        public static int btnDownload = 0x7f080063;
        public static int progress = 0x7f080166;
        public static int tvStatus = 0x7f0801e2;
        public static int webview = 0x7f0801f1;
        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        private string() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f070091;
        public static int bg_input = 0x7f070079;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050060;
        public static int text_hint = 0x7f050307;
        public static int douyin_red = 0x7f050059;
        public static int input_bg = 0x7f050061;
        public static int input_border = 0x7f050062;
        public static int text_secondary = 0x7f050308;
        private color() {}
    }

    public static final class style {
        public static int Theme_DouyinDownloader = 0x7f100227;
        private style() {}
    }
}
