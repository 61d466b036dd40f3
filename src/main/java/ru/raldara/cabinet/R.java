package ru.raldara.cabinet;

public final class R {
    public static final class color { public static final int cabinet_amber = 0x7f010000; }
    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
        public static final int ic_monogram = 0x7f020001;
        public static final int ic_notice = 0x7f020002;
    }
    public static final class id {
        public static final int widgetAdd = 0x7f030000;
        public static final int widgetNext = 0x7f030001;
        public static final int widgetPlan = 0x7f030002;
        public static final int widgetTitle = 0x7f030003;
    }
    public static final class layout { public static final int today_widget = 0x7f040000; }
    public static final class xml { public static final int today_widget = 0x7f050000; }
}
