package com.paypal.example.paypalandroidsdkexample;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165192;
        public static final int activity_vertical_margin = 2131165193;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837717;
    }

    public static final class id {
        public static final int buyItBtn = 2131296507;
        public static final int futurePaymentBtn = 2131296508;
        public static final int futurePaymentPurchaseBtn = 2131296509;
        public static final int profileSharingBtn = 2131296510;
        public static final int wrapper = 2131296506;
    }

    public static final class layout {
        public static final int activity_main = 2130903078;
    }

    public static final class string {
        public static final int app_name = 2131230783;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131361792;
    }
}
