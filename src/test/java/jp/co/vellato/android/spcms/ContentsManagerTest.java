/*
 * Checks how ContentsManager reads SP-CMS data served by SpCmsStubServer: apk info, categories,
 * products, items, recommendations, binary items and counts. It also checks purchase state, which
 * comes from the local TransactionDatabase. One server runs for the whole class. setUp points the
 * static SpCmsConfig fields at that server before each test, because those statics are shared by
 * every test. Authentication failures come out as IOException, and unknown ids as
 * FileNotFoundException.
 */
package jp.co.vellato.android.spcms;

import static org.junit.Assert.*;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.vellato.android.extension.net.HttpDefaultConnection;
import jp.co.vellato.android.spcms.billing.Consts;
import jp.co.vellato.android.spcms.billing.transaction.PaymentTransaction;
import jp.co.vellato.android.spcms.billing.transaction.TransactionDatabase;
import jp.co.vellato.android.spcms.model.ApkInfo;
import jp.co.vellato.android.spcms.model.Category;
import jp.co.vellato.android.spcms.model.Item;
import jp.co.vellato.android.spcms.model.Product;
import jp.co.vellato.android.spcms.model.Recommend;
import jp.co.vellato.android.spcms.stub.SpCmsStubServer;

@RunWith(RobolectricTestRunner.class)
public class ContentsManagerTest {
	private static SpCmsStubServer sServer;
	private ContentsManager mManager;

