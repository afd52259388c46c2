/*
 * A CMS item set: its category, service id, purchase and charge flags, thumbnail path, item list
 * and extra info strings. Static builders produce the itemset endpoint URLs. Several of them
 * replace the authkey parameter with a debugkey one when SpCmsConfig.Debug.debugAuthKey is
 * non-empty.
 */
package jp.co.vellato.android.spcms.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.vellato.android.spcms.RestAPIOptions;
import jp.co.vellato.android.spcms.SpCmsConfig;

public class Product extends CmsBaseObject {

	/**
	 * Within this file, Category names the nested enum below, not the model Category class; new
	 * products start as NormalItem.
	 */
	private Category category = Category.NormalItem;

	private String serviceId;
	private boolean purchased;
	private List<Item> items;

	private String thumbnailPath;

	private boolean chargedProduct;

	private List<String> mExtrainfos = new ArrayList<String>(3);

	/**
	 * Returns the live list, so changes made by the caller show up here.
	 */
	public List<String> getExtrainfos() {
		return mExtrainfos;
	}

	/**
	 * Replaces the list outright; a null argument makes getExtrainfos return null.
	 */
	public void setExtrainfos(List<String> extrainfos) {
		this.mExtrainfos = extrainfos;
	}

	public void setCategoryId(Category c) {
		category = c;
	}

	public Category getCategory() {
		return category;
	}

	public final String getServiceId() {
		return serviceId;
	}

	public final void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public final boolean isPurchased() {
		return purchased;
	}

	public final void setPurchased(boolean purchased) {
		this.purchased = purchased;
	}

	public final List<Item> getItems() {
		return items;
	}

	public final void setItems(List<Item> items) {
		this.items = items;
	}

	public final String getThumbnailPath() {
		return thumbnailPath;
	}

	public final void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}

	public final boolean isChargedProduct() {
		return chargedProduct;
	}

	public final void setChargedProduct(boolean chargedProduct) {
		this.chargedProduct = chargedProduct;
	}

	/**
	 * False for both a null list and an empty one.
	 */
	public boolean hasItems() {
		return (items == null || items.size() == 0) ? false : true;
	}

	public enum Category {
		NormalItem(0), Advertisement(1);

		private int num;

		private Category(int code) {
			num = code;
		}

		public int categoryCode() {
			return this.num;
		}
	}

	/**
	 * Always uses the auth key and appends "&free=true", whatever the debug key holds.
	 */
	public static String getFetchFreeProducts(String format) {
		final StringBuilder bf = new StringBuilder();
		bf.append(SpCmsConfig.HOST);
		if (!TextUtils.isEmpty(SpCmsConfig.APP_PATH)) {
			bf.append(SpCmsConfig.APP_PATH);
		}
		bf.append("/v").append(SpCmsConfig.API_VERSION).append("/itemsets")
				.append(".").append(format).append("?authkey=")
				.append(SpCmsConfig.AUTH_KEY).append("&free=true");
		return bf.toString();
	}

	public static String fetchAllProducts(String format) {
		return fetchProductsListUrlsBase(format).toString();
	}

	/**
	 * The flag is inverted: isCharge true appends "&free=false", false appends "&free=true".
	 */
	public static String fetchAllProducts(String format, boolean isCharge) {
		final StringBuilder bf = fetchProductsListUrlsBase(format);
		bf.append("&free=").append(!isCharge);
		return bf.toString();
	}

	/**
	 * The path version here is the fixed value 1, not SpCmsConfig.API_VERSION. A non-empty debug
	 * key replaces the authkey parameter with debugkey. The builder is returned so callers can
	 * append more query parameters.
	 */
	private static StringBuilder fetchProductsListUrlsBase(String format) {
		final StringBuilder bf = new StringBuilder();
		bf.append(SpCmsConfig.HOST);
		if (!TextUtils.isEmpty(SpCmsConfig.APP_PATH)) {
			bf.append(SpCmsConfig.APP_PATH);
		}
		bf.append("/v").append(1).append("/itemsets")
				.append(".").append(format);
		if (TextUtils.isEmpty(SpCmsConfig.Debug.debugAuthKey)) {
			bf.append("?authkey=").append(SpCmsConfig.AUTH_KEY);

		} else {
			bf.append("?debugkey=").append(SpCmsConfig.Debug.debugAuthKey);
		}
		return bf;
	}

	/**
	 * Same debug key switch as the list URL, e.g. productId 12 and "json" give
	 * ".../itemsets/12.json?authkey=" + AUTH_KEY when no debug key is set.
	 */
	public static String fetchProductUrl(String format, int productId,
			RestAPIOptions options) {
		final StringBuilder bf = new StringBuilder();
		bf.append(SpCmsConfig.HOST);
		if (!TextUtils.isEmpty(SpCmsConfig.APP_PATH)) {
			bf.append(SpCmsConfig.APP_PATH);
		}
		bf.append("/v").append(SpCmsConfig.API_VERSION).append("/itemsets")
				.append("/").append(productId).append(".").append(format);
		if (TextUtils.isEmpty(SpCmsConfig.Debug.debugAuthKey)) {
			bf.append("?authkey=").append(SpCmsConfig.AUTH_KEY);
		} else {
			bf.append("?debugkey=").append(SpCmsConfig.Debug.debugAuthKey);
		}

		return bf.toString();
	}

	/**
	 * isDebugHost chooses both the host and the key together. The parameter is named authkey in
	 * either case, even when it carries the debug key.
	 */
	public static String fetchDebugProductUrl(String format, int productId,
			RestAPIOptions options) {
		String host;
		String authkey;
		if (SpCmsConfig.Debug.isDebugHost) {
			host = SpCmsConfig.Debug.debugHost;
			authkey = SpCmsConfig.Debug.debugAuthKey;
		} else {
			host = SpCmsConfig.HOST;
			authkey = SpCmsConfig.AUTH_KEY;
		}
		final StringBuilder bf = new StringBuilder();
		bf.append(host);
		if(!TextUtils.isEmpty(SpCmsConfig.APP_PATH)) {
			bf.append(SpCmsConfig.APP_PATH);
		}
		bf.append("/v")
				.append(SpCmsConfig.API_VERSION).append("/itemsets").append("/")
				.append(productId).append(".").append(format)
				.append("?authkey=").append(authkey);

		return bf.toString();
	}

	/**
	 * Adds size and the square flag after the auth key, e.g.
	 * ".../itemsets/12/thumbnail.png?authkey=...&size=120&squre=false".
	 */
	public static String fetchProductThumbnailUrl(String format,
			int productId, int size, boolean isSqure) {
		final StringBuilder bf = new StringBuilder();
		bf.append(SpCmsConfig.HOST);
		if(!TextUtils.isEmpty(SpCmsConfig.APP_PATH)) {
			bf.append(SpCmsConfig.APP_PATH);
		}
		bf.append("/v").append(SpCmsConfig.API_VERSION).append("/itemsets")
				.append("/").append(productId).append("/").append("thumbnail")
				.append(".").append(format).append("?authkey=")
				.append(SpCmsConfig.AUTH_KEY).append("&size=").append(size)
				.append("&squre=").append(isSqure);
		return bf.toString();
	}
}
