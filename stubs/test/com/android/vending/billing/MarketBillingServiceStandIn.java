/*
 * Stand-in for Google Play's in-app billing service (version 2), which can't be had here.
 * It answers the app's binder requests and sends the store's broadcasts back to the app:
 * billing is supported for "inapp" and "subs"; a purchase request gives a buy page and
 * RESULT_OK but buys nothing (unpaid). Only a test's own setPurchaseState call records an
 * order; restore returns the orders so recorded (none by default).
 * Register it with shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
 * MarketBillingServiceStandIn.bindIntent(), MarketBillingServiceStandIn.COMPONENT, standIn).
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingServiceStandIn extends IMarketBillingService.Stub {
	public static final ComponentName COMPONENT = new ComponentName("com.android.vending",
			"com.android.vending.billing.MarketBillingService");
	private static final int RESULT_OK = 0, RESULT_BILLING_UNAVAILABLE = 3, RESULT_DEVELOPER_ERROR = 5;

	private final Context mContext;
	private long mNextId = 1;
	/** orders by product id, as recorded by setPurchaseState */
	private final Map<String, JSONObject> mOrders = new LinkedHashMap<String, JSONObject>();
	/** orders not yet confirmed, by notification id */
	private final Map<String, JSONObject> mNotifications = new LinkedHashMap<String, JSONObject>();

	public MarketBillingServiceStandIn(Context context) {
		mContext = context;
	}

	/** The intent the app binds with. */
	public static Intent bindIntent() {
		return new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
	}

	/**
	 * A test's own call: the order of productId gets purchaseState (0 purchased, 1 canceled,
	 * 2 refunded) and the app is told by IN_APP_NOTIFY.
	 */
	public void setPurchaseState(String productId, int purchaseState) {
		try {
			long id = mNextId++;
			JSONObject order = new JSONObject().put("notificationId", "n" + id).put("orderId", "o" + id)
					.put("packageName", mContext.getPackageName()).put("productId", productId)
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", purchaseState);
			mOrders.put(productId, order);
			mNotifications.put("n" + id, order);
			send(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n" + id));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		Bundle response = new Bundle();
		long requestId = mNextId++;
		int code = RESULT_OK;
		if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			String type = request.getString("ITEM_TYPE", "inapp");
			code = "inapp".equals(type) || "subs".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
		} else if ("REQUEST_PURCHASE".equals(method)) {
			Intent buyPage = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
					.putExtra("ITEM_ID", request.getString("ITEM_ID"));
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(mContext, (int) requestId, buyPage,
					PendingIntent.FLAG_IMMUTABLE));
		} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
			JSONArray orders = new JSONArray();
			for (String id : request.getStringArray("NOTIFY_IDS")) {
				if (mNotifications.containsKey(id)) {
					orders.put(mNotifications.get(id));
				}
			}
			sendOrders(request.getLong("NONCE"), orders);
		} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
			for (String id : request.getStringArray("NOTIFY_IDS")) {
				mNotifications.remove(id);
			}
		} else if ("RESTORE_TRANSACTIONS".equals(method)) {
			JSONArray orders = new JSONArray();
			for (JSONObject order : mOrders.values()) {
				orders.put(order);
			}
			if (orders.length() > 0) {
				sendOrders(request.getLong("NONCE"), orders);
			}
		} else {
			code = RESULT_DEVELOPER_ERROR;
		}
		response.putInt("RESPONSE_CODE", code);
		if (!"CHECK_BILLING_SUPPORTED".equals(method)) {
			response.putLong("REQUEST_ID", requestId);
			send(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", requestId)
					.putExtra("response_code", code));
		}
		return response;
	}

	private void sendOrders(long nonce, JSONArray orders) {
		try {
			String data = new JSONObject().put("nonce", nonce).put("orders", orders).toString();
			// Google Play sends a signature of inapp_signed_data here; this stub always sends an
			// empty string instead.
			send(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", data)
					.putExtra("inapp_signature", ""));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void send(Intent intent) {
		mContext.sendBroadcast(intent.setPackage(mContext.getPackageName()));
	}
}
