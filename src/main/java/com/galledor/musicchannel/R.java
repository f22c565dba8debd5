package com.galledor.musicchannel;

public final class R {
    private R() {}
    
    public static final class drawable {
        private drawable() {}
        public static int app_banner = 0x7f07004f;
        public static int app_icon = 0x7f070050;
    }
    
    public static final class id {
        private id() {}
        public static int webview = 0x7f09016c;
    }
    
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0c001c;
    }
    
    public static final class string {
        private string() {}
        public static int app_description = 0x7f0e001c;
        public static int app_name = 0x7f0e001d;
    }
    
    public static final class style {
        private style() {}
        public static int Theme_NMTV = 0x7f0f0132;
    }
}
