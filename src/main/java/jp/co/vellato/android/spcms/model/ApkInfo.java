/*
 * Holds the names of extra info entries on top of the shared CMS fields, and builds the apkinfo
 * endpoint URL.
 */
package jp.co.vellato.android.spcms.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.vellato.android.spcms.SpCmsConfig;

public class ApkInfo extends CmsBaseObject {
	private List<String> mExtraInfoNames = new ArrayList<String>(3);

	public List<String> getExtraInfoNames() {
		return mExtraInfoNames;
	}

	public void addExtraInfoNames(String name) {
		mExtraInfoNames.add(name);
	}

	/**
	 * The auth key appears twice, as the resource name and as the query value, e.g. "/v" +
	 * API_VERSION + "/apkinfos/" + key + ".json?authkey=" + key after HOST and any APP_PATH.
	 */
	public static String fetchUrl(String format) {
		final StringBuilder bf = new StringBuilder();
		bf.append(SpCmsConfig.HOST);
		if (!TextUtils.isEmpty(SpCmsConfig.APP_PATH)) {
			bf.append(SpCmsConfig.APP_PATH);
		}
		bf.append("/v").append(SpCmsConfig.API_VERSION)
				.append("/apkinfos/").append(SpCmsConfig.AUTH_KEY).append(".").append(format)
				.append("?authkey=").append(SpCmsConfig.AUTH_KEY);
		return bf.toString();
	}

	static boolean isVarifyApk(String authKey) {
		return false;
	}
}
