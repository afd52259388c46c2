/*
 * A recommendation block holding a published flag and a product list, plus the URL of the
 * recommends endpoint.
 */
package jp.co.vellato.android.spcms.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.vellato.android.spcms.SpCmsConfig;

public class Recommend extends CmsBaseObject {

	/**
	 * New objects count as published and start with an empty, non-null product list.
	 */
	private boolean mPublished = true;
	private List<Product> mProducts = new ArrayList<Product>();

	public final boolean isPublished() {
		return mPublished;
	}

	public final void setmPublished(boolean published) {
		this.mPublished = published;
	}

	public final List<Product> getProducts() {
		return mProducts;
	}

	public final void setProducts(List<Product> products) {
		this.mProducts = products;
	}
	
	/**
	 * False when the list has been set to null or is empty.
	 */
	public final boolean hasProduct() {
		return (mProducts != null 
				&& mProducts.size() > 0) ? true : false;
	}

	/**
	 * When the debug key is empty the auth key is sent as "authkey"; otherwise the debug key is
	 * sent as "debugkey", e.g. ".../recommends.json?debugkey=" + key.
	 */
	public final static String fetchUrl(String format) {
		final StringBuilder bf = new StringBuilder();
		bf.append(SpCmsConfig.HOST);
		if (!TextUtils.isEmpty(SpCmsConfig.APP_PATH)) {
			bf.append(SpCmsConfig.APP_PATH);
		}
		bf.append("/v").append(SpCmsConfig.API_VERSION).append("/recommends.").append(format);
		if(TextUtils.isEmpty(SpCmsConfig.Debug.debugAuthKey)) {
			bf.append("?authkey=").append(SpCmsConfig.AUTH_KEY);
		} else {
			bf.append("?debugkey=").append(SpCmsConfig.Debug.debugAuthKey);
		}
		return bf.toString();
	}

}
