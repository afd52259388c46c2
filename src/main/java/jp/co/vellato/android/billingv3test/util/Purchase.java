/*
 * Parses one purchase JSON string from the billing service into its SKU and purchase state.
 */
package jp.co.vellato.android.billingv3test.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入情報 (課金サービスが返すINAPP_PURCHASE_DATAのJSON)
 */
public class Purchase {
	private final String mSku;
	private final int mPurchaseState;

	Purchase(String json) throws JSONException {
		JSONObject purchase = new JSONObject(json);
		// A missing productId throws JSONException, which queryInventoryAsync reports as
		// IABHELPER_BAD_RESPONSE.
		mSku = purchase.getString("productId");
		// optInt gives 0 when the key is absent, which getPurchaseState documents as purchased.
		mPurchaseState = purchase.optInt("purchaseState");
	}

	public String getSku() {
		return mSku;
	}

	/** 0: 購入済み, 1: キャンセル, 2: 返金 */
	public int getPurchaseState() {
		return mPurchaseState;
	}
}
