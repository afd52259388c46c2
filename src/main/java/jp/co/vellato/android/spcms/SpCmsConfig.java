/*
 * Static settings shared across the SDK. DEBUG is false by default and gates every log call in
 * ContentsManager, and TAG labels those log lines.
 */
package jp.co.vellato.android.spcms;

public class SpCmsConfig {
    public static boolean DEBUG = false;
    
    public final static int API_VERSION = 1;
    
    public static String HOST;

    public static String AUTH_KEY;

    public static String APP_PATH = "/spcms";

    public final static String TAG = "SPCMSSDK";
    
    
    public static class Debug {
        public static String debugHost = "http://192.168.1.150";
        public static String debugAuthKey = "";
        public static boolean isDebugHost = false;
    }

}
