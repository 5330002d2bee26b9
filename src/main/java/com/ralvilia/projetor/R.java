package com.ralvilia.projetor;

public final class R {
    public static final class drawable {
        public static final int banner=0x7f010004;
        public static final int ic_apps=0x7f010005;
        public static final int ic_bt=0x7f010006;
        public static final int ic_glyph=0x7f010007;
        public static final int ic_hdmi=0x7f010008;
        public static final int ic_image=0x7f010009;
        public static final int ic_keystone=0x7f01000a;
        public static final int ic_launcher=0x7f01000b;
        public static final int ic_logo=0x7f01000c;
        public static final int ic_moon=0x7f01000d;
        public static final int ic_phone=0x7f01000e;
        public static final int ic_plus=0x7f01000f;
        public static final int ic_settings=0x7f010010;
        public static final int ic_sun=0x7f010011;
        public static final int ic_tv_app=0x7f010012;
        public static final int ic_vol=0x7f010013;
        public static final int ic_vol_off=0x7f010014;
        public static final int ic_wifi=0x7f010015;
    }
    public static final class string {
        public static final int key_service_desc=0x7f020000;
    }
    public static final class xml {
        public static final int key_service=0x7f030000;
    }
}
