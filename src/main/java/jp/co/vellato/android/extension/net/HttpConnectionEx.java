package jp.co.vellato.android.extension.net;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Common API implemented by HttpApacheClientImpl and HttpUrlImpl; HttpDefaultConnection chooses
 * which one to create.
 */
public interface HttpConnectionEx {
	/**
	 * Interface fields are implicitly public static final, so every implementation shares this
	 * flag and log tag.
	 */
	static final boolean DEBUG = false;
	static final String TAG = "HttpExtension";

	/**
	 * A separate type from HttpDefaultConnection.HttpExVersion; the factory methods accept only
	 * that one, so this enum cannot be passed to them.
	 */
	public enum HttpExVersion {
		VER_2x,
		VER_4x,
	}

	/**
	 * クッキーを設定します。
	 * @param cookie クッキーの文字列
	 */
	public void setCookie(String cookie);

	/**
	 * クッキーを取得します。
	 * @return クッキーの文字列
	 */
	public String getCookie();

	/**
	 * クッキーを保存するかどうか
	 * @param enable trueで有効, falseで無効
	 */
	public void enableCookie(boolean enable);

	/**
	 * SSLの信頼性を設定します
	 * @param accept trueの場合、信頼を置かず、全て受け取ります, 
	 *               falseの場合, 信頼されているSSLのみを受け入れます
	 */
	public void setAcceptAllSSL(boolean accept);

	/**
	 * HttpApacheClientImpl's no-argument constructor passes the scheme "http".
	 */
	public int getHttpPort();
	public int getHttpsPort();
	public String getScheme();
	/**
	 * In HttpApacheClientImpl, getByteRequest and postMultiPart assign the received status to
	 * statusCode themselves.
	 */
	public int getLastStatusCode();


	/**
	 * HTTPのGETリクエストを使って WebAPIから文字列（JSONやXML)を取得します。
	 * @param url　取得先のURL
	 * @return サーバから取得した文字列を返します。
	 * @throws IOException
	 */
	public String getRequest(String url) throws IOException;
	
	/**
	 * HTTPのGETリクエストを使って WebAPIから文字列（JSONやXML)を取得します。
	 * @param url　取得先のURL
	 * @param param_map ヘッダーパラメーター
	 * @return サーバから取得した文字列を返します。
	 * @throws IOException
	 */
	public String getRequest(String url, Map<String, String> param_map) throws IOException;

	/**
	 * HTTPのGETリクエストを使って WebAPIから文字列（JSONやXML)を取得します。
	 * @param url　取得先のURL
	 * @param param_map ヘッダーパラメーター
	 * @param encode エンコードの指定
	 * @return サーバから取得した文字列を返します。
	 * @throws IOException
	 */
	public String getRequest(String url, Map<String, String> param_map,
			String encode) throws IOException;


	
	/**
	 * HTTPのGETリクエストを使って WebAPIからバイナリ形式でを取得します。
	 * @param url 取得先のURL
	 * @param param_map ヘッダーパラメーター
	 * @return サーバから取得したbyte[]を返します。
	 * @throws IOException
	 */
	public byte[] getByteRequest(String url, Map<String, String> param_map) throws IOException;

	/**
	 * HTTPのPOSTリクエストを使って WebAPIから文字列（JSONやXML)を取得します。
	 * @param url 取得先のURL
	 * @param param_map URLパラメータ
	 * @param header_map ヘッダーパラメーター
	 * @param encode　エンコードの指定
	 * @return サーバから取得した文字列を返します。
	 * @throws IOException
	 */
	public String postRequest(String url, Map<String, String> param_map,
			Map<String, String> header_map, String encode) throws IOException;

	/**
	 * HTTPのPOSTリクエストを使って WebAPIから文字列（JSONやXML)を取得します。
	 * @param url 取得先のURL
	 * @param param_map URLパラメータ
	 * @return サーバから取得した文字列を返します。
	 * @throws IOException
	 */
	public String postRequest(String url, Map<String, String> param_map)
			throws IOException;

	/**
	 * HTTPのPOSTリクエストを使って WebAPIから文字列（JSONやXML)を取得します。
	 * @param url 取得先のURL
	 * @param url_param URLパラメータ. MultiPartParamsクラスを参照して下さい。
	 * @param header_map ヘッダーパラメーター
	 * @param encode　エンコードの指定
	 * @return サーバから取得した文字列を返します。
	 * @throws IOException
	 */
	public String postMultiPart(String url, List<MultiPartParams> url_param,
			Map<String, String> header_map, String encode) throws IOException;

}
