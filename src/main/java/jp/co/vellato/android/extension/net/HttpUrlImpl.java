/*
 * Sends HTTP GET, form-encoded POST and multipart POST requests through HttpURLConnection, and
 * returns the response body as text or as raw bytes. The public request methods funnel into
 * requestBase for text or requestBase2 for bytes. Both run the same sequence: open the connection
 * (optionally replacing TLS trust), configure it, add headers and the stored cookie, connect,
 * write the form body for POST, record the status, read the body, capture Set-Cookie and
 * disconnect. postMultiPart builds its own connection and streams the parts through sendMessage
 * and getByteData. The cookie string, the last status code and the accept-all-SSL flag persist
 * across calls: each later request reads them, and responses update the first two.
 */
package jp.co.vellato.android.extension.net;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

class HttpUrlImpl implements HttpConnectionEx {

    /**
     * Size of the char buffer in convertToString and the cap on getByteData's read buffer; toBytes
     * doubles it to 2048 bytes.
     */
    private final int BYTE_BUFFER = 1024;
    /**
     * Delimiter written between multipart parts by sendMessage; it must match the boundary
     * declared in the Content-Type header set in postMultiPart.
     */
    private static final String BOUNDARY = "----------V2ymHFg03ehbqgZCaKO6jy";
    
    /**
     * requestBase and requestBase2 reset this to -1 at their start; postMultiPart only overwrites
     * it once a response code is read.
     */
    private int mLastStatusCode = -1;
    /**
     * mScheme and the ports are only stored for the getters; each request's URL alone decides
     * scheme and port. mCookie is sent as the Cookie header on every request while non-null.
     */
    private String mScheme, mCookie;
    private int mHttpsPort, mHttpPort;
    /**
     * Only postMultiPart reads this flag.
     */
    private boolean enableCookie;
    private boolean acceptAllSSL = false;

    HttpUrlImpl(String scheme, int httpPort, int httpsPort) {
        mScheme = scheme;
        mHttpPort = httpPort;
        mHttpsPort = httpsPort;
    }

    HttpUrlImpl() {
        this("http", 80, 443);
    }

    @Override
    public String getRequest(String url) throws IOException {
        return getRequest(url, null);
    }

    @Override
    public String getRequest(String url, Map<String, String> headers) throws IOException {
        return getRequest(url, headers, null);
    }

    @Override
    public String getRequest(String url, Map<String, String> headers, String charset) throws IOException {
        return requestBase(url, "GET", null, headers, charset);
    }

