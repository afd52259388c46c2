/*
 * Wraps a twitter4j client set up with the consumer key and secret, and restores the saved access
 * token from AccountManager when its status flag is set. login clears any session, shows a
 * non-cancelable progress dialog and fetches the authorization URL on a worker thread. Dismissing
 * that dialog opens WebAuthDialog on the URL; it calls back into getAccessToken and saves the
 * result. The outcome reaches the caller through TwitterCallback, and a failed sign-in clears the
 * saved state. tweet posts on the caller's thread, while tweetWithImage posts on its own thread
 * and reports through the callback.
 */
package jp.co.vellato.android.extention.sns.twitter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitterに関する処理をまとめたクラス
 *
 */
public class TwitterManager {
    /**
     * Consumer key and secret are kept so clearAuthInfo can build a fresh client with the same
     * credentials.
     */
    private String mConsumer;
    private String mSecret;
    /**
     * Replaced by clearAuthInfo, so every method reads the field at call time rather than holding
     * on to an instance.
     */
    private Twitter mTwitter;
    private AccountManager mAccountManager;
    private Context mContext;
    /**
     * Written by login's worker thread and read in the progress dialog's dismiss listener; null or
     * empty there means the URL fetch failed.
     */
    private String mAuthUrl;
    /**
     * Last request token fetched; it is also persisted, because WebAuthDialog.saveToken reads it
     * from AccountManager rather than from this field.
     */
    private RequestToken mRequestToken;

    /**
     * Twitterに関する処理を行うManagerClass
     *
     * @param context コンテキスト
     * @param consumer コンシューマキー
     * @param secret コンシューマシークレット
     */
    public TwitterManager(Context context, String consumer, String secret) {
        super();
        mContext = context;
        mTwitter = new TwitterFactory().getInstance();
        mTwitter.setOAuthConsumer(consumer, secret);
        mConsumer = consumer;
        mSecret = secret;

        mAccountManager = AccountManager.getAccountManager(context);

        // Only a session whose status flag was set by setAccessToken is restored; otherwise the
        // client has consumer credentials only.
        if (mAccountManager.isValid()) {
            AccessToken token = mAccountManager.restoreSession();
            mTwitter.setOAuthAccessToken(token);
        }

    }

    /**
     * 保存したアカウント情報をクリアします。
     */
    private void clearAuthInfo() {
        // Wipes every preference, including a pending request token, then builds a new client
        // carrying only the consumer credentials, so no access token survives.
        mAccountManager.clearSession();
        mRequestToken = null;
        mTwitter = new TwitterFactory().getInstance();
        mTwitter.setOAuthConsumer(mConsumer, mSecret);

    }

    /**
     * メッセージを投稿します。
     *
     * @param message 投稿する内容
     * @throws TwitterManagerException Twitterに関する例外
     */
    public void tweet(String message) throws TwitterManagerException {
        try {
            // Blocking network call on the caller's thread; twitter4j failures reach the caller as
            // TwitterManagerException.
            mTwitter.updateStatus(message);
        } catch (TwitterException e) {
            throw new TwitterManagerException(e);
        }
    }

    /**
     * 画像付きのメッセージを投稿します。
     *
     * @param msg 投稿する内容
     * @param imagePath 添付する画像のパス
     * @param callback 処理終了後のコールバック
     */
    public void tweetWithImage(final String msg, final String imagePath,
            final TwitterCallback callback) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                StatusUpdate status = new StatusUpdate(msg);
                // The image is attached as a File built from the path and is read when
                // updateStatus uploads it.
                status.media(new File(imagePath));

