/*
 * Robolectric tests of the list screen: its costume rows, the ad areas chosen by locale and
 * premium, the menu items and their intents, and the crash report offered at the next start. Each
 * test starts a fresh activity with start(), and checks intents, dialogs, toasts and popups
 * through Robolectric shadows. The locale is set to the US for every test and put back afterwards,
 * because titles and the ad area depend on it.
 */
package jp.co.vellato.android.costumeplaycamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ActivityListTest {
	private final Locale mLocale = Locale.getDefault();

	@Before
	public void setUp() {
		Locale.setDefault(Locale.US);
	}

	@After
	public void tearDown() {
		Locale.setDefault(mLocale);
	}

	private static ActivityList start() {
		return Robolectric.buildActivity(ActivityList.class).setup().get();
	}

	private static int visibility(ActivityList a, int id) {
		return a.findViewById(id).getVisibility();
	}

	@Test
	public void listShowsCostumesAndRowOpensCamera() {
		ActivityList a = start();
		ListView lv = (ListView) a.findViewById(R.id.listview);
		// Two rows are laid out, one for each costume; the fourth column of IMAGE_PROPERTY is each
		// row's thumbnail resource.
		assertEquals(2, lv.getChildCount());
		String[] titles = {"Red hood", "Blue knight"};
		for (int i = 0; i < 2; i++) {
			View row = lv.getChildAt(i);
			assertEquals(titles[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
			ImageView image = row.findViewById(R.id.image);
			assertEquals(AppConfig.IMAGE_PROPERTY[i][4], shadowOf(image.getDrawable()).getCreatedFromResId());
		}
		// Clicking row 1 passes its position as item_index, which ActivityCamera reads to pick the
		// costume.
		shadowOf(lv).performItemClick(1);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityCamera.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("item_index", -1));
	}

	@Test
	public void adAreaFollowsLocaleAndPremium() {
		ActivityList a = start();
		assertEquals(View.VISIBLE, visibility(a, R.id.adView));
		assertEquals(View.GONE, visibility(a, R.id.ad));

		Locale.setDefault(Locale.JAPAN);
		a = start();
		assertEquals(View.GONE, visibility(a, R.id.adView));
		assertEquals(View.VISIBLE, visibility(a, R.id.ad));

		// The premium flag is kept in the settings singleton, so the start() that follows sees it;
		// it hides both ad areas and collapses floatview_1 to height 0.
		SettingManager.getInstance(a).setPurchasePremium(true);
		a = start();
		assertEquals(View.GONE, visibility(a, R.id.adView));
		assertEquals(View.GONE, visibility(a, R.id.ad));
		assertEquals(0, a.findViewById(R.id.floatview_1).getHeight());
	}

	@Test
	public void menuItems() {
		ActivityList a = start();
		// the Menu key opens the same submenu
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		// onKeyUp must return true for the Menu key, and the popup only shows after the looper
		// idles.
		assertTrue(a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		// app information: version and message, its mail button opens a chooser for mail
		assertTrue(shadowOf(a).clickMenuItem(5));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		// The app information item shows a message that begins with the version.
		assertTrue(message, message.startsWith("Version 1.0\n\nLay a costume"));
		// The neutral button's click reaches the app through the main looper, so idle() runs it
		// before the chooser is read.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// gallery: no gallery app installed, so the media view; when nothing can show it, the toast
		shadowOf(a).clickMenuItem(2);
		// With no gallery app registered, the gallery item opens the media store's image list
		// instead.
		assertEquals("content://media/external/images/media", shadowOf(a).getNextStartedActivity().getDataString());
		// checkActivities(true) makes startActivity throw when nothing handles the intent, which
		// brings up the gallery_no_connect toast; turning it off again lets the later items start
		// their intents.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(a).clickMenuItem(2);
		assertEquals(a.getString(R.string.gallery_no_connect), ShadowToast.getTextOfLatestToast());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		// other apps, developer page, home
		shadowOf(a).clickMenuItem(4);
		// Item 4 starts a screen with type pr_list, item 3 opens a page with ACTION_VIEW, and home
		// closes the screen.
		assertEquals("pr_list", shadowOf(a).getNextStartedActivity().getStringExtra("type"));
		shadowOf(a).clickMenuItem(3);
		assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
	}

	@Test
	public void crashReportIsOfferedByMailOnNextStartOnly() throws Exception {
		// The first start sets up the handler that records the uncaught exception thrown on the
		// thread below; join waits until it has been handled.
		start();
		Thread crash = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("boom");
			}
		});
		crash.start();
		crash.join();

		// The next start finds the stored crash and offers the error report dialog.
		ActivityList a = start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error report", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String report = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The mailed report holds the app version and the exception's class and message.
		assertTrue(report, report.contains("APP VERSION: 1.0") && report.contains("IllegalStateException: boom"));

		// Clearing the dialogs first means a third start that shows no dialog proves the report
		// was offered only once.
		ShadowAlertDialog.reset();
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
