/*
 * Keeps Twitter sign-in state in a private SharedPreferences file named "twitter", shared through
 * one lazily created instance. setAccessToken writes a "status" flag with the token, secret and
 * screen name; isValid reads that flag, and restoreSession rebuilds an AccessToken from the stored
 * pair. The OAuth request token pair is kept under its own keys between fetching the authorization
 * URL and exchanging the verifier, and clearSession removes every key at once.
 */
package jp.co.vellato.android.extention.sns.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * アカウント情報管理クラス
 *
 */
class AccountManager {
    private SharedPreferences mPref;

    private static AccountManager sAccountManager;

    /**
     * Builds the instance from the application context, so the long-lived singleton keeps no
     * reference to the caller's Activity.
     */
    protected static AccountManager getAccountManager(Context context) {
        if (sAccountManager == null) {
            sAccountManager = new AccountManager(context.getApplicationContext());
        }
        return sAccountManager;
    }

    private AccountManager(Context context) {
        mPref = context.getSharedPreferences("twitter", Context.MODE_PRIVATE);
    }

    protected boolean isValid() {
        return mPref.getBoolean("status", false);
    }

    protected void clearSession() {
        mPref.edit().clear().commit();
    }

    protected void setAccessToken(AccessToken token) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean("status", true);
        editor.putString("auth_token", token.getToken());
        editor.putString("auth_secret", token.getTokenSecret());
        editor.putString("screen_name", token.getScreenName());
        editor.commit();
    }

    protected AccessToken restoreSession() {
        return new AccessToken(
                mPref.getString("auth_token", ""),
                mPref.getString("auth_secret", ""));
    }

    protected void setRequestToken(String request, String secret) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString("request", request);
        editor.putString("secret", secret);
        editor.commit();
    }

    protected RequestToken getRequestToken() {
        String request = mPref.getString("request", null);
        String secret = mPref.getString("secret", null);

        // Yields null unless both halves were stored, which makes TwitterManager.getRequestToken
        // fetch and store a new pair.
        return (request != null && secret != null) ? new RequestToken(request, secret) : null;
    }

    protected String getScreenName() {
        return mPref.getString("screen_name", "");
    }
}
