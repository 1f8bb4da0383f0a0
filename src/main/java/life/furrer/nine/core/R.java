package life.furrer.nine.core;

public final class R {
    private R() {
    }

    public static final class style {
        public static int NineTextViewStyle_Monospace = 0x7f040000;
        public static int Theme_Nine = 0x7f040001;
        public static int Theme_Nine_Dialog = 0x7f040002;
        public static int Theme_Nine_Dialog_Monospace = 0x7f040003;
        public static int Theme_Nine_Monospace = 0x7f040004;

        private style() {
        }
    }
}
