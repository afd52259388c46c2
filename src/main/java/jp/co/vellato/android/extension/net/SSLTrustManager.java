/*
 * Supplies TLS sockets from an SSLContext whose trust manager performs no checks, so a handshake
 * completes with any server certificate chain. The truststore goes only to the parent constructor.
 * Both createSocket overrides ignore the parent's own factory and take sockets from mSslContext.
 * acceptAllContext is static and package-visible, so the same context can serve other connection
 * types.
 */
package jp.co.vellato.android.extension.net;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * 全ての証明書を信頼するSSLSocketFactory (自己署名証明書のサーバー用)
 * Android 本体の org.apache.http.conn.ssl.SSLSocketFactory にもある
 * コンストラクタ(KeyStore)とcreateSocketだけを使う
 * HttpsURLConnectionにはacceptAllContext()のSocketFactoryを使う
 */
public class SSLTrustManager extends SSLSocketFactory {
	/**
	 * This field initializer runs before the constructor body. Its checked exceptions are allowed
	 * because the constructor declares them, and they propagate out of new.
	 */
	private final SSLContext mSslContext = acceptAllContext();

	public SSLTrustManager(KeyStore truststore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);
	}

	static SSLContext acceptAllContext() throws NoSuchAlgorithmException, KeyManagementException {
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Both check methods return without throwing, which is how an X509TrustManager accepts a
		// chain; the empty issuer array names no accepted CA.
		TrustManager trustAll = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		// Null key managers and a null SecureRandom make init fall back to the platform defaults.
		sslContext.init(null, new TrustManager[] { trustAll }, null);
		return sslContext;
	}

	@Override
	public Socket createSocket() throws IOException {
		return mSslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
