package com.melbefen.mobile;

public final class R {
    private R() {}
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131165289;
    }
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034166;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131558430;
    }
    public static final class style {
        private style() {}
        public static int Theme_MelbeFen = 2131624207;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 2131755008;
    }
}
