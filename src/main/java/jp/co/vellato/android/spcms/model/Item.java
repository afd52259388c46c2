/*
 * An item in an item set: a type, contents and the id of its product. Static helpers build the
 * item list, item and thumbnail URLs, each as HOST, optional APP_PATH, the API version, then the
 * itemsets path and the auth key.
 */
package jp.co.vellato.android.spcms.model;

import android.text.TextUtils;

import jp.co.vellato.android.spcms.SpCmsConfig;

public class Item extends CmsBaseObject {
	private String type;
	private String contents;
	private int productId;

	public final String getType() {
		return type;
	}

	public final void setType(String type) {
		this.type = type;
	}

	public final String getContents() {
		return contents;
	}

	public final void setContents(String contents) {
		this.contents = contents;
	}

	public final int getProductId() {
		return productId;
	}

	public final void setProductId(int productId) {
		this.productId = productId;
	}

	/**
	 * Lists the items of one item set, e.g. productId 5 and "json" give
	 * ".../itemsets/5/items.json?authkey=" + AUTH_KEY.
	 */
	public static String fetchItemList(String format, int productId) {
		final StringBuilder bf = new StringBuilder();
		bf.append(SpCmsConfig.HOST);
		if(!TextUtils.isEmpty(SpCmsConfig.APP_PATH)) {
			bf.append(SpCmsConfig.APP_PATH);
		}
		bf.append("/v").append(SpCmsConfig.API_VERSION).append("/itemsets/").append(productId).append("/items").append(".")
				.append(format).append("?authkey=").append(SpCmsConfig.AUTH_KEY);
		return bf.toString();
	}

	/**
	 * The extension comes from the enum, e.g. ImagePNG, productId 5 and itemId 7 give
	 * ".../itemsets/5/items/7.png?authkey=" + AUTH_KEY.
	 */
	public static String fetchItemUrl(Item.ItemType format, int productId, int itemId) {
		final StringBuilder bf = new StringBuilder();
		bf.append(SpCmsConfig.HOST);
		if(!TextUtils.isEmpty(SpCmsConfig.APP_PATH)) {
			bf.append(SpCmsConfig.APP_PATH);
		}
		
		bf.append("/v").append(SpCmsConfig.API_VERSION).append("/itemsets/").append(productId)
				.append("/items/").append(itemId).append(".").append(format.format())
				.append("?authkey=")
				.append(SpCmsConfig.AUTH_KEY);
		return bf.toString();
	}

	/**
	 * Adds size and the square flag after the auth key; StringBuilder writes the flag as "true" or
	 * "false".
	 */
	public static String fetchItemUrl(Item.ItemType format, int productId, int itemId, int size, boolean isSqure) {
		final StringBuilder bf = new StringBuilder();
		bf.append(SpCmsConfig.HOST);
		if(!TextUtils.isEmpty(SpCmsConfig.APP_PATH)) {
			bf.append(SpCmsConfig.APP_PATH);
		}
		
		bf.append("/v").append(SpCmsConfig.API_VERSION).append("/itemsets/").append(productId)
				.append("/items/").append(itemId).append(".").append(format.format())
				.append("?authkey=")
				.append(SpCmsConfig.AUTH_KEY).append("&size=")
				.append(size).append("&squre=").append(isSqure);
		return bf.toString();
	}

	/**
	 * The extension follows "thumbnail", e.g. "jpeg" gives ".../items/7/thumbnail.jpeg?authkey=" +
	 * AUTH_KEY.
	 */
	public static String fetchThumbnailUrl(String format, int productId, int itemId) {
		final StringBuilder bf = new StringBuilder();
		bf.append(SpCmsConfig.HOST);
		if(!TextUtils.isEmpty(SpCmsConfig.APP_PATH)) {
			bf.append(SpCmsConfig.APP_PATH);
		}
		
		bf.append("/v").append(SpCmsConfig.API_VERSION).append("/itemsets/").append(productId)
				.append("/items/").append(itemId).append("/thumbnail.").append(format).append("?authkey=")
				.append(SpCmsConfig.AUTH_KEY);
		return bf.toString();
	}

	public static String fetchThumbnailUrl(String format, int productId, int itemId, int size, boolean isSqure) {
		final StringBuilder bf = new StringBuilder();
		bf.append(SpCmsConfig.HOST);
		if(!TextUtils.isEmpty(SpCmsConfig.APP_PATH)) {
			bf.append(SpCmsConfig.APP_PATH);
		}
		
		// As in the item URL overload, size and the square flag go into the query as "&size=" and
		// "&squre=", e.g. "&size=120&squre=true".
		bf.append("/v").append(SpCmsConfig.API_VERSION).append("/itemsets/").append(productId)
				.append("/items/").append(itemId).append("/thumbnail.").append(format).append("?authkey=")
				.append(SpCmsConfig.AUTH_KEY).append("&size=")
				.append(size).append("&squre=").append(isSqure);
		return bf.toString();
	}

	/**
	 * format() returns the lowercase extension that URL builders taking an ItemType use.
	 */
	public enum ItemType {
		Json("json"), Xml("xml"), zip("zip"), ImageJPEG("jpeg"), ImagePNG("png");

		private String mFormat;

		private ItemType(String format) {
			this.mFormat = format;
		}

		public String format() {
			return mFormat;
		}
	}

}
