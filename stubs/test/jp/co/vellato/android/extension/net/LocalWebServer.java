/*
 * Stand-in for the web servers the extension library talks to (stubs/test): an HTTP or HTTPS
 * server on 127.0.0.1 started by the run, answering from what each request carried.
 *   /echo      "METHOD cookie=..., field=value, ..." from the Cookie header and the form
 *              fields or multipart parts (a file as "name=file.jpg (type, N bytes)")
 *   /bytes?n=N N bytes (i & 0xff)
 *   /cookie?x  sets the cookie "x" (Set-Cookie), then echoes
 *   /sjis      two lines in Shift_JIS, chunked, naming no charset
 *   others     404
 * The HTTPS server uses a self-signed certificate made by the JDK's keytool.
 */
package jp.co.vellato.android.extension.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LocalWebServer {
	/** A multipart part as the server received it. */
	public static class Part {
		public final String name, filename, contentType;
		public final byte[] data;

		Part(String headers, byte[] data) {
			name = find(headers, " name=\"([^\"]*)\"");
			filename = find(headers, "filename=\"([^\"]*)\"");
			contentType = find(headers, "(?i)Content-Type: ([^;\r\n]*)");
			this.data = data;
		}
	}

	public static final String SJIS_TEXT = "衣装\r\n撮影";
	private final HttpServer server;
	private final String scheme;
	/** Parts of the last multipart request. */
	public volatile List<Part> parts = new ArrayList<Part>();

	public LocalWebServer(boolean https) throws Exception {
		InetSocketAddress addr = new InetSocketAddress("127.0.0.1", 0);
		if (https) {
			HttpsServer s = HttpsServer.create(addr, 0);
			s.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
			server = s;
		} else {
			server = HttpServer.create(addr, 0);
		}
		scheme = https ? "https" : "http";
		server.createContext("/", this::handle);
		server.start();
	}

	public String url(String pathAndQuery) {
		return scheme + "://127.0.0.1:" + server.getAddress().getPort() + pathAndQuery;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		byte[] body = ex.getRequestBody().readAllBytes();
		int code = 200;
		byte[] out;
		String type = "text/plain; charset=UTF-8";
		if (path.equals("/sjis")) {
			out = SJIS_TEXT.getBytes("Shift_JIS");
			type = "text/plain";
		} else if (path.equals("/bytes")) {
			out = new byte[Integer.parseInt(query.substring(2))];
			for (int i = 0; i < out.length; i++) out[i] = (byte) i;
		} else if (path.equals("/echo") || path.equals("/cookie")) {
			if (path.equals("/cookie")) ex.getResponseHeaders().add("Set-Cookie", query + "; Path=/");
			out = echo(ex, body).getBytes(StandardCharsets.UTF_8);
		} else {
			code = 404;
			out = ("not found: " + path).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(code, path.equals("/sjis") ? 0 : out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private String echo(HttpExchange ex, byte[] body) throws IOException {
		StringBuilder sb = new StringBuilder(ex.getRequestMethod());
		sb.append(" cookie=").append(ex.getRequestHeaders().getFirst("Cookie"));
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/form-data")) {
			parts = parseMultipart(body, find(type, "boundary=([^;\\s]+)"));
			for (Part p : parts) {
				sb.append(", ").append(p.name).append('=');
				sb.append(p.filename == null ? new String(p.data, StandardCharsets.UTF_8)
						: p.filename + " (" + p.contentType + ", " + p.data.length + " bytes)");
			}
		} else if (body.length > 0) {
			for (String kv : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
				if (!kv.isEmpty()) sb.append(", ").append(URLDecoder.decode(kv, "UTF-8"));
			}
		}
		return sb.toString();
	}

	/** Parts between "--boundary" lines, up to the closing "--boundary--". */
	static List<Part> parseMultipart(byte[] body, String boundary) {
		List<Part> list = new ArrayList<Part>();
		byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		// the first delimiter has no CRLF before it
		int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
		while (pos >= 0) {
			int start = pos + delim.length - 2;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			start += 2;
			int end = indexOf(body, delim, start);
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (end < 0 || headEnd < 0 || headEnd > end) break;
			list.add(new Part(new String(body, start, headEnd - start, StandardCharsets.UTF_8),
					Arrays.copyOfRange(body, headEnd + 4, end)));
			pos = end + 2;
		}
		return list;
	}

	private static int indexOf(byte[] data, byte[] pat, int from) {
		outer: for (int i = from; i <= data.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++) {
				if (data[i + j] != pat[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? m.group(1) : null;
	}

	private static SSLContext selfSignedContext() throws Exception {
		File ks = File.createTempFile("selfsigned", ".p12");
		ks.delete();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
				"-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "server",
				"-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", ks.getPath(), "-storepass", "password").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (p.waitFor() != 0) throw new IOException("keytool failed");
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks)) {
			store.load(in, "password".toCharArray());
		}
		ks.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "password".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}
}