    /**
     * Performs one request and decodes the whole body as text; requestBase2 repeats the same steps
     * but returns raw bytes.
     */
    private String requestBase(String requestUrl, String method, Map<String, String> params,
            Map<String, String> headers, String charset) throws IOException {
        URL url = new URL(requestUrl);
        HttpURLConnection con = null;
        // Reset first so that a failure before any response leaves -1 rather than the previous
        // request's code.
        mLastStatusCode = -1;
        String ret;
        try {
            con = openConnection(url);
            con.setAllowUserInteraction(false); // ユーザインタラクションオプション
            // Redirects are not followed, so a 3xx response's own status and body are returned to
            // the caller.
            con.setInstanceFollowRedirects(false);
            con.setRequestMethod(method);
            con.setUseCaches(false); // キャッシュを使うかどうか
            con.setReadTimeout(15000); // データ受信時のタイムアウト時間[MilliSec]
            con.setConnectTimeout(15000); // 接続時の頭タイムアウト時間[MilliSec]
            // This sets a JVM-wide system property, so it affects every later HttpURLConnection in
            // the process; requestBase2 does not set it.
            System.setProperty("http.keepAlive", "false");

            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    con.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            // Applied after the caller's headers, so the stored cookie replaces any Cookie entry
            // in headers.
            if (mCookie != null) {
                con.setRequestProperty("Cookie", mCookie);
            }

            if (method.equals("POST")) {
                con.setDoInput(true); // URL接続からの入力を可能にする
                con.setDoOutput(true); // URL接続へ出力を可能にする
            }

            con.connect();

            // doInput defaults to true and doOutput to false, so this holds only when the POST
            // branch enabled output; params must then be non-null, since createPostData iterates
            // it.
            if (con.getDoOutput() && con.getDoInput()) {
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                // writeBytes keeps only the low byte of each char, which loses nothing here
                // because URLEncoder output is all ASCII.
                wr.writeBytes(createPostData(params, charset));
                wr.flush();
                wr.close();
            }

            // The status is recorded before the body is read, so it is kept even when
            // getInputStream throws, as HttpURLConnection does for 4xx and 5xx responses.
            mLastStatusCode = con.getResponseCode();
            ret = convertToString(con.getInputStream(), charset);
            // This single header value replaces the previous cookie as a whole; a response without
            // Set-Cookie leaves the stored cookie unchanged.
            String cookie = con.getHeaderField("Set-Cookie");
            if (cookie != null) mCookie = cookie;

        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return ret;
    }

    /**
     * Same steps as requestBase, but the body is returned undecoded and charset is used only to
     * encode a POST form body.
     */
    private byte[] requestBase2(String requestUrl, String method, Map<String, String> params,
            Map<String, String> headers, String charset) throws IOException {
        URL url = new URL(requestUrl);
        HttpURLConnection con = null;
        mLastStatusCode = -1;
        byte[] ret;
        try {
            con = openConnection(url);
            con.setAllowUserInteraction(false); // ユーザインタラクションオプション
            con.setInstanceFollowRedirects(false);
            con.setRequestMethod(method);
            con.setUseCaches(false); // キャッシュを使うかどうか
            con.setReadTimeout(15000); // データ受信時のタイムアウト時間[MilliSec]
            con.setConnectTimeout(15000); // 接続時の頭タイムアウト時間[MilliSec]

            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    con.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            if (mCookie != null) {
                con.setRequestProperty("Cookie", mCookie);
            }

            if (method.equals("POST")) {
                con.setDoInput(true); // URL接続からの入力を可能にする
                con.setDoOutput(true); // URL接続へ出力を可能にする
            }

            con.connect();

            if (con.getDoOutput() && con.getDoInput()) {
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.writeBytes(createPostData(params, charset));
                wr.flush();
                wr.close();
            }

            mLastStatusCode = con.getResponseCode();
            ret = toBytes(con.getInputStream());
            String cookie = con.getHeaderField("Set-Cookie");
            if (cookie != null) mCookie = cookie;

        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return ret;
    }

    /**
     * Copies the stream into memory in chunks of up to 2048 bytes until read returns -1.
     */
    private byte[] toBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            byte[] buf = new byte[BYTE_BUFFER * 2];
            int len = in.read(buf);
            while (len != -1) {
                out.write(buf, 0, len);
                len = in.read(buf);
            }
            return out.toByteArray();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    private String convertToString(InputStream is, String charset) throws IOException {
        // A null or empty charset falls back to UTF-8; for example, getRequest(url) decodes as
        // UTF-8.
        if (charset == null || charset.length() == 0) charset = "UTF-8";
        BufferedReader rd = new BufferedReader(new InputStreamReader(is, charset));
        StringBuffer response = new StringBuffer();
        try {
            char[] buf = new char[BYTE_BUFFER];
            int len;
            while ((len = rd.read(buf)) != -1) {
                response.append(buf, 0, len);
            }
        } finally {
            if (rd != null) {
                // Closing the reader also closes the wrapped response stream.
                rd.close();
            }
        }
        return response.toString();
    }

    /**
     * setAcceptAllSSLがtrueのとき、httpsの接続は全ての証明書とホスト名を信頼する
     */
    private HttpURLConnection openConnection(URL url) throws IOException {
        // The flag is read each time a connection opens, so setAcceptAllSSL affects only later
        // requests; plain http connections are returned unchanged.
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        if (acceptAllSSL && con instanceof HttpsURLConnection) {
            try {
                ((HttpsURLConnection) con).setSSLSocketFactory(SSLTrustManager.acceptAllContext().getSocketFactory());
            } catch (GeneralSecurityException e) {
                // Checked security errors are rethrown as IOException carrying only the original's
                // text, not the exception as its cause.
                throw new IOException(e.toString());
            }
            ((HttpsURLConnection) con).setHostnameVerifier(SSLTrustManager.ALLOW_ALL_HOSTNAME_VERIFIER);
        }
        return con;
    }

    /**
     * Encodes each pair as key=value with URLEncoder and appends '&' after every pair. For
     * example, {a=1, b=x y} yields "a=1&b=x+y&", and an empty map yields "". Pair order follows
     * the map's iteration order.
     */
    private String createPostData(Map<String, String> params, String charset) throws IOException {
        StringBuffer postData = new StringBuffer();
        if (charset == null || charset.length() == 0) charset = "UTF-8";

        for (Map.Entry<String, String> param : params.entrySet()) {
            postData.append(URLEncoder.encode(param.getKey(), charset)).append("=")
                    .append(URLEncoder.encode(param.getValue(), charset));
            postData.append("&");
        }

        return postData.toString();
    }

    @Override
    public byte[] getByteRequest(String url, Map<String, String> headers) throws IOException {
        // With a null charset nothing is decoded; the bytes are returned as received.
        return requestBase2(url, "GET", null, headers, null);
    }

    @Override
    public int getLastStatusCode() {
        // Either -1, or the code from the most recent request that read a response code.
        return mLastStatusCode;
    }

    @Override
    public String postRequest(String url, Map<String, String> params, Map<String, String> headers,
            String charset) throws IOException {
        return requestBase(url, "POST", params, headers, charset);
    }

    @Override
    public String postRequest(String url, Map<String, String> params) throws IOException {
        // Null charset means UTF-8 is used for both the form body and the response, through the
        // fallbacks in createPostData and convertToString.
        return postRequest(url, params, null, null);
    }

    /**
     * Unlike requestBase, this sets no timeouts, leaves the redirect setting at its default and
     * does not reset the status to -1 first.
     */
    @Override
    public String postMultiPart(String requestUrl, List<MultiPartParams> params,
            Map<String, String> headers, String charset) throws IOException {
        URL url = new URL(requestUrl);
        HttpURLConnection conn = openConnection(url);
        // Content-Type and Cookie are set before the caller's headers, so entries of the same name
        // in headers replace them.
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

        if (mCookie != null) {
            conn.setRequestProperty("Cookie", mCookie);
        }

        conn.setRequestMethod("POST");
        // doInput keeps its default of true, so the response can still be read after the body is
        // sent.
        conn.setDoOutput(true);

        if (enableCookie) {
            CookieHandler.setDefault(CookieHandler.getDefault());
        }

        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }

        conn.connect();
        OutputStream os = conn.getOutputStream();
        sendMessage(os, params);
        // Closing the output stream ends the request body before the response code is requested.
        os.close();
        mLastStatusCode = conn.getResponseCode();
        InputStream is = conn.getInputStream();
        // The response is decoded with charset, falling back to UTF-8; the parts themselves are
        // encoded separately in sendMessage.
        String res = convertToString(is, charset);
        String cookie = conn.getHeaderField("Set-Cookie");
        if (cookie != null) mCookie = cookie;
        conn.disconnect();

        return res;
    }

    /**
     * Writes the multipart body: one opening delimiter, then for each part its headers, a blank
     * line and its content, followed by a delimiter. The delimiter after the last part gets a
     * trailing "--", so two parts give --B, part1, --B, part2, --B--. An empty list sends only the
     * opening delimiter.
     */
    private void sendMessage(OutputStream out, List<MultiPartParams> params) throws IOException {
        StringBuffer header = new StringBuffer();
        header.append("--").append(BOUNDARY).append("\r\n");
        out.write(header.toString().getBytes());

        for (MultiPartParams param : params) {
            String contentType = null;
            if (param.getType() == ParamType.string) {
                StringBuffer formContent = new StringBuffer();
                formContent.append("Content-Disposition: form-data; name=\"").append(param.getKey())
                        .append("\"\r\n");
                formContent.append("\r\n").append(param.getValue());
                // String.getBytes() uses the platform default charset, so non-ASCII text depends
                // on that default.
                out.write(formContent.toString().getBytes());
            }
            else {
                // For file parameters the value is the path of the file to upload
                File file = new File(param.getValue());

                // The MIME type comes from the parameter type alone, not from the file's name or
                // contents; for example, any image part is declared image/jpeg.
                switch (param.getType()) {
                case image:
                    contentType = "image/jpeg";
                    break;
                case video:
                    contentType = "video/mpeg";
                    break;
                case audio:
                    contentType = "audio/pcm";
                    break;
                default:
                    assert (false);
                }

                StringBuffer fileContent = new StringBuffer();
                fileContent.append("Content-Disposition: form-data; name=\"").append(param.getKey())
                        .append("\"; filename=\"").append(file.getName()).append("\"")
                        .append("\r\n");
                out.write(fileContent.toString().getBytes());
                StringBuffer fileType = new StringBuffer();
                fileType.append("Content-Type: ").append(contentType).append("\r\n\r\n");
                out.write(fileType.toString().getBytes());
                // The whole file is read into memory before it is written.
                out.write(getByteData(file));
            }
            // The last part is recognized by identity with the list's final element, and only then
            // is the closing "--" added.
            String endBoundary = "\r\n--" + BOUNDARY + (param == params.get(params.size() - 1) ? "--" : "") + "\r\n";
            out.write(endBoundary.getBytes());
        }
    }

    /**
     * Reads with a buffer sized to the file, capped at 1024 bytes: a 300-byte file gets 300 bytes,
     * a 5000-byte file gets 1024. An empty file gets a zero-length buffer, read returns 0, the
     * loop ends at once and an empty array is returned.
     */
    private byte[] getByteData(File file) throws IOException {
        byte[] buffer;

        if (file.length() > BYTE_BUFFER) {
            buffer = new byte[BYTE_BUFFER];
        }
        else {
            // The cast cannot overflow, because this branch runs only for lengths of at most 1024.
            buffer = new byte[(int) file.length()];
        }

        FileInputStream input = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            input = new FileInputStream(file);
            int len;
            while ((len = input.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } finally {
            if (out != null) {
                out.close();
            }
            if (input != null) {
                input.close();
            }
        }
        return out.toByteArray();
    }

    /*
     * (非 Javadoc)
     * @see jp.co.vellato.android.extension.net.HttpConnectionEx#setAcceptAllSSL(boolean)
     */
    @Override
    public void setAcceptAllSSL(boolean acceptAll) {
        acceptAllSSL = acceptAll;
    }

    /*
     * (非 Javadoc)
     * @see jp.co.vellato.android.extension.net.HttpConnectionEx#getScheme()
     */
    @Override
    public String getScheme() {
        return mScheme;
    }

    /*
     * (非 Javadoc)
     * @see jp.co.vellato.android.extension.net.HttpConnectionEx#getHttpPort()
     */
    @Override
    public int getHttpPort() {
        return mHttpPort;
    }

    /*
     * (非 Javadoc)
     * @see jp.co.vellato.android.extension.net.HttpConnectionEx#getHttpsPort()
     */
    @Override
    public int getHttpsPort() {
        return mHttpsPort;
    }

    /*
     * (非 Javadoc)
     * @see jp.co.vellato.android.extension.net.HttpConnectionEx#enableCookie(boolean)
     */
    @Override
    public void enableCookie(boolean enable) {
        enableCookie = enable;
    }

    /*
     * (非 Javadoc)
     * @see jp.co.vellato.android.extension.net.HttpConnectionEx#setCookie(java.lang.String)
     */
    @Override
    public void setCookie(String cookie) {
        // Replaces the cookie sent with every later request; null stops sending it.
        mCookie = cookie;
    }

    /*
     * (非 Javadoc)
     * @see jp.co.vellato.android.extension.net.HttpConnectionEx#getCookie()
     */
    @Override
    public String getCookie() {
        return mCookie;
    }

}
