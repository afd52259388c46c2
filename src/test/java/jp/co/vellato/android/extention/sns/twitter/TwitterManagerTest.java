/*
 * Drives TwitterManager through OAuth sign-in, posting and sign-out against TwitterStandIn, using
 * the WebAuthDialog that login opens. Every manager call reports through one callback that writes
 * the shared result field. The tests poll that field, or the latest dialog, with await. Sign-in is
 * finished by handing the URL returned from TwitterStandIn.approve to the WebView's client, the
 * way the page's redirect would arrive. A session outlives the TwitterManager instance, so
 * assertNothingKept also checks a newly built manager.
 */
package jp.co.vellato.android.extention.sns.twitter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import twitter4j.TwitterException;

@RunWith(RobolectricTestRunner.class)
public class TwitterManagerTest {
	/**
	 * login receives this callback URL. The approval step leads to a URL at this address, and the
	 * WebView client must take that URL over.
	 */
	static final String CALLBACK = "standin-app://twitter/callback";
	/**
	 * Relative path, resolved against the working directory, so the tests must run from the module
	 * root.
	 */
	static final String PICTURE = "src/main/res/drawable/ic_launcher.png";
	TwitterStandIn server;
	Context context = RuntimeEnvironment.getApplication();
	/**
	 * volatile so that a write made by the callback on another thread is seen by the polling loop.
	 * null means no callback has arrived yet, so tests reset it to null before each new wait.
	 */
	volatile Boolean result;
	TwitterManager.TwitterCallback callback = ok -> result = ok;

	@Before
	public void setUp() throws Exception {
		// Registers the consumer key and secret that every manager here uses. A manager built with
		// a different secret is refused, as refusedRequestTokenReportsFailureWithoutPage shows.
		server = TwitterStandIn.get();
		server.addApp("key", "secret");
		// the shared AccountManager would otherwise keep an earlier test's application
		Field f = AccountManager.class.getDeclaredField("sAccountManager");
		f.setAccessible(true);
		f.set(null, null);
	}

	void await(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 10 ms, about 5 seconds, before the final assertion fails the test.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	WebAuthDialog login(TwitterManager manager) throws InterruptedException {
		manager.login(CALLBACK, callback);
		await(() -> ShadowDialog.getLatestDialog() instanceof WebAuthDialog || result != null);
		// Returns null when the callback fired before any dialog appeared, which is what an early
		// login failure looks like.
		return ShadowDialog.getLatestDialog() instanceof WebAuthDialog ? (WebAuthDialog) ShadowDialog.getLatestDialog() : null;
	}

	/**
	 * Depth-first search of the view tree that returns the first WebView found. A view that is not
	 * a ViewGroup ends the loop at once, so a plain View gives null.
	 */
	static WebView webView(View v) {
		if (v instanceof WebView) return (WebView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = webView(((ViewGroup) v).getChildAt(i));
			if (w != null) return w;
		}
		return null;
	}

	static WebView webView(WebAuthDialog d) {
		return webView(d.getWindow().getDecorView());
	}

	/** Signs in as the user, approving on the stand-in's page; the page then goes to the callback. */
	TwitterManager signIn(String name) throws Exception {
		TwitterManager manager = new TwitterManager(context, "key", "secret");
		WebView web = webView(login(manager));
		// approve takes the authorization URL last loaded in the WebView and returns the next URL
		// for the named user.
		String next = server.approve(shadowOf(web).getLastLoadedUrl(), name);
		// The client must return true for the callback URL, meaning it handles that URL itself
		// instead of loading it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next));
		await(() -> result != null);
		return manager;
	}

	@Test
	public void loginOpensStandInAuthorizationPage() throws Exception {
		WebAuthDialog dialog = login(new TwitterManager(context, "key", "secret"));
		assertTrue(dialog.isShowing());
		WebView web = webView(dialog);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith(server.baseUrl() + "oauth/authorize?oauth_token="));
		// The authorization page itself has to load in the WebView, so the client returns false
		// for it and no result is reported yet.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		assertNull(result);
	}

	@Test
	public void approvalReachingCallbackSignsInAndKeepsSession() throws Exception {
		TwitterManager manager = signIn("alice");
		assertTrue(result);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(manager.isLogIn());
		assertEquals("alice", manager.getScreenName());
		// A new manager with the same key is already signed in, so the session is stored outside
		// the instance. Its tweet is posted as alice.
		TwitterManager again = new TwitterManager(context, "key", "secret");
		assertTrue(again.isLogIn());
		again.tweet("from a kept session");
		assertEquals("alice", last(1).get(0).screenName);
	}

