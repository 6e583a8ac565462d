package ru.jalrilix.JKK;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int app_defaultsize_h=0x7f050001;
        public static final int app_defaultsize_w=0x7f050000;
        public static final int app_minimumsize_h=0x7f050003;
        public static final int app_minimumsize_w=0x7f050002;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int help=0x7f040000;
        public static final int mini=0x7f040001;
        public static final int phil=0x7f040002;
        public static final int scol=0x7f040003;
        public static final int test=0x7f040004;
        public static final int week=0x7f040005;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
}
