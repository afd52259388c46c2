/*
 * Holds the log tag and the debug flag that turns on WebAuthDialog's URL logging.
 */
package jp.co.vellato.android.extention.sns.twitter;

class TwitterManagerConfig {
    protected static String TAG = "Twitter manager";
    protected static boolean DEBUG = false;
}
