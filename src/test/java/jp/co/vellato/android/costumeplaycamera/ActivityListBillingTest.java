/*
 * Robolectric tests of the list screen's in-app purchase setup, with the billing service
 * registered by store() or with none. Because the inventory answer arrives asynchronously,
 * startWithBilling() polls the app's log for the query-finished line while idling the main looper.
 * The tests then check the premium flag, the ad view, toasts, and whether the screen closes.
 */
package jp.co.vellato.android.costumeplaycamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.StandInBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ActivityListBillingTest {
	private final Locale mLocale = Locale.getDefault();

	@Before
	public void setUp() {
		// The locale decides which ad area the list shows, so it is fixed to the US and put back
		// in tearDown.
		Locale.setDefault(Locale.US);
	}

	@After
	public void tearDown() {
		Locale.setDefault(mLocale);
	}

	/** Starts the screen, calls setBilling and waits for the inventory answer, a success or not. */
	private static ActivityList startWithBilling(boolean success) throws InterruptedException {
		ActivityList a = Robolectric.buildActivity(ActivityList.class).setup().get();
		a.setBilling();
		// Up to 500 rounds of idling and a 10 ms sleep, about 5 seconds, let the service's answer
		// reach the main thread. The assertion after the loop fails if no answer came.
		for (int i = 0; i < 500 && !inventoryAnswered(success); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(inventoryAnswered(success));
		return a;
	}

	private static boolean inventoryAnswered(boolean success) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("vellato")) {
			// The match is a prefix of the message, with success written as "true" or "false", so
			// a line of either kind that carries more text still counts.
			if (item.msg.startsWith("onQueryInventoryFinished() isSuccess : " + success)) {
				return true;
			}
		}
		return false;
	}

	private static boolean premium(Activity a) {
		return SettingManager.getInstance(a).hasPurchasedPremium();
	}

	private static StandInBillingService store() {
		return StandInBillingService.register(RuntimeEnvironment.getApplication());
	}

	@Test
	public void setBillingWithStoreLeavesPremiumOffAndAdShown() throws Exception {
		// An empty store answers the inventory query successfully, with no premium purchase.
		store();
		ActivityList a = startWithBilling(true);
		assertFalse(premium(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
		assertFalse(a.isFinishing());
	}

	@Test
	public void unsignedPurchaseIsRefused() throws Exception {
		// The purchase is recorded with 0 as its last argument, and the inquiry is then answered
		// as a failure.
		store().recordPurchase(RuntimeEnvironment.getApplication().getPackageName(), "premium_menu", 0);
		ActivityList a = startWithBilling(false);
		assertFalse(premium(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
		assertEquals("failed inquiry", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutBillingServiceToastAndClose() {
		// No billing service is registered, so setup fails at once, without needing the looper.
		ActivityList a = Robolectric.buildActivity(ActivityList.class).setup().get();
		a.setBilling();
		assertEquals("failed to setup purchase", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void resultForAnotherRequestCodeClosesWithoutHelper() {
		ActivityList a = Robolectric.buildActivity(ActivityList.class).setup().get();
		// Request code 1 is passed while billing was never set up, and the screen must close.
		shadowOf(a).callOnActivityResult(1, Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
	}
}
