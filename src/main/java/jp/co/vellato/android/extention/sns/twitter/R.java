package jp.co.vellato.android.extention.sns.twitter;

public final class R {
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
}