	@Test
	public void closingDialogBeforeCallbackKeepsNothing() throws Exception {
		TwitterManager manager = new TwitterManager(context, "key", "secret");
		// Pressing back closes the dialog before any callback URL arrives, which must report false
		// and keep nothing.
		login(manager).onBackPressed();
		await(() -> result != null);
		assertFalse(result);
		assertNothingKept(manager);
	}

	@Test
	public void tweetsReachStandIn() throws Exception {
		TwitterManager manager = signIn("bob");
		manager.tweet("hello");
		// Reset so that await waits for the image post's own callback instead of seeing the true
		// left over from sign-in.
		result = null;
		// tweet returns directly and throws TwitterManagerException on failure, while
		// tweetWithImage reports through the callback.
		manager.tweetWithImage("a picture", PICTURE, callback);
		await(() -> result != null);
		assertTrue(result);
		List<TwitterStandIn.Posted> got = last(2);
		assertEquals("hello", got.get(0).text);
		assertNull(got.get(0).media);
		assertEquals("bob", got.get(1).screenName);
		assertEquals("a picture", got.get(1).text);
		// mediaName is only the file's base name, while media holds the full file bytes.
		assertEquals("ic_launcher.png", got.get(1).mediaName);
		assertArrayEquals(Files.readAllBytes(Paths.get(PICTURE)), got.get(1).media);
	}

	@Test
	public void rejectedTokenFailsBothPosts() throws Exception {
		TwitterManager manager = signIn("carol");
		// After revoke, the plain tweet fails with a TwitterException whose status is 401, and the
		// image post reports false. The unchanged status count shows that neither post was
		// recorded.
		server.revoke("carol");
		int before = server.statuses().size();
		try {
			manager.tweet("not accepted");
			fail();
		} catch (TwitterManagerException e) {
			assertEquals(401, ((TwitterException) e.getCause()).getStatusCode());
		}
		result = null;
		manager.tweetWithImage("not accepted", PICTURE, callback);
		await(() -> result != null);
		assertFalse(result);
		assertEquals(before, server.statuses().size());
	}

	@Test
	public void logoutSignsOut() throws Exception {
		TwitterManager manager = signIn("dave");
		manager.logout();
		assertNothingKept(manager);
	}

	// error paths

	@Test
	public void refusedRequestTokenReportsFailureWithoutPage() throws Exception {
		// A wrong secret is refused at the request-token step, so no page opens and the callback
		// reports false.
		TwitterManager manager = new TwitterManager(context, "key", "wrong secret");
		assertNull(login(manager));
		assertFalse(result);
		assertNothingKept(manager);
	}

	@Test
	public void refusedVerifierReportsFailure() throws Exception {
		TwitterManager manager = new TwitterManager(context, "key", "secret");
		WebView web = webView(login(manager));
		String next = server.approve(shadowOf(web).getLastLoadedUrl(), "erin");
		// Putting an x right after "oauth_verifier=" spoils the verifier, so the final exchange
		// fails even though the user approved.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next.replace("oauth_verifier=", "oauth_verifier=x"));
		await(() -> result != null);
		assertFalse(result);
		assertNothingKept(manager);
	}

	@Test
	public void deniedCallbackClosesThePageAndReportsFailure() throws Exception {
		TwitterManager manager = new TwitterManager(context, "key", "secret");
		WebAuthDialog dialog = login(manager);
		WebView web = webView(dialog);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Only onPageStarted is given the denial URL, and that alone must close the dialog and
		// report false.
		client.onPageStarted(web, server.deny(shadowOf(web).getLastLoadedUrl()), null);
		await(() -> result != null);
		assertFalse(dialog.isShowing());
		assertFalse(result);
		assertNothingKept(manager);
	}

	@Test
	public void signingInAgainWhileSignedInOpensThePage() throws Exception {
		signIn("frank");
		result = null;
		// A stored session does not skip the authorization page: a new login still opens it.
		assertNotNull(login(new TwitterManager(context, "key", "secret")));
	}

	/**
	 * Returns the last n posts in the order they were posted. n must not exceed the count, or
	 * subList throws IndexOutOfBoundsException.
	 */
	List<TwitterStandIn.Posted> last(int n) {
		List<TwitterStandIn.Posted> all = server.statuses();
		return all.subList(all.size() - n, all.size());
	}

	/**
	 * Signed out means the screen name is an empty string, not null, the stored request token is
	 * null, and a new manager is not signed in either.
	 */
	void assertNothingKept(TwitterManager manager) {
		assertFalse(manager.isLogIn());
		assertEquals("", manager.getScreenName());
		assertNull(AccountManager.getAccountManager(context).getRequestToken());
		assertFalse(new TwitterManager(context, "key", "secret").isLogIn());
	}
}
