/*
 * Stand-in for Twitter's service, which can't be had here: a plain HTTP server on 127.0.0.1 for
 * what twitter4j 4.0.7 calls from TwitterManager (OAuth 1.0a request token, authorization page,
 * access token, statuses/update and statuses/update_with_media). It checks the HMAC-SHA1
 * signatures, issues tokens, keeps the posted statuses and answers with the JSON twitter4j reads.
 * twitter4j finds it through its own twitter4j.* system properties, set by get() before twitter4j
 * first reads its settings. approve/deny do the browser's part on the authorization page.
 */
package jp.co.vellato.android.extention.sns.twitter;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import twitter4j.JSONObject;
import twitter4j.conf.ConfigurationContext;

public class TwitterStandIn {
	/** A status as the service received it. */
	public static class Posted {
		public final String screenName, text, mediaName;
		public final byte[] media;

		Posted(String screenName, String text, String mediaName, byte[] media) {
			this.screenName = screenName;
			this.text = text;
			this.mediaName = mediaName;
			this.media = media;
		}
	}

	private static TwitterStandIn sInstance;
	private final String base;
	private final Map<String, String> apps = new ConcurrentHashMap<>();
	// token -> {secret, consumer key, callback, verifier, screen name}
	private final Map<String, String[]> requestTokens = new ConcurrentHashMap<>();
	// token -> {secret, consumer key, screen name}
	private final Map<String, String[]> accessTokens = new ConcurrentHashMap<>();
	private final Map<String, Long> users = new ConcurrentHashMap<>();
	private final List<Posted> statuses = new CopyOnWriteArrayList<>();
	private final AtomicLong ids = new AtomicLong(1000);
	private final SecureRandom random = new SecureRandom();

	/** twitter4j reads its settings once, so one server serves the whole run. */
	public static synchronized TwitterStandIn get() throws IOException {
		if (sInstance == null) {
			sInstance = new TwitterStandIn();
		}
		return sInstance;
	}