	@BeforeClass
	public static void startServer() throws IOException {
		sServer = new SpCmsStubServer().start();
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	@Before
	public void setUp() {
		SpCmsConfig.HOST = sServer.getBaseUrl();
		SpCmsConfig.APP_PATH = sServer.getAppPath();
		SpCmsConfig.AUTH_KEY = sServer.getAuthKey();
		// Cleared here and again in tearDown, so a debug key set by keyRules cannot change another
		// test's requests.
		SpCmsConfig.Debug.debugAuthKey = "";
		mManager = new SpCms(RuntimeEnvironment.getApplication()).getContentsManager();
	}

	@After
	public void tearDown() {
		SpCmsConfig.Debug.debugAuthKey = "";
	}

	/**
	 * Maps each Product or Item to its id. Anything that is not a Product is cast to Item, so a
	 * list of any other type throws ClassCastException.
	 */
	private static List<Integer> ids(List<? extends Object> list) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Object o : list) {
			ids.add(o instanceof Product ? ((Product) o).getId() : ((Item) o).getId());
		}
		return ids;
	}

	@Test
	public void apkInfo() throws IOException {
		ApkInfo info = mManager.getApkInfo("json");
		assertEquals(1, info.getId());
		assertEquals("コスプレカメラの衣装コンテンツ", info.getDetail());
		assertEquals(Arrays.asList("color", "season"), info.getExtraInfoNames());
	}

	@Test
	public void categories() throws IOException {
		List<Category> categories = mManager.fetchCategories("json");
		assertEquals(2, categories.size());
		assertEquals("衣装", categories.get(0).getName());
		assertEquals(1, categories.get(0).getApkinfoId());
		assertEquals("2012-06-02T10:00:00+09:00", categories.get(1).getUpdateTime());
	}

	@Test
	public void productByIdWithItemsAndTimes() throws IOException {
		Product p = mManager.getProduct(1);
		assertEquals("costume_basic", p.getServiceId());
		assertEquals("2012-06-10T12:30:00+09:00", p.getUpdateTime());
		assertEquals("2012-05-01T09:00:00+09:00", p.getCreateTime());
		assertEquals(Arrays.asList(11, 12), ids(p.getItems()));
		assertEquals("jpeg", p.getItems().get(1).getType());
		assertEquals(Arrays.asList("blue", "青", "spring", "春", "", ""), p.getExtrainfos());
	}

	@Test
	public void allProductsLeavePaidOutUnlessAsked() throws Exception {
		// Product 2 is paid, so the default options and false both leave it out. true returns all
		// three products in id order.
		assertEquals(Arrays.asList(1, 3), ids(mManager.getAllProducts(new RestAPIOptions())));
		assertEquals(Arrays.asList(1, 3), ids(mManager.getAllProducts(false, null)));
		List<Product> all = mManager.getAllProducts(true, null);
		assertEquals(Arrays.asList(1, 2, 3), ids(all));
		assertTrue(all.get(1).isChargedProduct());
		assertEquals(Product.Category.Advertisement, all.get(2).getCategory());
		// getFetchFreeProducts only builds the URL, which is fetched here directly. The raw JSON
		// array has two entries, matching the free products 1 and 3.
		String free = HttpDefaultConnection.createHttpConnection(HttpDefaultConnection.HttpExVersion.VER_4x)
				.getRequest(Product.getFetchFreeProducts("json"));
		assertEquals(2, new JSONArray(free).length());
	}

	@Test
	public void productByServiceId() throws IOException {
		assertEquals(2, mManager.getProduct("costume_gothic").getId());
	}

	@Test
	public void itemList() throws IOException {
		List<Item> items = mManager.getItemList("json", 2);
		assertEquals(Arrays.asList(21), ids(items));
		assertEquals("ゴシックドレス", items.get(0).getName("ja"));
	}

	@Test
	public void recommendationsWithTheirProducts() throws IOException {
		Recommend r = mManager.getRecommendList().get(0);
		assertEquals("New arrivals", r.getName());
		assertEquals("新着", r.getName("ja"));
		// A recommendation keeps the server's order of products, 2 then 1, not id order, and each
		// product carries its own items.
		assertEquals(Arrays.asList(2, 1), ids(r.getProducts()));
		assertEquals(Arrays.asList(21), ids(r.getProducts().get(0).getItems()));
	}

	@Test
	public void binaryItem() throws IOException {
		// The served file sits in the items folder next to DEFAULT_DATA, and getBinaryItem must
		// return its bytes unchanged.
		byte[] jpeg = Files.readAllBytes(SpCmsStubServer.DEFAULT_DATA.toPath().resolveSibling("items/maid.jpg"));
		assertArrayEquals(jpeg, mManager.getBinaryItem(1, 12, Item.ItemType.ImageJPEG));
	}

	@Test
	public void registeredProductCount() throws IOException {
		assertEquals(3, mManager.getRegistedProductCount());
	}

	@Test
	public void purchaseFromTheTransactionDatabase() {
		// Purchase state comes from the TransactionDatabase, not the server. A PURCHASED row for
		// one product id changes the answer for that id only.
		assertFalse(mManager.isPurcahseproduct("costume_gothic"));
		PaymentTransaction t = new PaymentTransaction();
		t.productId = "costume_gothic";
		TransactionDatabase db = new TransactionDatabase(RuntimeEnvironment.getApplication());
		db.updateTransaction(t, Consts.PurchaseState.PURCHASED);
		db.close();
		assertTrue(mManager.isPurcahseproduct("costume_gothic"));
		assertFalse(mManager.isPurcahseproduct("costume_basic"));
	}

	@Test
	public void debugProductUrl() throws Exception {
		// The debug URL for id 3 returns that product's JSON object.
		String data = HttpDefaultConnection.createHttpConnection(HttpDefaultConnection.HttpExVersion.VER_4x)
				.getRequest(Product.fetchDebugProductUrl("json", 3, null));
		assertEquals("campaign_banner", new JSONObject(data).getString("service_id"));
	}

	@Test
	public void japaneseTextNullStringAndMissingItems() throws IOException {
		List<Product> all = mManager.getAllProducts(true, null);
		Product basic = all.get(0), gothic = all.get(1), campaign = all.get(2);
		assertEquals("基本の衣装", basic.getName("ja"));
		assertEquals("Basic costumes", basic.getName("en"));
		assertEquals("はじめの2着", basic.getDetail("ja"));
		// "null" in a Japanese field falls back to the default text
		assertEquals("A paid gothic dress", gothic.getDetail("ja"));
		assertEquals("Maid dress", basic.getItems().get(1).getName("ja"));
		// A product without items gives null, not an empty list, so callers should check hasItems
		// before iterating.
		assertNull(campaign.getItems());
		assertFalse(campaign.hasItems());
	}

	@Test
	public void keyRules() throws IOException {
		// With the wrong auth key, the apk info, category and product requests all fail with
		// IOException.
		SpCmsConfig.AUTH_KEY = "wrong";
		assertThrows(IOException.class, () -> mManager.getApkInfo("json"));
		assertThrows(IOException.class, () -> mManager.fetchCategories("json"));
		assertThrows(IOException.class, () -> mManager.getAllProducts(null));
		// a debug key is sent instead of the auth key for products and recommendations
		SpCmsConfig.Debug.debugAuthKey = sServer.getDebugKey();
		// AUTH_KEY is still wrong here, so these two calls succeed only because the debug key is
		// sent.
		assertEquals(3, mManager.getRegistedProductCount());
		assertEquals(1, mManager.getRecommendList().size());
	}

	@Test
	public void unknownIds() throws IOException {
		// Unknown numeric ids throw, but an unknown service id returns null, so callers must
		// handle both outcomes.
		assertThrows(FileNotFoundException.class, () -> mManager.getProduct(99));
		assertThrows(FileNotFoundException.class, () -> mManager.getItemList("json", 99));
		assertThrows(FileNotFoundException.class, () -> mManager.getBinaryItem(1, 99, Item.ItemType.ImagePNG));
		assertNull(mManager.getProduct("no_such_service"));
	}
}
