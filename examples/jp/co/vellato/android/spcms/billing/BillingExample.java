/*
 * Under Robolectric, points SpCmsConfig at SpCmsStubServer and registers
 * MarketBillingServiceStandIn as the service bound for its bind intent, so the SDK's
 * BillingServiceManager talks to it. It checks support, requests costume_gothic and prints the
 * Intent the SDK asked to start, then restores transactions, waits for onRestoreTransactionHistory
 * and prints the purchased transactions. The observer's callbacks are printed as they come; idle()
 * runs queued main-looper work after each request.
 */
package jp.co.vellato.android.spcms.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.MarketBillingServiceStandIn;

import java.util.Map;

import jp.co.vellato.android.costumeplaycamera.AppLauncher;
import jp.co.vellato.android.spcms.BillingServiceManager;
import jp.co.vellato.android.spcms.SpCms;
import jp.co.vellato.android.spcms.SpCmsConfig;
import jp.co.vellato.android.spcms.billing.transaction.PaymentTransaction;
import jp.co.vellato.android.spcms.stub.SpCmsStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * In-app billing of the SP-CMS SDK under Robolectric, against the stand-in billing store and the
 * stand-in SP-CMS server: check support, request a purchase (the buy page is asked for; nothing is
 * bought), restore the transactions, print the purchased transactions.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {
	/**
	 * Set by onRestoreTransactionHistory and polled by the wait loop; volatile so a write from
	 * whichever thread runs the callback is seen by the loop.
	 */
	private volatile boolean restored;

	public static void main(String[] args) {
		AppLauncher.runUnderRobolectric(BillingExample.class);
	}

	@Test
	public void run() throws Exception {
		SpCmsStubServer server = new SpCmsStubServer().start();
		SpCmsConfig.HOST = server.getBaseUrl();
		SpCmsConfig.APP_PATH = server.getAppPath();
		SpCmsConfig.AUTH_KEY = server.getAuthKey();
		Application app = RuntimeEnvironment.getApplication();
		// From here on, bindService with this intent connects Robolectric's application to this
		// service instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(MarketBillingServiceStandIn.bindIntent(),
				MarketBillingServiceStandIn.COMPONENT, new MarketBillingServiceStandIn(app));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		SpCms spCms = new SpCms(activity);
		BillingServiceManager billing = spCms.createBillingService(activity);
		billing.registBillingObserver(new BillingObserver(activity) {
			public void onBillingSupported(boolean supported, BillingItemType itemType) {
				System.out.println("billing supported for " + itemType.itemStr() + ": " + supported);
			}

			public void onPurchaseStateChange(Consts.PurchaseState state, String productId, int quantity,
					long purchaseTime, String developerPayload) {
				System.out.println("purchase state of " + productId + ": " + state + " (quantity " + quantity + ")");
			}

			public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode code) {
				System.out.println("purchase request of " + request.mProductId + ": " + code);
			}

			public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
					Consts.ResponseCode code) {
				System.out.println("restore request: " + code);
			}

			public void onRestoreTransactionHistory(int count) {
				System.out.println("restored transactions: " + count);
				restored = true;
			}
		});
		try {
			billing.checkBillingSupported(BillingItemType.ItemTypeInApp);
			idle();
			billing.requestPurchase("costume_gothic", BillingItemType.ItemTypeInApp, null);
			idle();
			// The Intent the purchase request asked to start, if any; null when none was started,
			// and then printed as null.
			Intent buyPage = shadowOf(activity).getNextStartedActivity();
			System.out.println("buy page asked for: " + (buyPage == null ? null : buyPage.getAction()));
			System.out.println("bought costume_gothic: " + spCms.getContentsManager().isPurcahseproduct("costume_gothic"));

			billing.restoreTransactions();
			// Waits at most 500 rounds of 10 ms (about 5 s); unlike TwitterManagerExample's await
			// it does not fail on timeout and prints whatever has been restored.
			for (int i = 0; i < 500 && !restored; i++) {
				idle();
				Thread.sleep(10);
			}
			Map<String, PaymentTransaction> purchased = billing.getPurchasedTransaction();
			System.out.println("purchased transactions: " + purchased.size());
			for (PaymentTransaction t : purchased.values()) {
				System.out.println("  " + t.productId + " quantity " + t.quantity);
			}
		} finally {
			// The observer and the server are torn down even when a step above throws.
			billing.unregistBillingObserver();
			server.stop();
		}
	}

	/**
	 * Runs every task now queued on the main looper, delivering callbacks posted there.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
