/*
 * Base for HTTP helpers built on Apache HttpClient. request maps a method name to a request
 * object, adds the caller's headers and the stored cookie, and runs it through requestBase. It
 * then records the status code and decodes the body with responseToString. requestBase builds a
 * new client on every call: for https it uses createSSLConnection with the configured ports and an
 * optional trust-all socket factory, and for http a default client. The cookie changes only
 * through setCookie; responses do not update it.
 */
package jp.co.vellato.android.extension.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Simple sending http message facade class
 */
public abstract class HttpUtilAbstract {

    /**
     * Consulted only when an https client is built, so it has no effect under the http scheme.
     */
    private boolean isAcceptAllSSL = false;
    /**
     * requestBase sets this to -1, and request sets it to the response code after requestBase
     * returns.
     */
    protected int statusCode;
    /**
     * Used only for the https scheme, where both ports are registered in the client's scheme
     * registry.
     */
    private int httpsPort, httpPort;
    private String scheme, mCookie;

    protected HttpUtilAbstract() {
        this("http");
    }

    protected HttpUtilAbstract(String scheme) {
        this(scheme, 80, 443);
    }

    protected HttpUtilAbstract(String scheme, int httpPort, int httpsPort) {
        this.httpsPort = httpsPort;
        this.httpPort = httpPort;
        this.scheme = scheme;
    }

    /**
     * <h3>Trust all certificates and host names on https connections</h3> default is untrust
     * @param acceptAll true to accept any certificate
     */
    public void setSSLUnTrustManager(boolean acceptAll) {
        isAcceptAllSSL = acceptAll;
    }

    /**
     * <h3>Get Current using http port</h3>
     */
    public final int getHttpPort() {
        return httpPort;
    }

    public final void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public final int getHttpsPort() {
        return this.httpsPort;
    }

    public final void setHttpsPort(int httpsPort) {
        this.httpsPort = httpsPort;
    }

    public synchronized int getLastStatusCode() {
        return statusCode;
    }

    /**
     * <h4>Executes the request with a client for the current scheme</h4>
     */
    protected HttpResponse requestBase(HttpUriRequest request, String charset) throws IOException {

        // A negative port is rejected before any client is built; zero passes this check.
        if (httpPort < 0 || httpsPort < 0) {
            throw new IllegalArgumentException("Port number must be mor than 0");
        }

        DefaultHttpClient httpClient;
        // The scheme match is exact and case-sensitive, so "HTTPS" or "ftp" raises a
        // RuntimeException.
        if (scheme.equals("https")) {
            httpClient = createSSLConnection(charset, httpsPort, httpPort);
        } else if (scheme.equals("http")) {
            // This client is built without the configured ports or charset.
            httpClient = new DefaultHttpClient();
        } else {
            throw new RuntimeException("Illegal Scheme throwed by HttpUtilAbstract class");
        }
        statusCode = -1;
        // Disables Expect: 100-continue, so a request body is sent without waiting for an interim
        // reply.
        HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), false);

        try {
            HttpResponse res = httpClient.execute(request);
            httpClient.getCookieStore();
            return res;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Method names match only in all-lower or all-upper case; "Post", for example, raises
     * IllegalArgumentException. POST and PUT need non-null requestParams, which are form-encoded
     * with charset.
     */
    protected String request(String method, String url, Map<String, String> requestParams,
            Map<String, String> httpHeader, String charset) throws IOException {

        HttpRequestBase req;

        if (method.equals("post") || method.equals("POST")) {
            HttpPost post = new HttpPost(url);
            post.setEntity(new UrlEncodedFormEntity(createPostBody(requestParams), charset));
            req = post;
        } else if (method.equals("get") || method.equals("GET")) {
            req = new HttpGet(url);
        } else if (method.equals("delete") || method.equals("DELETE")) {
            req = new HttpDelete(url);
        } else if (method.equals("put") || method.equals("PUT")) {
            HttpPut put = new HttpPut(url);
            put.setEntity(new UrlEncodedFormEntity(createPostBody(requestParams), charset));
            req = put;
        } else {
            throw new IllegalArgumentException("Unknown http method, at HttpUtilAbstract#requestBase");
        }

        if (httpHeader != null) {
            for (Map.Entry<String, String> header : httpHeader.entrySet()) {
                // setHeader replaces any earlier header of the same name.
                req.setHeader(header.getKey(), header.getValue());
            }
        }

        if (mCookie != null) {
            // addHeader adds rather than replaces, so a Cookie entry in httpHeader and the stored
            // cookie are both sent.
            req.addHeader("Cookie", mCookie);
        }

        HttpResponse res = requestBase(req, charset);
        // The status is stored before the body is read, so it is kept if decoding fails.
        statusCode = res.getStatusLine().getStatusCode();
        return responseToString(res, charset);
    }

    /**
     * <h3>Convert HttpResponse to String</h3>
     *
     * @param res {@link HttpResponse}
     * @param charset used when the response names no charset
     * @throws IOException
     */
    protected String responseToString(HttpResponse res, String charset) throws IOException {
        StringBuilder ret = new StringBuilder();
        char[] buf = new char[1024];
        int len;
        InputStream in = null;
        in = res.getEntity().getContent();

        InputStreamReader reader = null;
        // A charset declared in the response wins. The argument is used only when none is
        // declared, and it must then be non-null because InputStreamReader rejects a null charset
        // name.
        String resCharset = EntityUtils.getContentCharSet(res.getEntity());
        reader = new InputStreamReader(in, resCharset != null ? resCharset : charset);

        BufferedReader bufferedReader = null;
        bufferedReader = new BufferedReader(reader);

        while ((len = bufferedReader.read(buf)) != -1) {
            ret.append(buf, 0, len);
        }

        bufferedReader.close();
        in.close();

        return ret.toString();
    }

    /**
     * <h3>Change format HashMap#NameValuePairs</h3>
     *
     * @param requestParams parameters to use make POST message body
     * @return NamevaluePair each by key-value
     */
    private List<NameValuePair> createPostBody(Map<String, String> requestParams) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Pairs follow the map's iteration order; a null map throws NullPointerException.
        for (Map.Entry<String, String> entry : requestParams.entrySet()) {
            params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }

        return params;
    }

    public String getScheme() {
        return scheme;
    }

    /**
     * Takes effect on the next requestBase call, which accepts only "http" or "https".
     */
    protected void setScheme(String scheme) {
        this.scheme = scheme;
    }

    /**
     * <h3>Generate Secured connection</h3>
     * <p/>
     * uses the TrustAll manager when enabled, so that self-signed certificates are accepted
     */
    private DefaultHttpClient createSSLConnection(String charset, int httpsPort, int httpPort) {
        // A new registry and connection manager are built per call: plain http is registered on
        // httpPort, https on httpsPort.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), httpPort));

        SSLSocketFactory sslSocketFactory = null;
        if (isAcceptAllSSL) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null arguments initializes an empty key store, which is then passed
                // to SSLTrustManager.
                trustStore.load(null, null);

                sslSocketFactory = new SSLTrustManager(trustStore);
                sslSocketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            }
        } else {
            sslSocketFactory = SSLSocketFactory.getSocketFactory();
        }

        schemeRegistry.register(new Scheme("https", sslSocketFactory, httpsPort));

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // Sets the client's default content charset to the request's charset.
        HttpProtocolParams.setContentCharset(params, charset);

        return new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
    }

    protected void setCookie(String cookie) {
        mCookie = cookie;
    }

    protected String getCookie() {
        return mCookie;
    }

}
