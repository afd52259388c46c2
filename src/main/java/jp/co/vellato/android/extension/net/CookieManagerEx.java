package jp.co.vellato.android.extension.net;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

/**
 * Singleton that copies cookies into the shared WebView CookieManager.
 */
public class CookieManagerEx {
	static private CookieManagerEx manager;
	private Context mContext;

	/**
	 * CookieMangagerのインスタンスを取得します。
	 * @param context Context クラス
	 * @return CookieManagerEx クラス
	 */
	static public CookieManagerEx getInstance(final Context context) {
		// The first caller's context wins; later calls return the same instance and ignore their
		// context.
		if (manager == null) {
			manager = new CookieManagerEx(context);
		}
		return manager;
	}

	/**
	 * CookieMangagerのインスタンスを生成します。
	 * @param context Context クラス
	 */
	private CookieManagerEx(final Context context) {
		// Only the application context is kept, so the singleton never holds on to an Activity.
		mContext = context.getApplicationContext();
	}

	/**
	 * CookieStore からcookieの文字列に変換して、 WebViewに保存します。
	 * @param store CookieStore クラス
	 * @param url Cookie の URL地址
	 */
	public void saveCookies(final CookieStore store, final String url) {
		List<Cookie> cookies = store.getCookies();
		// An empty store is a no-op: nothing is created or synced.
		if (!cookies.isEmpty()) {
			// CookieSyncManager.getInstance() throws unless createInstance() ran first, so each
			// method calls it before syncing.
			CookieSyncManager.createInstance(mContext);
			CookieManager cookie_manager = CookieManager.getInstance();
			for (Cookie cookie : cookies) {
				// Only name, value and domain are carried over; path, expiry and secure flag are
				// not.
				String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain="
						+ cookie.getDomain();
				cookie_manager.setCookie(url, cookieString);
				CookieSyncManager.getInstance().sync();
			}
		}
	}

	/**
	 * cookieを保存します。
	 * @param cookies cookie文字列
	 * @param url domain文字列
	 */
	public void saveCookie2(final String cookies, final String url) {
		CookieSyncManager.createInstance(mContext);
		CookieManager cookie_manager = CookieManager.getInstance();
		cookie_manager.setCookie(url, cookies);
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * 保持したcookieを取得します.
	 * @param url domain文字列
	 * @return cookie文字列
	 */
	public String getCookie(final String url) {
		CookieSyncManager.createInstance(mContext);
		CookieManager cookie_manager = CookieManager.getInstance();
		return cookie_manager.getCookie(url);
	}

}