	private TwitterStandIn() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
		System.setProperty("twitter4j.restBaseURL", base + "1.1/");
		if (!ConfigurationContext.getInstance().getRestBaseURL().equals(base + "1.1/")) {
			throw new IllegalStateException("twitter4j read its settings before the stand-in started");
		}
	}

	public String baseUrl() {
		return base;
	}

	/** Registers an application (consumer key and secret). */
	public void addApp(String consumerKey, String consumerSecret) {
		apps.put(consumerKey, consumerSecret);
	}

	public List<Posted> statuses() {
		return statuses;
	}

	/** The user withdraws the app's access: every access token of the user stops working. */
	public void revoke(String screenName) {
		accessTokens.values().removeIf(a -> a[2].equals(screenName));
	}

	/** The browser's part: loads the authorization page, the user allows; returns the next URL. */
	public String approve(String authorizationUrl, String screenName) throws IOException {
		return submit(authorizationUrl, "screen_name=" + enc(screenName) + "&allow=1");
	}

	/** The browser's part: loads the authorization page, the user cancels; returns the next URL. */
	public String deny(String authorizationUrl) throws IOException {
		return submit(authorizationUrl, "deny=1");
	}

	private String submit(String authorizationUrl, String fields) throws IOException {
		HttpURLConnection page = (HttpURLConnection) new URL(authorizationUrl).openConnection();
		if (page.getResponseCode() != 200) {
			throw new IOException("authorization page answered " + page.getResponseCode());
		}
		page.getInputStream().readAllBytes();
		String token = authorizationUrl.substring(authorizationUrl.indexOf("oauth_token=") + 12);
		HttpURLConnection form = (HttpURLConnection) new URL(base + "oauth/authorize").openConnection();
		form.setInstanceFollowRedirects(false);
		form.setDoOutput(true);
		form.getOutputStream().write(("oauth_token=" + token + "&" + fields).getBytes(UTF_8));
		if (form.getResponseCode() != 302) {
			throw new IOException("authorization answered " + form.getResponseCode());
		}
		return form.getHeaderField("Location");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Map<String, String> form = new HashMap<>();
			parse(ex.getRequestURI().getRawQuery(), form);
			if (type.startsWith("application/x-www-form-urlencoded")) {
				parse(new String(body, ISO_8859_1), form);
			}
			Map<String, String> oauth = new HashMap<>();
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth != null && auth.startsWith("OAuth ")) {
				for (String p : auth.substring(6).split(",")) {
					String[] kv = p.trim().split("=", 2);
					oauth.put(dec(kv[0]), dec(kv[1].replace("\"", "")));
				}
			}
			String key = oauth.get("oauth_consumer_key");
			String token = oauth.get("oauth_token");
			boolean post = "POST".equals(ex.getRequestMethod());
			if (path.equals("/oauth/request_token") && post) {
				if (!signed(ex, oauth, form, "")) {
					error(ex, 32, "Could not authenticate you.");
					return;
				}
				String callback = form.getOrDefault("oauth_callback", oauth.get("oauth_callback"));
				String t = newToken(), s = newToken();
				requestTokens.put(t, new String[] { s, key, callback, null, null });
				reply(ex, 200, "text/html", "oauth_token=" + t + "&oauth_token_secret=" + s
						+ "&oauth_callback_confirmed=true");
			} else if (path.equals("/oauth/authorize")) {
				String t = form.get("oauth_token");
				String[] rt = t == null ? null : requestTokens.get(t);
				if (rt == null) {
					reply(ex, 404, "text/html", "<html><body>This page is no longer valid.</body></html>");
				} else if (!post) {
					// The page asks only for a screen name, and whatever name is posted becomes
					// the user, with no sign-in or password, unlike Twitter's authorization page,
					// which needs the user to be logged in.
					reply(ex, 200, "text/html; charset=utf-8", "<html><body><form method=\"post\" action=\"/oauth/authorize\">"
							+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + t + "\">"
							+ "<input name=\"screen_name\"><input type=\"submit\" name=\"allow\" value=\"Authorize app\">"
							+ "<input type=\"submit\" name=\"deny\" value=\"Cancel\"></form></body></html>");
				} else {
					String sep = rt[2].contains("?") ? "&" : "?";
					if (form.containsKey("deny")) {
						requestTokens.remove(t);
						redirect(ex, rt[2] + sep + "denied=" + t);
					} else {
						rt[3] = newToken();
						rt[4] = form.get("screen_name");
						redirect(ex, rt[2] + sep + "oauth_token=" + t + "&oauth_verifier=" + rt[3]);
					}
				}
			} else if (path.equals("/oauth/access_token") && post) {
				String[] rt = token == null ? null : requestTokens.get(token);
				if (rt == null || !rt[1].equals(key) || !signed(ex, oauth, form, rt[0]) || rt[3] == null
						|| !rt[3].equals(form.getOrDefault("oauth_verifier", oauth.get("oauth_verifier")))) {
					error(ex, 89, "Invalid or expired token.");
					return;
				}
				requestTokens.remove(token);
				// Each new screen name gets the next number from the same counter that numbers
				// statuses, so user ids here are small numbers counting up from 1001, unlike
				// Twitter's, which are large ids that stay fixed for an account.
				long id = users.computeIfAbsent(rt[4], n -> ids.incrementAndGet());
				String t = id + "-" + newToken(), s = newToken();
				accessTokens.put(t, new String[] { s, key, rt[4] });
				reply(ex, 200, "text/html", "oauth_token=" + t + "&oauth_token_secret=" + s + "&user_id=" + id
						+ "&screen_name=" + enc(rt[4]));
			} else if (path.startsWith("/1.1/statuses/update") && post) {
				String[] at = token == null ? null : accessTokens.get(token);
				if (at == null || !at[1].equals(key) || !signed(ex, oauth, form, at[0])) {
					error(ex, 89, "Invalid or expired token.");
					return;
				}
				String mediaName = null;
				byte[] media = null;
				if (path.equals("/1.1/statuses/update_with_media.json")) {
					// multipart/form-data: "status" text part and "media[]" file part
					String all = new String(body, ISO_8859_1);
					String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
					Pattern name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");
					for (String part : all.split(Pattern.quote(boundary))) {
						int split = part.indexOf("\r\n\r\n");
						Matcher m = name.matcher(split < 0 ? "" : part.substring(0, split));
						if (!m.find()) {
							continue;
						}
						byte[] data = part.substring(split + 4, part.length() - 2).getBytes(ISO_8859_1);
						if (m.group(3) != null) {
							mediaName = m.group(3);
							media = data;
						} else {
							form.put(m.group(1), new String(data, UTF_8));
						}
					}
					if (media == null) {
						error(ex, 195, "Missing or invalid url parameter.");
						return;
					}
				} else if (!path.equals("/1.1/statuses/update.json")) {
					error(ex, 34, "Sorry, that page does not exist.");
					return;
				}
				String text = form.get("status");
				// Every status is accepted and kept, repeats and any length included, unlike
				// Twitter, which refuses a duplicate of a recent status (error 187) and text over
				// its length limit (error 186).
				statuses.add(new Posted(at[2], text, mediaName, media));
				String date = date();
				long uid = users.get(at[2]);
				JSONObject user = new JSONObject().put("id", uid).put("id_str", String.valueOf(uid))
						.put("screen_name", at[2]).put("name", at[2]).put("created_at", date);
				// Status ids here count up from the shared counter, unlike Twitter's, which are
				// large time-based numbers.
				long id = ids.incrementAndGet();
				JSONObject status = new JSONObject().put("id", id).put("id_str", String.valueOf(id))
						.put("text", text).put("created_at", date).put("user", user);
				reply(ex, 200, "application/json;charset=utf-8", status.toString());
			} else {
				error(ex, 34, "Sorry, that page does not exist.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	/** OAuth 1.0a HMAC-SHA1 check over the method, URL, oauth header and form parameters. */
	private boolean signed(HttpExchange ex, Map<String, String> oauth, Map<String, String> form,
			String tokenSecret) throws Exception {
		String consumerSecret = apps.get(oauth.get("oauth_consumer_key"));
		if (consumerSecret == null || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))) {
			return false;
		}
		TreeMap<String, String> params = new TreeMap<>();
		for (Map<String, String> m : List.of(form, oauth)) {
			m.forEach((k, v) -> params.put(enc(k), enc(v)));
		}
		params.remove("oauth_signature");
		params.remove("realm");
		StringBuilder normalized = new StringBuilder();
		params.forEach((k, v) -> normalized.append(normalized.length() == 0 ? "" : "&").append(k).append('=').append(v));
		String baseString = ex.getRequestMethod() + "&" + enc(base + ex.getRequestURI().getPath().substring(1))
				+ "&" + enc(normalized.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((enc(consumerSecret) + "&" + enc(tokenSecret)).getBytes(UTF_8), "HmacSHA1"));
		String expected = Base64.getEncoder().encodeToString(mac.doFinal(baseString.getBytes(UTF_8)));
		// Only the signature is compared: oauth_timestamp and oauth_nonce are never checked,
		// unlike Twitter, which refuses a request whose timestamp is far from its own clock.
		return expected.equals(oauth.get("oauth_signature"));
	}

	private String newToken() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	private static String date() {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	private static void parse(String query, Map<String, String> into) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String p : query.split("&")) {
			String[] kv = p.split("=", 2);
			into.put(dec(kv[0]), kv.length > 1 ? dec(kv[1]) : "");
		}
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static String dec(String s) {
		return URLDecoder.decode(s, UTF_8);
	}

	private static void error(HttpExchange ex, int code, String message) throws IOException {
		reply(ex, code == 34 ? 404 : code == 195 ? 403 : 401, "application/json;charset=utf-8",
				"{\"errors\":[{\"code\":" + code + ",\"message\":\"" + message + "\"}]}");
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] b = body.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}
}
