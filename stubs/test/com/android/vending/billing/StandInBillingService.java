/*
 * Stand-in for Google Play's in-app billing service (version 3), which can't be had here.
 * register() makes it the service that the billing bind intent reaches under Robolectric, as the
 * store app is on a device. It answers: billing supported (api version 3 and up, "inapp" and
 * "subs"), and owned items: none. Only a test's own recordPurchase() adds an owned item.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class StandInBillingService extends IInAppBillingService.Stub {
	private static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String PACKAGE = "com.android.vending";
	private final ArrayList<String> mPackages = new ArrayList<String>();
	private final ArrayList<String> mSkus = new ArrayList<String>();
	private final ArrayList<String> mPurchaseData = new ArrayList<String>();

	/** Installs the store's service in the run and returns it. */
	public static StandInBillingService register(Application app) {
		StandInBillingService service = new StandInBillingService();
		ComponentName component = new ComponentName(PACKAGE, PACKAGE + ".billing.InAppBillingService");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
		shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(ACTION));
		Intent intent = new Intent(ACTION).setPackage(PACKAGE);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service);
		return service;
	}

	/** Records that packageName owns sku in purchaseState (0 purchased, 1 cancelled, 2 refunded). */
	public synchronized void recordPurchase(String packageName, String sku, int purchaseState) {
		try {
			JSONObject o = new JSONObject();
			o.put("orderId", "standin." + (mSkus.size() + 1));
			o.put("packageName", packageName);
			o.put("productId", sku);
			o.put("purchaseTime", System.currentTimeMillis());
			o.put("purchaseState", purchaseState);
			o.put("purchaseToken", "token." + sku);
			mPackages.add(packageName);
			mSkus.add(sku);
			mPurchaseData.add(o.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		boolean ok = apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type));
		return ok ? 0 : 3; // RESULT_OK : RESULT_BILLING_UNAVAILABLE
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle b = new Bundle();
		if (isBillingSupported(apiVersion, packageName, type) != 0) {
			b.putInt("RESPONSE_CODE", 3);
			return b;
		}
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (int i = 0; i < mPurchaseData.size(); i++) {
			// Only "inapp" ever lists anything here, while Google Play also lists owned
			// subscriptions when asked for "subs".
			if (mPackages.get(i).equals(packageName) && "inapp".equals(type)) {
				skus.add(mSkus.get(i));
				data.add(mPurchaseData.get(i));
				// Google Play gives each item a signature of its purchase data; this stub gives an
				// empty one.
				signatures.add("");
			}
		}
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}
}
