package com.zenvaro.sms.forwarder;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_app = 0x7f050000;

        private drawable() {}
    }

    public static final class id {
        public static int forwarding_switch = 0x7f06002f;
        public static int pairing_code = 0x7f06003b;
        public static int pairing_consent = 0x7f06003c;
        public static int pairing_submit = 0x7f06003d;

        private id() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0d0000;

        private xml() {}
    }
}
