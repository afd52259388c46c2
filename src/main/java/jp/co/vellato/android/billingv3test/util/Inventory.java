/*
 * Collects purchases keyed by SKU as queryPurchases adds them; outside the package it is only
 * read.
 */
package jp.co.vellato.android.billingv3test.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 所有しているアイテムの一覧 (SKUごとの購入情報)
 */
public class Inventory {
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	void addPurchase(Purchase purchase) {
		// A second purchase with the same SKU replaces the first.
		mPurchaseMap.put(purchase.getSku(), purchase);
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	/** 購入していないSKUならnull */
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
