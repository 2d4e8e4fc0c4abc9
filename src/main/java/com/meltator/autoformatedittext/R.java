package com.meltator.autoformatedittext;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int isDecimal = 0x7f030107;

        private attr() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f0d001c;

        private string() {
        }
    }

    public static final class styleable {
        public static final int[] AutoFormatEditText = {0x7f030107};
        public static final int AutoFormatEditText_isDecimal = 0;

        private styleable() {
        }
    }
}
