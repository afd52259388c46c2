package jp.co.vellato.android.extension.http;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Http関連のクラス
 * 
 */
public class HttpUtil {
    private int mLastStatusCode;

    /**
     * 直前の接続でのステータスコードを取得する。 ※ステータスコード取得前に例外が発生すると-1のままになる。<br />
     * 　 なので、リクエストの成否はこれだけで判断しないこと。
     * 
     * @return ステータスコード
     */
    public int getLastHttpStatusCode() {
        return mLastStatusCode;
    }

    /**
     * 指定したURLに、POSTメソッドでリクエストを投げる。
     * 
     * @param url
     *            URL
     * @param params
     *            リクエストパラメータ
     * @param headers
     *            リクエストヘッダー
     * @param charset
     *            文字コード
     * @return サーバーのレスポンス
     */
    public String postRequest(String url, Map<String, String> params, Map<String, String> headers, String charset) throws IOException {
        return requestBase(url, "POST", params, headers, charset);
    }

    /**
     * 指定したURLに、POSTメソッドでリクエストを投げる。
     * 
     * @param url
     *            URL
     * @param params
     *            リクエストパラメータ
     * @return サーバーのレスポンス
     */
    public String postRequest(String url, Map<String, String> params) throws IOException {
        return postRequest(url, params, null, null);
    }

    /**
     * 指定したメソッドでリクエストを投げる。
     * 
     * @param requestUrl
     *            URL
     * @param method
     *            リクエストメソッド
     * @param params
     *            リクエストパラメータ
     * @param headers
     *            リクエストヘッダー
     * @param charset
     *            文字コード
     * @return サーバーのレスポンス
     */
    private String requestBase(String requestUrl, String method, Map<String, String> params, Map<String, String> headers, String charset) throws IOException {
        URL url = new URL(requestUrl);
        HttpURLConnection con = null;

        // Reset before each request so a failure before a response leaves -1, not the previous
        // request's code.
        mLastStatusCode = -1;
        try {
            if (url.getProtocol().equals("https")) {
                con = (HttpsURLConnection) url.openConnection();
            } else {
                con = (HttpURLConnection) url.openConnection();
            }

            con.setAllowUserInteraction(false);
            // Redirects are not followed, so a 3xx response is returned as is instead of the
            // target page.
            con.setInstanceFollowRedirects(false);
            con.setRequestMethod(method);
            con.setUseCaches(false);

            // デフォルトの文字コードを指定する
            if (charset == null) {
                charset = "UTF-8";
            }

            // Keep-Aliveを明示的に無効にする。
            System.setProperty("http.keepAlive", "false");

            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    con.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            // POSTメソッドなら入出力設定をする
            if (method.equals("POST")) {
                con.setDoInput(true);
                con.setDoOutput(true);
            }

            con.connect();

            // パラメータを書きこむ
            if (con.getDoOutput() && con.getDoInput()) {
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                // The form is URL-encoded in the charset, so writeBytes sends it unchanged.
                wr.writeBytes(createPostData(params, charset));
                wr.flush();
                wr.close();
            }

            // getInputStream below throws IOException for error status codes, so callers see an
            // exception with this code already stored.
            mLastStatusCode = con.getResponseCode();

            // Lines are re-joined with "\n" for UTF-8 and "\r\n" for any other charset, and a
            // trailing newline is always appended.
            String newLine = charset.equals("UTF-8") ? "\n" : "\r\n"; // 文字コードによる改行コードの変更
            return convertToString(new InputStreamReader(con.getInputStream(), charset), newLine);

        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * InputStreamにある文字列を文字列に変換する。
     * 
     * @param is
     *            InputStream
     * @param newLine
     *            改行コード
     * @return 変換した文字列
     */
    private String convertToString(InputStreamReader is, String newLine) throws IOException {
        BufferedReader rd = new BufferedReader(is);
        StringBuffer response = new StringBuffer();
        String line;

        try {
            while ((line = rd.readLine()) != null) {
                response.append(line).append(newLine);
            }
        } finally {
            if (rd != null) {
                rd.close();
            }
        }

        return response.toString();

    }

    /**
     * POSTデータを生成する。
     * 
     * @param params
     *            POSTデータの作成元になるパラメータ
     * @param charset
     *            文字コード
     * @return POstデータ
     */
    private String createPostData(Map<String, String> params, String charset) throws IOException {
        StringBuffer bf = new StringBuffer();

        // Keys and values are URL-encoded in the charset, and a trailing "&" is always left;
        // {a=1,b=2} gives "a=1&b=2&" in map iteration order.
        for (Map.Entry<String, String> param : params.entrySet()) {
            bf.append(URLEncoder.encode(param.getKey(), charset)).append("=")
                    .append(URLEncoder.encode(param.getValue(), charset));
            bf.append("&");
        }

        return bf.toString();

    }
}
