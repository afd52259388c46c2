/*
 * Runs BillingServiceManager end to end against MarketBillingServiceStandIn, which Robolectric
 * hands back when the app binds the billing intent. Every observer callback is recorded as a
 * string in events. Tests change purchase states from the store side and then wait with
 * awaitEvent. Results are read through getPurchasedTransaction and through a new ContentsManager
 * that reads the transaction database. Restore tests call serve first so that restore can read the
 * product list from SpCmsStubServer. tearDown stops that server only if it was started.
 */
package jp.co.vellato.android.spcms.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.android.vending.billing.MarketBillingServiceStandIn;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.vellato.android.spcms.BillingServiceManager;
import jp.co.vellato.android.spcms.ContentsManager;
import jp.co.vellato.android.spcms.SpCms;
import jp.co.vellato.android.spcms.SpCmsConfig;
import jp.co.vellato.android.spcms.SpcmsSdkSetting;
import jp.co.vellato.android.spcms.billing.transaction.PaymentTransaction;
import jp.co.vellato.android.spcms.stub.SpCmsStubServer;

import org.junit.After;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingServiceTest {
	/**
	 * CopyOnWriteArrayList because callbacks on a worker thread append while the test thread
	 * reads.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private Application app;
	private Activity activity;
	private MarketBillingServiceStandIn store;
	private SpCms spCms;
	private BillingServiceManager billing;
	private SpCmsStubServer server;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		store = new MarketBillingServiceStandIn(app);
		// Binding the intent from bindIntent resolves to the store object under COMPONENT, so the
		// billing service talks to it in-process.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(MarketBillingServiceStandIn.bindIntent(),
				MarketBillingServiceStandIn.COMPONENT, store);
		// setup() takes the activity through create, start and resume. The activity is then used
		// as the context and to capture the activities it starts.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		spCms = new SpCms(activity);
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	/** Restore reads the product list from the SP-CMS server: the stand-in one on 127.0.0.1. */
	private void serve() throws Exception {
		server = new SpCmsStubServer().start();
		SpCmsConfig.HOST = server.getBaseUrl();
		SpCmsConfig.APP_PATH = server.getAppPath();
		SpCmsConfig.AUTH_KEY = server.getAuthKey();
	}

	/** The app's way in: createBillingService and an observer that writes down what it is told. */
	private void start() {
		billing = spCms.createBillingService(activity);
		billing.registBillingObserver(new BillingObserver(activity) {
			public void onBillingSupported(boolean supported, BillingItemType itemType) {
				// itemStr gives "inapp" for ItemTypeInApp, as the event awaited in
				// checkSupportTellsObserverAndStoresSetting shows.
				events.add("supported " + supported + " " + itemType.itemStr());
			}

			public void onPurchaseStateChange(Consts.PurchaseState state, String productId, int quantity,
					long purchaseTime, String developerPayload) {
				// The quantity recorded is the one reported in this callback: 1 on a first
				// purchase, 0 on a repeat, a refund or a cancel.
				events.add("state " + state + " " + productId + " " + quantity);
			}

			public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode code) {
				events.add("request " + request.mProductId + " " + code);
			}

			public void onRestoreTransactionHistory(int err) {
				events.add("history " + err);
			}

			public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
					Consts.ResponseCode code) {
				events.add("restore " + code);
			}
		});
	}

	/** Runs the main looper until the observer has been told `event` (purchase states come from a worker thread). */
	private void awaitEvent(String event) throws InterruptedException {
		// At most 500 rounds of 10 ms, about 5 seconds. The failure message lists every event
		// heard.
		for (int i = 0; i < 500 && !events.contains(event); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(events + " lacks " + event, events.contains(event));
	}

	/**
	 * A new ContentsManager on each call, so each answer reflects the database as it is now.
	 */
	private boolean purchased(String productId) {
		return new ContentsManager(app).isPurcahseproduct(productId);
	}

	@Test
	public void checkSupportTellsObserverAndStoresSetting() throws Exception {
		start();
		// The supported result is also stored in SpcmsSdkSetting, and isSupportMaket reads it
		// back.
		assertTrue(billing.checkBillingSupported(BillingItemType.ItemTypeInApp));
		awaitEvent("supported true inapp");
		assertTrue(spCms.isSupportMaket(BillingItemType.ItemTypeInApp));
		assertTrue(SpcmsSdkSetting.getInstance(app).isSupportedCheckComplete(BillingItemType.ItemTypeInApp));
	}

	@Test
	public void unregisteredObserverHearsNothing() throws Exception {
		start();
		// Once the observer is unregistered, nothing is recorded, even after the looper idles.
		billing.unregistBillingObserver();
		billing.checkBillingSupported(BillingItemType.ItemTypeSubscription);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, events.size());
	}

	@Test
	public void purchaseRequestOpensBuyPageButBuysNothing() throws Exception {
		start();
		// The request gets RESULT_OK and starts the PURCHASE activity, yet no transaction exists
		// until the store sets a state.
		assertTrue(billing.requestPurchase("p1", BillingItemType.ItemTypeInApp, "http://127.0.0.1/p1"));
		awaitEvent("request p1 RESULT_OK");
		assertEquals("com.android.vending.billing.PURCHASE",
				shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(billing.getPurchasedTransaction().isEmpty());
		assertFalse(purchased("p1"));
	}

	@Test
	public void completedPurchaseIsStoredAndReported() throws Exception {
		start();
		billing.requestPurchase("p1", BillingItemType.ItemTypeInApp, null);
		// State codes map as the awaited events show: 0 is PURCHASED, 1 is CANCELED, 2 is
		// REFUNDED.
		store.setPurchaseState("p1", 0);
		awaitEvent("state PURCHASED p1 1");
		PaymentTransaction t = billing.getPurchasedTransaction().get("p1");
		assertEquals(1, t.quantity);
		assertTrue(purchased("p1"));
	}

	@Test
	public void secondPurchaseKeepsStoredQuantityAndReportsZero() throws Exception {
		start();
		store.setPurchaseState("p1", 0);
		awaitEvent("state PURCHASED p1 1");
		// A second PURCHASED for the same product reports quantity 0 and leaves the stored
		// quantity at 1.
		store.setPurchaseState("p1", 0);
		awaitEvent("state PURCHASED p1 0");
		assertEquals(1, billing.getPurchasedTransaction().get("p1").quantity);
	}

	@Test
	public void refundKeepsTheRowAndCancelRemovesIt() throws Exception {
		start();
		store.setPurchaseState("p1", 0);
		awaitEvent("state PURCHASED p1 1");
		store.setPurchaseState("p1", 2);
		awaitEvent("state REFUNDED p1 0");
		// A refund keeps the row, so the product still counts as purchased. Only a cancel removes
		// it.
		assertTrue(purchased("p1"));
		store.setPurchaseState("p1", 1);
		awaitEvent("state CANCELED p1 0");
		assertFalse(purchased("p1"));
	}

	@Test
	public void restoreReportsResponseThenHistory() throws Exception {
		serve();
		// Cleared first so that the completed restore can be seen setting it back to true.
		SpcmsSdkSetting.getInstance(app).setRestoreComplete(false);
		start();
		assertTrue(billing.restoreTransactions());
		awaitEvent("history 0");
		// The restore response arrives before the history callback.
		assertEquals("restore RESULT_OK", events.get(0));
		assertTrue(SpcmsSdkSetting.getInstance(app).isRestoreCompleted());
	}

	@Test
	public void restoreStoresOnlyProductsTheServerLists() throws Exception {
		serve();
		// bought before this app listens (another device): only restore brings them
		store.setPurchaseState("costume_gothic", 0);
		store.setPurchaseState("not_listed", 0);
		start();
		billing.restoreTransactions();
		awaitEvent("history 2");
		// Both products were owned in the store, but only costume_gothic is in the server's
		// product list, so only it is stored.
		assertEquals(Collections.singleton("costume_gothic"), billing.getPurchasedTransaction().keySet());
	}
}
