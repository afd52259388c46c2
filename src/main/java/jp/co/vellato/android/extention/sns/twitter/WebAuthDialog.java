/*
 * Shows the authorization URL in a full-screen WebView and watches navigation for the callback
 * URL. When a URL starting with the callback prefix appears, the view is hidden and its
 * oauth_verifier is exchanged for an access token on a background thread through
 * TwitterManager.getAccessToken, using the request token stored in AccountManager. The token is
 * saved and the dialog is then dismissed on the UI thread. isAuthSuccess and getErrorObject expose
 * the outcome to the dismiss listener TwitterManager installs.
 */
package jp.co.vellato.android.extention.sns.twitter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * WebViewをくっつけたダイアログ
 *
 */
public class WebAuthDialog extends Dialog{

    private WebView mWebView;
    private final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

    /**
     * Holds the last exchange failure from saveToken; reset in onCreate.
     */
    private TwitterManagerException exception = null;
    private String mAuthUrl;
    private String mCallbackUrl;
    private TwitterManager mTwitterManager;
    /**
     * Stays false until a verifier exchange succeeds; TwitterManager's dismiss listener reads it
     * after the dialog closes.
     */
    private boolean isAuthSuccess;

    private WebViewClient webViewClient = new WebViewClient(){
        @Override
        public void onPageFinished(WebView view, String url) {
            if(TwitterManagerConfig.DEBUG){
                Log.d(TwitterManagerConfig.TAG,"onPageFinish:"+url);
            }
            super.onPageFinished(view, url);
        }

        // The callback is detected here as well as in shouldOverrideUrlLoading, so the redirect is
        // caught whichever hook it passes through.
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if(mCallbackUrl != null && url != null && url.startsWith(mCallbackUrl)){
                if(TwitterManagerConfig.DEBUG){
                    Log.d(TwitterManagerConfig.TAG,"request:"+url);
                }
                // Hidden so the callback page itself is never shown while the exchange runs.
                mWebView.setVisibility(View.INVISIBLE);
                Uri uri = Uri.parse(url);
                String oauthToken = uri.getQueryParameter("oauth_token");
                String oauthVerifier = uri.getQueryParameter("oauth_verifier");
                // Without oauth_verifier, as when the user denies access, nothing is saved and the
                // dialog is closed.
                if(oauthVerifier!=null){

                    // Dismissal waits for the runnable posted after the exchange, so isAuthSuccess
                    // is already set when the dismiss listener reads it.
                    saveToken(oauthVerifier, oauthToken,new Runnable() {
                        @Override
                        public void run() {
                            WebAuthDialog.this.dismiss();
                            mWebView.stopLoading();
                        }
                    });
                }else{
                    WebAuthDialog.this.dismiss();
                    mWebView.stopLoading();
                }
            }else{
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean ret = false;
            // Returning true keeps the WebView from loading the callback URL; every other URL
            // returns false and loads normally.
            if(mCallbackUrl != null && url != null && url.startsWith(mCallbackUrl)){
                if(TwitterManagerConfig.DEBUG){
                    Log.d(TwitterManagerConfig.TAG,"url:"+url);
                }
                mWebView.setVisibility(View.INVISIBLE);
                Uri uri = Uri.parse(url);
                String oauthToken = uri.getQueryParameter("oauth_token");
                String oauthVerifier = uri.getQueryParameter("oauth_verifier");
                if(oauthVerifier!=null){

                    saveToken(oauthVerifier, oauthToken,new Runnable() {
                        @Override
                        public void run() {
                            WebAuthDialog.this.dismiss();
                            mWebView.stopLoading();
                        }
                    });
                }else{
                    WebAuthDialog.this.dismiss();
                }
                ret = true;
            }
            return ret;
        }

    };

    @Deprecated
    public WebAuthDialog(Context context, String url) {
        // With a null callback URL and manager, no navigation is ever intercepted, and the dialog
        // only shows the page.
        this(context, url,null,null);
    }

    protected WebAuthDialog(Context context,String authUrl, String callbackUrl
            ,TwitterManager twitterManager) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mAuthUrl = authUrl;
        mCallbackUrl = callbackUrl;
        mTwitterManager = twitterManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //タイトルバーを隠す
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout webViewContainer = new LinearLayout(getContext());

        mWebView = createWebView();
        webViewContainer.addView(mWebView,FILL);
        this.addContentView(webViewContainer,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        // Loaded only after the WebViewClient is attached, so the first redirect already passes
        // through the callback checks.
        mWebView.loadUrl(mAuthUrl);
        exception = null;
    }

    private WebView createWebView() {
        WebView webView = new WebView(getContext());
        // JavaScript is enabled so the provider's sign-in page can run its scripts.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setLayoutParams(FILL);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(webViewClient);
        return webView;
    }

    /**
     * 処理に失敗した場合のエラーオブジェクトを返します。
     * @return エラーオブジェクト
     */
    protected TwitterManagerException getErrorObject(){
        return exception;
    }

    protected boolean isAuthSuccess(){
        return isAuthSuccess;
    }


    /**
     * Tokenを保存します。
     * @param verifier OauthVerifierCode
     * @param token OauthToken
     * @param runnable 終了後に行う処理を書いたRunnableオジェクト
     */
    private synchronized void saveToken(final String verifier, final String token
            ,final Runnable runnable){
        final AccountManager manager = AccountManager.getAccountManager(getContext());
        // The request token comes from preferences, where TwitterManager.getAuthUrl stored it; the
        // oauth_token from the URL is not used for the exchange.
        final RequestToken requestToken = manager.getRequestToken();
        // Created on the calling UI thread, so the runnable posted from the worker runs back there
        // and can dismiss the dialog.
        final Handler handler = new Handler();
        Thread thread = new Thread (new Runnable() {
            @Override
            public void run() {
                try {
                    AccessToken accessToken = mTwitterManager.getAccessToken(requestToken, verifier);
                    manager.setAccessToken(accessToken);
                    isAuthSuccess = true;
                } catch (TwitterManagerException e) {
                    isAuthSuccess = false;
                    exception = e;
                    e.printStackTrace();
                }
                // Posted on both success and failure, so the dialog is dismissed either way.
                handler.post(runnable);
            }
        });
        thread.start();
    }
}
