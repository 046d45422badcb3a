package com.miroza.iptv;

public final class R {
    private R() {}

    public static final class layout {
        public static final int activity_main_player = 0x7f090000;
        public static final int activity_welcome = 0x7f090003;
        public static final int activity_pin_setup = 0x7f090001;
        public static final int activity_pin_verify = 0x7f090002;
        public static final int pin_keypad = 0x7f09001f;
    }

    public static final class string {
        public static final int app_name = 0x7f0d0000;
    }

    public static final class drawable {
        public static final int iptv = 0x7f050050;
        public static final int welcome_gradient = 0x7f050061;
        public static final int shape_circle = 0x7f05005e;
        public static final int iptv2 = 0x7f050051;
        public static final int filled_dot = 0x7f05004f;
        public static final int unfilled_dot = 0x7f050060;
        public static final int shape_round_rect = 0x7f05005f;
    }

    public static final class id {
        public static final int player_view = 0x7f070097;
        public static final int loading = 0x7f070088;
        public static final int welcome_title = 0x7f0700b4;
        public static final int welcome_message = 0x7f0700b3;
        public static final int btn_refresh = 0x7f07002c;
        public static final int btn_verify = 0x7f07002d;
        public static final int title = 0x7f0700b0;
        public static final int pin_confirm = 0x7f070092;
        public static final int pin_input = 0x7f070093;
        public static final int pin_loader = 0x7f070094;
        public static final int pin_mask = 0x7f070095;
        public static final int grad_layer = 0x7f07006f;
        public static final int pin_message = 0x7f070096;
        public static final int shape1 = 0x7f07009a;
        public static final int shape2 = 0x7f07009b;
        public static final int dot1 = 0x7f070032;
        public static final int dot2 = 0x7f070033;
        public static final int dot3 = 0x7f070034;
        public static final int dot4 = 0x7f070035;
        public static final int dot5 = 0x7f070036;
        public static final int keypad_grid = 0x7f070085;
        public static final int key_1 = 0x7f07007a;
        public static final int key_2 = 0x7f07007b;
        public static final int key_3 = 0x7f07007c;
        public static final int key_4 = 0x7f07007d;
        public static final int key_5 = 0x7f07007e;
        public static final int key_6 = 0x7f07007f;
        public static final int key_7 = 0x7f070080;
        public static final int key_8 = 0x7f070081;
        public static final int key_9 = 0x7f070082;
        public static final int key_clear = 0x7f070083;
        public static final int key_0 = 0x7f070079;
        public static final int key_enter = 0x7f070084;
        public static final int dot6 = 0x7f070037;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0b0000;
    }

    public static final class xml {
        public static final int network_security_config = 0x7f100000;
    }
}
