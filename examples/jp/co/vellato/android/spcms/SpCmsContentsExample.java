/*
 * Starts SpCmsStubServer and writes its base URL, app path and auth key into the static
 * SpCmsConfig fields. It then builds SpCms on the Robolectric application and reads through its
 * ContentsManager: the categories, the products including charged ones, product 1, and each of
 * that product's items with their binary data. The server is stopped in finally even when a read
 * throws.
 */
package jp.co.vellato.android.spcms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.vellato.android.costumeplaycamera.AppLauncher;
import jp.co.vellato.android.spcms.model.Category;
import jp.co.vellato.android.spcms.model.Item;
import jp.co.vellato.android.spcms.model.Product;
import jp.co.vellato.android.spcms.stub.SpCmsStubServer;

/**
 * Starts the stand-in SP-CMS server, points SpCmsConfig at it and prints, through the SDK's
 * ContentsManager (under Robolectric, for its Context), the categories, the products (paid ones
 * too) and the items of one product.
 */
@RunWith(RobolectricTestRunner.class)
public class SpCmsContentsExample {

	public static void main(String[] args) {
		AppLauncher.runUnderRobolectric(SpCmsContentsExample.class);
	}

	@Test
	public void run() throws Exception {
		SpCmsStubServer server = new SpCmsStubServer().start();
		try {
			// These static fields are set before the SpCms below is created, and they stay set for
			// the rest of the process.
			SpCmsConfig.HOST = server.getBaseUrl();
			SpCmsConfig.APP_PATH = server.getAppPath();
			SpCmsConfig.AUTH_KEY = server.getAuthKey();
			System.out.println("== SP-CMS stand-in at " + server.getBaseUrl() + server.getAppPath());
			ContentsManager contents = new SpCms(RuntimeEnvironment.getApplication()).getContentsManager();

			System.out.println("== categories");
			for (Category c : contents.fetchCategories("json")) {
				System.out.println(c.getId() + "  " + c.getName() + "  (updated " + c.getUpdateTime() + ")");
			}
			System.out.println("== products (paid ones too)");
			// true asks for the paid products too, as the printed header says.
			for (Product p : contents.getAllProducts(true, null)) {
				System.out.println(p.getId() + "  " + p.getServiceId() + "  " + p.getName() + " / "
						+ p.getName("ja") + (p.isChargedProduct() ? "  [paid]" : "  [free]")
						+ "  " + p.getDetail("ja"));
			}
			Product product = contents.getProduct(1);
			System.out.println("== items of product " + product.getId() + " (" + product.getName("ja") + ")");
			for (Item item : contents.getItemList("json", product.getId())) {
				// Any item type other than "jpeg" is fetched as ImagePNG.
				Item.ItemType type = item.getType().equals("jpeg") ? Item.ItemType.ImageJPEG : Item.ItemType.ImagePNG;
				byte[] data = contents.getBinaryItem(product.getId(), item.getId(), type);
				System.out.println(item.getId() + "  " + item.getName() + " / " + item.getName("ja") + "  "
						+ item.getType() + ", " + data.length + " bytes");
			}
		} finally {
			server.stop();
		}
	}
}
