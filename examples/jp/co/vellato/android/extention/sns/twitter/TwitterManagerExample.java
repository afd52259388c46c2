/*
 * Under Robolectric, registers an app key with TwitterStandIn and starts TwitterManager.login. It
 * waits for the WebAuthDialog, finds its WebView and the URL it loaded, has the server approve
 * that page, then hands the returned callback URL to the WebView's client as if the page had gone
 * there. Once the login callback fires, it posts a plain tweet and one with PICTURE, then prints
 * every status the server recorded. Callbacks arrive through the main looper, which await drives
 * between checks.
 */
package jp.co.vellato.android.extention.sns.twitter;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import jp.co.vellato.android.costumeplaycamera.AppLauncher;

import static org.robolectric.Shadows.shadowOf;

/**
 * Signs in to the Twitter stand-in (stubs/test) with TwitterManager, the user approving on the
 * authorization page shown in WebAuthDialog, then posts a text and a picture; prints the screen
 * name and what the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterManagerExample {
	static final String PICTURE = "src/main/res/drawable/ic_launcher.png";

	public static void main(String[] args) {
		AppLauncher.runUnderRobolectric(TwitterManagerExample.class);
	}

	@Test
	public void signInAndPost() throws Exception {
		TwitterStandIn server = TwitterStandIn.get();
		server.addApp("example-key", "example-secret");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TwitterManager manager = new TwitterManager(activity, "example-key", "example-secret");
		AtomicReference<Boolean> login = new AtomicReference<>();
		// login::set stores the Boolean result; the value stays null until the callback runs,
		// which is what the await below tests.
		manager.login("example-app://twitter/callback", login::set);
		await(() -> ShadowDialog.getLatestDialog() instanceof WebAuthDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView web = findWebView(dialog.getWindow().getDecorView());
		String page = shadowOf(web).getLastLoadedUrl();
		System.out.println("authorization page: " + page);
		// the user approves; the page then goes to the callback URL, which the WebView's client sees
		String next = server.approve(page, "example_user");
		System.out.println("page goes to: " + next);
		// The shadow WebView loads no page, so the navigation is delivered by calling the client's
		// shouldOverrideUrlLoading directly.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next);
		await(() -> login.get() != null);
		System.out.println("signed in: " + login.get() + ", screen name: " + manager.getScreenName());

		// tweet is given no callback, so nothing here waits for it; only the picture post is
		// awaited.
		manager.tweet("Hello from TwitterManager");
		AtomicReference<Boolean> posted = new AtomicReference<>();
		manager.tweetWithImage("A picture from TwitterManager", PICTURE, posted::set);
		await(() -> posted.get() != null);
		System.out.println("picture posted: " + posted.get());
		for (TwitterStandIn.Posted p : server.statuses()) {
			System.out.println("stand-in received from @" + p.screenName + ": \"" + p.text + "\""
					+ (p.media == null ? "" : " with " + p.mediaName + " (" + p.media.length + " bytes)"));
		}
	}

	/**
	 * Checks up to 1000 times, idling the main looper and sleeping 10 ms each round (about 10 s
	 * plus the queued work), then throws AssertionError if done is still false.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		if (!done.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/**
	 * Depth-first search that returns the first WebView in the tree, or null if there is none.
	 */
	static WebView findWebView(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		// The instanceof test in the loop condition ends the loop at once for a view that is not a
		// group.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = findWebView(((ViewGroup) v).getChildAt(i));
			if (w != null) {
				return w;
			}
		}
		return null;
	}
}