                try {
                    mTwitter.updateStatus(status);
                    // The callback runs on this worker thread, not on the UI thread.
                    callback.taskComplete(true);
                } catch (TwitterException e) {
                    // Failure is reported only as false; the exception itself is not passed on.
                    callback.taskComplete(false);
                }

            }
        }).start();
    }

    /**
     * 認証用のURLを返します。
     *
     * @return 認証用のURL文字列
     */
    @Deprecated
    private String getAuthUrl() {

        try {
            // Reuses a request token already in preferences when there is one; a fetch failure is
            // logged and yields null.
            mRequestToken = getRequestToken();
            if (mRequestToken != null) {
                return mRequestToken.getAuthorizationURL();
            }
        } catch (TwitterException e) {
            Log.e(TwitterManagerConfig.TAG,
                    "Failed to get Request token at TwitterManger class");
        }
        return null;
    }

    private String getAuthUrl(String callbackUrl) throws TwitterManagerException {
        String url = null;

        try {

            // Passing the callback URL makes the provider redirect there after approval, and
            // WebAuthDialog watches for that prefix.
            mRequestToken = mTwitter.getOAuthRequestToken(callbackUrl);

            if (mRequestToken != null) {
                // Persisted so WebAuthDialog.saveToken can pair it with the verifier.
                mAccountManager.setRequestToken(mRequestToken.getToken(),
                        mRequestToken.getTokenSecret());
                url = mRequestToken.getAuthorizationURL();
            }
        } catch (TwitterException e) {
            Log.e(TwitterManagerConfig.TAG, e.getMessage(), e);
            throw new TwitterManagerException(e);
        }
        return url;

    }

    private RequestToken getRequestToken() throws TwitterException {
        // A stored pair wins over fetching; only when none is stored is a new one requested from
        // the server and saved.
        if (mAccountManager.getRequestToken() == null) {
            mRequestToken = mTwitter.getOAuthRequestToken();
            mAccountManager.setRequestToken(mRequestToken.getToken(),
                    mRequestToken.getTokenSecret());
        } else {
            mRequestToken = mAccountManager.getRequestToken();
        }
        return mRequestToken;
    }

    /**
     * PINコードからAccessTokenを取得します。
     *
     * @param pincode ユーザが入力した認証用pincode
     * @return 認証結果
     * @throws TwitterManagerException Twitterに関する例外
     */
    @Deprecated
    public boolean authByPicode(String pincode) throws TwitterManagerException {
        // PIN flow: the stored or newly fetched request token plus the PIN typed by the user are
        // exchanged for an access token, which is saved with the status flag on success.
        boolean ret = false;
        try {
            mRequestToken = getRequestToken();
            AccessToken token = mTwitter.getOAuthAccessToken(mRequestToken,
                    pincode);

            if (token != null) {
                mAccountManager.setAccessToken(token);
                ret = true;
            }
        } catch (TwitterException e) {
            Log.e(TwitterManagerConfig.TAG, e.getMessage(), e);

            throw new TwitterManagerException(e);
        }

        return ret;
    }

    public boolean isLogIn() {
        return mAccountManager.isValid();
    }

    /**
     * RequestTokenとpincodeからaccesstokenを取得します。
     *
     * @param request リクエストトークン
     * @param verifier pincode または oauth_verifier
     * @return アクセストークン
     * @throws TwitterManagerException Twitterに関する例外
     */
    protected AccessToken getAccessToken(RequestToken request, String verifier)
            throws TwitterManagerException {
        try {
            // Called from WebAuthDialog's background thread, so this network call never runs on
            // the UI thread.
            return mTwitter.getOAuthAccessToken(request, verifier);
        } catch (TwitterException e) {
            throw new TwitterManagerException(e);
        }

    }


    public String getScreenName() {
        return mAccountManager.getScreenName();
    }


    public void logout() {
        clearAuthInfo();
    }

    /**
     * 認証処理を行う関数
     *
     * @param callbackUrl コールバックURL
     * @param callback 処理終了後のコールバック
     */
    public void login(final String callbackUrl, final TwitterCallback callback) {
        // twitter4j gives no request token while an access token is set, so a sign-in starts from
        // a fresh instance; each of its endings replaces or clears the saved session anyway.
        clearAuthInfo();
        final Dialog dialog = createCustomProgressDialog();


        //ContentView表示後にWebviewを表示します。
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                // Runs once the worker dismisses the progress dialog; a non-empty URL means a
                // request token was fetched and saved.
                if (!TextUtils.isEmpty(mAuthUrl)) {
                    final WebAuthDialog authDialog = new WebAuthDialog(mContext, mAuthUrl,
                            callbackUrl, TwitterManager.this);
                    authDialog.show();
                    // Any close of the auth dialog without a successful verifier exchange,
                    // including the user backing out, counts as failure.
                    authDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface authDialogInterface) {

                            if (authDialog.isAuthSuccess()) {
                                callback.taskComplete(true);
                            } else {
                                // Clearing here drops the unused request token, so the next login
                                // starts from nothing.
                                clearAuthInfo();
                                callback.taskComplete(false);
                            }
                        }
                    });
                } else {
                    clearAuthInfo();
                    callback.taskComplete(false);
                }
            }
        });
        dialog.show();

        // The request-token fetch is network I/O and runs off the UI thread; Android's
        // Dialog.dismiss posts to the dialog's own handler when called from another thread, so the
        // listener above runs on the UI thread.
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    mAuthUrl = getAuthUrl(callbackUrl);
                } catch (TwitterManagerException e) {

                    e.printStackTrace();
                    // A null URL sends the dismiss listener down its failure branch.
                    mAuthUrl = null;
                    dialog.dismiss();
                }
                dialog.dismiss();
            }
        }).start();


    }

    /**
     * リソース無しに動的に画面を生成するダイアログです。
     *
     * @return Dialog
     */
    private Dialog createCustomProgressDialog() {
        // Builds the progress screen in code: an indeterminate spinner centered in a full-screen
        // layout on a translucent, untitled dialog.
        ProgressBar bar = new ProgressBar(mContext);
        bar.setIndeterminate(true);

        LinearLayout layout = new LinearLayout(mContext);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(0xAAAAAAAA);
        layout.addView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Dialog dialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        // Non-cancelable so the back key can't close it before the URL fetch ends, which would
        // fire the listener early.
        dialog.setCancelable(false);

        return dialog;
    }

    /**
     * 認証終了後のコールバックインターフェース
     *
     */
    public interface TwitterCallback {
        /**
         * isSuccess is true only when the post or the sign-in completed; on login it is delivered
         * on the UI thread.
         */
        void taskComplete(boolean isSuccess);
    }

}
