package jp.co.vellato.android.extension.net;

import android.os.Build;

public class HttpDefaultConnection {
	static public enum HttpExVersion {
		VER_2x,
		VER_4x,
	}

	/**
	 * プラットフォームの種類に応じたインスタンスを生成します。
	 * @return HttpConnectionEx クラスのインスタンス
	 */
	static public HttpConnectionEx createHttpConnection() {
		// バージョンに依存
		float version = 0.0f;
		try {
			// Only the first two characters are parsed: "4.4" gives "4.", 4.0 times 10 is 40;
			// "2.3" gives 20; "10" gives 100.
			version = Float.parseFloat(Build.VERSION.RELEASE.substring(0, Math.min(2, Build.VERSION.RELEASE.length())));
			version *= 10;
		} catch (NumberFormatException e) {
			// On a parse failure the version stays 0, which selects the Apache client.
			System.err.print(e.getStackTrace());
		}
		// So 1.x and 2.x releases (10, 20) get HttpApacheClientImpl; 3.x and later get
		// HttpUrlImpl.
		if (version <= 22) {
			return new HttpApacheClientImpl();
		} else {
			return new HttpUrlImpl();
		}
	}

	/**
	 * プラットフォームの種類に応じたインスタンスを生成します。
	 * @param version バージョンに合わせて、インスタンスを生成します。HttpExVersion(enum型)を参照して下さい。
	 * @return HttpConnectionEx クラスのインスタンス
	 */
	static public HttpConnectionEx createHttpConnection(HttpExVersion version) {
		// Any value other than VER_2x, including null, yields HttpUrlImpl.
		if (version == HttpExVersion.VER_2x) {
			return new HttpApacheClientImpl();
		} else {
			return new HttpUrlImpl();
		}
	}

	/**
	 * プラットフォームの種類に応じたインスタンスを生成します。
	 * @param version バージョンに合わせて、インスタンスを生成します。HttpExVersion(enum型)を参照して下さい。
	 * @param scheme http もしくは https
	 * @param http_port HTTPのポート
	 * @param https_port HTTPSのポート
	 * @return HttpConnectionEx クラスのインスタンス
	 */
	static public HttpConnectionEx createHttpConnection(HttpExVersion version,
			String scheme, int http_port, int https_port) {
		if (version == HttpExVersion.VER_2x) {
			return new HttpApacheClientImpl(scheme, http_port, https_port);
		} else {
			return new HttpUrlImpl(scheme, http_port, https_port);
		}
	}
}
