package cz.calnora.weatherwidget;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bg_transparent=0x7f020000;
        public static final int clock_dial=0x7f020001;
        public static final int clock_hand_hour=0x7f020002;
        public static final int clock_hand_minute=0x7f020003;
        public static final int download=0x7f020004;
        public static final int ic_launcher=0x7f020005;
        public static final int map2_cs=0x7f020006;
        public static final int map_cs=0x7f020007;
        public static final int next=0x7f020008;
        public static final int pause=0x7f020009;
        public static final int play=0x7f02000a;
        public static final int prev=0x7f02000b;
        public static final int stop=0x7f02000c;
        public static final int transparent=0x7f02000d;
    }
    public static final class id {
        public static final int imageView_clock=0x7f060006;
        public static final int imageView_download=0x7f060005;
        public static final int imageView_location=0x7f060004;
        public static final int imageView_map=0x7f060002;
        public static final int imageView_next=0x7f06000c;
        public static final int imageView_pause=0x7f06000b;
        public static final int imageView_play=0x7f06000a;
        public static final int imageView_prev=0x7f060008;
        public static final int imageView_radar=0x7f060003;
        public static final int imageView_stop=0x7f060009;
        public static final int linearLayout_buttons=0x7f060007;
        public static final int textView_bottom=0x7f060001;
        public static final int textView_up=0x7f060000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int appwidget_provider_layout=0x7f030001;
    }
    public static final class string {
        public static final int activity_name=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int service_name=0x7f050002;
        public static final int text_bottom=0x7f050004;
        public static final int text_up=0x7f050003;
    }
    public static final class xml {
        public static final int appwidget_info=0x7f040000;
    }
}
