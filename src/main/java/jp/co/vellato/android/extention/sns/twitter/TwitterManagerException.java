/*
 * Wraps any exception as a TwitterException subtype, so TwitterManager's callers catch a single
 * checked type.
 */
package jp.co.vellato.android.extention.sns.twitter;

import twitter4j.TwitterException;

/**
 * TwitterManagerクラス用の例外
 */
public class TwitterManagerException extends TwitterException {

    private static final long serialVersionUID = 1L;

    public TwitterManagerException(Exception cause) {
        super(cause);
    }
}
