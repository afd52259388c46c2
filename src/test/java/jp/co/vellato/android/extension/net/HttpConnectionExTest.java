/*
 * Runs the two HttpConnectionEx kinds that HttpDefaultConnection.createHttpConnection returns for
 * VER_4x and VER_2x against a LocalWebServer on the loopback address, along with HttpUtil,
 * CookieManagerEx and HttpHelperEx. Each test gets a new plain-HTTP server from start() and loses
 * it in stop(). The HTTPS test starts its own server and stops it in a finally block. Each
 * connection object keeps state between calls: getLastStatusCode() describes the call just made,
 * and a cookie set by one response goes out with the next request. The two kinds differ on a 404:
 * VER_4x throws FileNotFoundException, while VER_2x returns the error body.
 */
package jp.co.vellato.android.extension.net;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.http.HttpUtil;
import jp.co.vellato.android.extension.net.HttpDefaultConnection.HttpExVersion;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpConnectionExTest {
	/**
	 * Plain-HTTP server, created before each test and stopped after it, so no echoed parts or
	 * cookies carry from one test to the next.
	 */
	private LocalWebServer server;

	@Before
	public void start() throws Exception {
		server = new LocalWebServer(false);
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Asks the factory for one connection of each version, so a loop over the result runs the same
	 * assertions on VER_4x first and then on VER_2x.
	 */
	private static HttpConnectionEx[] bothKinds() {
		return new HttpConnectionEx[] { HttpDefaultConnection.createHttpConnection(HttpExVersion.VER_4x),
				HttpDefaultConnection.createHttpConnection(HttpExVersion.VER_2x) };
	}

	@Test
	public void getTextBytesAndFormPost_bothKinds() throws Exception {
		// The default kind is HttpUrlImpl both before and after the reported release is set to
		// "9", so that value does not change the choice.
		assertTrue(HttpDefaultConnection.createHttpConnection() instanceof HttpUrlImpl);
		ShadowBuild.setVersionRelease("9");
		assertTrue(HttpDefaultConnection.createHttpConnection() instanceof HttpUrlImpl);
		byte[] expected = new byte[3000];
		// Byte i holds (byte) i, so the values wrap every 256 bytes: index 300 holds 300 - 256 =
		// 44. This lets the /bytes?n=3000 download be checked byte for byte.
		for (int i = 0; i < expected.length; i++) expected[i] = (byte) i;
		// LinkedHashMap keeps insertion order, so the echo lists a before b and matches the
		// expected string exactly. The value of b mixes non-ASCII text, a space and '&', and each
		// of these must survive form encoding.
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("a", "1");
		form.put("b", "衣装 3&4");
		for (HttpConnectionEx con : bothKinds()) {
			assertEquals("GET cookie=null", con.getRequest(server.url("/echo")));
			assertArrayEquals(expected, con.getByteRequest(server.url("/bytes?n=3000"), null));
			assertEquals(200, con.getLastStatusCode());
			assertEquals("POST cookie=null, a=1, b=衣装 3&4", con.postRequest(server.url("/echo"), form));
			assertEquals(200, con.getLastStatusCode());
			// the given charset and line breaks kept; a chunked body; headers on the byte download
			assertEquals(LocalWebServer.SJIS_TEXT, con.getRequest(server.url("/sjis"), null, "Shift_JIS"));
			assertArrayEquals(LocalWebServer.SJIS_TEXT.getBytes("Shift_JIS"), con.getByteRequest(server.url("/sjis"), null));
			// A Cookie entry in the header map is sent as given on the byte download, so the echo
			// shows sid=1 even though no cookie has been stored.
			assertEquals("GET cookie=sid=1", new String(con.getByteRequest(server.url("/echo"), Map.of("Cookie", "sid=1")), "UTF-8"));
		}
		// HttpUtil: lines joined by "\n" for UTF-8, "\r\n" for other charsets
		HttpUtil util = new HttpUtil();
		// HttpUtil adds a line break after the single echoed line, while
		// HttpConnectionEx.postRequest returns the same body with no break.
		assertEquals("POST cookie=null, a=1, b=衣装 3&4\n", util.postRequest(server.url("/echo"), form));
		assertEquals(200, util.getLastHttpStatusCode());
		assertEquals("POST cookie=null, a=1\r\n",
				util.postRequest(server.url("/echo"), Map.of("a", "1"), null, "Shift_JIS"));
	}

	@Test
	public void multipartPostWithJpegAndBase64() throws Exception {
		File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bm.eraseColor(0xFF3366CC);
		FileEx.writeBitmapAsJpeg(bm, jpeg.getPath(), 90);
		byte[] bytes = Files.readAllBytes(jpeg.toPath());
		for (HttpConnectionEx con : bothKinds()) {
			// The image part sends the file at that path. The echo reports its file name, its
			// content type image/jpeg and its byte count, which must equal the length of the file
			// on disk.
			String res = con.postMultiPart(server.url("/echo"), Arrays.asList(new MultiPartParams("title", "hello"),
					new MultiPartParams("photo", jpeg.getPath(), ParamType.image)), null, "UTF-8");
			assertEquals("POST cookie=null, title=hello, photo=photo.jpg (image/jpeg, " + bytes.length + " bytes)", res);
			// server.parts holds the parts in the order they were sent: index 0 is the title and
			// index 1 is the photo, which must arrive as the unchanged JPEG bytes.
			assertEquals("hello", new String(server.parts.get(0).data, "UTF-8"));
			assertArrayEquals(bytes, server.parts.get(1).data);
			assertEquals(200, con.getLastStatusCode());
		}
		// HttpHelperEx: the file as Base64, or the image re-encoded at 1/2; a folder (size 0) is refused
		assertArrayEquals(bytes, Base64.decode(HttpHelperEx.getEncodedImageString(jpeg.getPath()), Base64.DEFAULT));
		// A scale of 2 turns the 40x30 bitmap into 20x15, so width 20 is checked. Android's PNG
		// encoder ignores the quality value 80.
		byte[] half = Base64.decode(HttpHelperEx.getBase64ImageString(jpeg.getPath(), 2, 80,
				Bitmap.CompressFormat.PNG), Base64.DEFAULT);
		assertEquals(20, BitmapFactory.decodeByteArray(half, 0, half.length).getWidth());
		try {
			HttpHelperEx.getEncodedImageString(jpeg.getParent());
			fail();
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void cookieRoundTrip_throughCookieManagerEx() throws Exception {
		// The /cookie response sets sid=42. The VER_4x kind keeps the whole string, including the
		// "Path=/" attribute, and sends it back as the Cookie header. Two echo calls show that the
		// cookie stays for later requests and is not used up by the first one.
		HttpConnectionEx url = HttpDefaultConnection.createHttpConnection(HttpExVersion.VER_4x);
		url.getRequest(server.url("/cookie?sid=42"));
		assertEquals("sid=42; Path=/", url.getCookie());
		assertEquals("GET cookie=sid=42; Path=/", url.getRequest(server.url("/echo")));
		assertEquals("GET cookie=sid=42; Path=/", url.getRequest(server.url("/echo")));

		// The cookie string and the Apache store are both saved for the server's URL. getCookie
		// then returns only name=value pairs joined by "; ", which drops Path. tok is included
		// only because its domain matches the host of the URL.
		CookieManagerEx manager = CookieManagerEx.getInstance(RuntimeEnvironment.getApplication());
		manager.saveCookie2("sid=42; Path=/", server.url("/"));
		BasicCookieStore store = new BasicCookieStore();
		BasicClientCookie cookie = new BasicClientCookie("tok", "abc");
		cookie.setDomain("127.0.0.1");
		store.addCookie(cookie);
		manager.saveCookies(store, server.url("/"));
		String saved = manager.getCookie(server.url("/echo"));
		assertEquals("sid=42; tok=abc", saved);

		HttpConnectionEx apache = HttpDefaultConnection.createHttpConnection(HttpExVersion.VER_2x);
		// A cookie string set by hand is sent unchanged by the VER_2x kind.
		apache.setCookie(saved);
		assertEquals("GET cookie=sid=42; tok=abc", apache.getRequest(server.url("/echo")));
	}

	@Test
	public void httpsSelfSigned_needsAcceptAll_bothKinds() throws Exception {
		LocalWebServer https = new LocalWebServer(true);
		try {
			for (HttpExVersion version : HttpExVersion.values()) {
				HttpConnectionEx con = HttpDefaultConnection.createHttpConnection(version, "https", 80, 443);
				try {
					// Before setAcceptAllSSL(true) the self-signed handshake must fail with
					// SSLException. The same connection then succeeds, so the flag applies to
					// later requests on an existing connection.
					con.getRequest(https.url("/echo"));
					fail("self-signed certificate trusted without accept-all");
				} catch (SSLException expected) {
				}
				con.setAcceptAllSSL(true);
				assertEquals("GET cookie=null", con.getRequest(https.url("/echo")));
				assertEquals(200, con.getLastStatusCode());
			}
		} finally {
			https.stop();
		}
	}

	@Test
	public void notFound_asEachKindReportsIt() throws Exception {
		String missing = server.url("/missing");
		// VER_4x throws FileNotFoundException on a 404, but the status is still recorded before
		// the throw.
		HttpConnectionEx url = HttpDefaultConnection.createHttpConnection(HttpExVersion.VER_4x);
		try {
			url.getRequest(missing);
			fail();
		} catch (FileNotFoundException expected) {
			assertEquals(404, url.getLastStatusCode());
		}
		// VER_2x does not throw on a 404: it returns the error body as text and as bytes, and
		// records 404 both times.
		HttpConnectionEx apache = HttpDefaultConnection.createHttpConnection(HttpExVersion.VER_2x);
		assertEquals("not found: /missing", apache.getRequest(missing));
		assertEquals(404, apache.getLastStatusCode());
		assertEquals("not found: /missing", new String(apache.getByteRequest(missing, null), "UTF-8"));
		assertEquals(404, apache.getLastStatusCode());
		// HttpUtil behaves like VER_4x here: it throws FileNotFoundException and keeps 404 as its
		// last status.
		HttpUtil util = new HttpUtil();
		try {
			util.postRequest(missing, Map.of("a", "1"));
			fail();
		} catch (FileNotFoundException expected) {
			assertEquals(404, util.getLastHttpStatusCode());
		}
	}
}
