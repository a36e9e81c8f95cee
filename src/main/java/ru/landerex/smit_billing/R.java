package ru.landerex.smit_billing;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int widget_amber = 0x7f06006c;
        public static int widget_bg = 0x7f06006d;
        public static int widget_brand = 0x7f06006e;
        public static int widget_chip = 0x7f06006f;
        public static int widget_muted = 0x7f060070;
        public static int widget_red = 0x7f060071;
        public static int widget_text = 0x7f060072;
    }

    public static final class drawable {
        private drawable() {}

        public static int launch_background = 0x7f080075;
        public static int widget_bg = 0x7f080087;
        public static int widget_btn_bg = 0x7f080088;
        public static int widget_dot_off = 0x7f080089;
        public static int widget_dot_on = 0x7f08008a;
        public static int widget_frame_bg = 0x7f08008b;
        public static int widget_ic_camera = 0x7f08008c;
        public static int widget_ic_next = 0x7f08008d;
        public static int widget_ic_refresh = 0x7f08008e;
        public static int widget_ic_settings = 0x7f08008f;
        public static int widget_ic_wallet = 0x7f080090;
    }

    public static final class id {
        private id() {}

        public static int wb_balance = 0x7f0900f0;
        public static int wb_contract = 0x7f0900f1;
        public static int wb_days = 0x7f0900f2;
        public static int wb_dot = 0x7f0900f3;
        public static int wb_icon = 0x7f0900f4;
        public static int wb_label = 0x7f0900f5;
        public static int wb_logo = 0x7f0900f6;
        public static int wb_progress = 0x7f0900f7;
        public static int wb_refresh = 0x7f0900f8;
        public static int wb_root = 0x7f0900f9;
        public static int wb_session = 0x7f0900fa;
        public static int wb_tariff = 0x7f0900fb;
        public static int wb_updated = 0x7f0900fc;
        public static int wv_empty = 0x7f090100;
        public static int wv_frame = 0x7f090101;
        public static int wv_next = 0x7f090102;
        public static int wv_progress = 0x7f090103;
        public static int wv_refresh = 0x7f090104;
        public static int wv_root = 0x7f090105;
        public static int wv_settings = 0x7f090106;
        public static int wv_sub = 0x7f090107;
        public static int wv_title = 0x7f090108;
    }

    public static final class layout {
        private layout() {}

        public static int widget_balance = 0x7f0c003f;
        public static int widget_video = 0x7f0c0040;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;
        public static int gcm_defaultSenderId = 0x7f0f004f;
        public static int google_api_key = 0x7f0f0053;
        public static int google_app_id = 0x7f0f0054;
        public static int google_crash_reporting_api_key = 0x7f0f0055;
        public static int google_storage_bucket = 0x7f0f0056;
        public static int project_id = 0x7f0f0059;
        public static int widget_balance_desc = 0x7f0f005f;
        public static int widget_balance_name = 0x7f0f0060;
        public static int widget_video_desc = 0x7f0f0061;
        public static int widget_video_name = 0x7f0f0062;
    }

    public static final class style {
        private style() {}

        public static int LaunchTheme = 0x7f1000a3;
        public static int NormalTheme = 0x7f1000a4;
    }

    public static final class xml {
        private xml() {}

        public static int widget_balance_info = 0x7f120003;
        public static int widget_video_info = 0x7f120004;
    }
}
