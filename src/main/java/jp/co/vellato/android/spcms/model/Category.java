/*
 * A category record filled from a JSON object, plus the URL of the categories list endpoint.
 */
package jp.co.vellato.android.spcms.model;

import android.text.TextUtils;

import jp.co.vellato.android.spcms.SpCmsConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represent categories.
 */
public class Category extends CmsBaseObject {
	public static final int NON_CATEGORY = 0;
	public static final int AD_CATEGORY = 1;
	
  	private int mApkinfoId;
	
	public void setApkinfoId(int id) {
		mApkinfoId = id;
	}
	public int getApkinfoId() {
		return mApkinfoId;
	}
	
	/**
	 * getInt and getString throw JSONException on a missing or mistyped key. Fields are set in
	 * this order, so a failure on "updated_at" leaves the apkinfo id and name already changed.
	 */
	public void setCategory(JSONObject json) throws JSONException {
		mApkinfoId = json.getInt("apkinfo_id");
		setName(json.getString("category_name"));
		setUpdateTime(json.getString("updated_at"));
		setId(json.getInt("id"));
	}
	
	/**
	 * The format is the extension, e.g. "json" gives ".../categories.json?authkey=" + AUTH_KEY.
	 */
	public static String categoryUrl(String format) {
		final StringBuilder bf = new StringBuilder();
		bf.append(SpCmsConfig.HOST);
		if (!TextUtils.isEmpty(SpCmsConfig.APP_PATH)) {
			bf.append(SpCmsConfig.APP_PATH);
		}
		bf.append("/v").append(SpCmsConfig.API_VERSION).append("/categories.").append(format)
				.append("?authkey=").append(SpCmsConfig.AUTH_KEY);
		return bf.toString();
	}
	
}
