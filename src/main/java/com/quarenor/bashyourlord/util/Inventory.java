package com.quarenor.bashyourlord.util;

import java.util.HashMap;
import java.util.Map;

/** What an inventory query found: SKU details JSON and owned purchases, each by SKU. */
public class Inventory {
	public final Map<String, String> mSkuMap = new HashMap<>();
	public final Map<String, Purchase> mPurchaseMap = new HashMap<>();

	public Inventory() {
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public void addPurchase(Purchase p) {
		// There is one purchase per SKU, and a later purchase of the same SKU replaces the
		// earlier.
		mPurchaseMap.put(p.getSku(), p);
	}
}
