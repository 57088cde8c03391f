/*
 * Maps product id to the verified Purchase added by queryInventoryAsync; a later purchase with the
 * same sku replaces the earlier one.
 */
package com.googleplay.zsqy;

import java.util.HashMap;

public class Inventory {
	private final HashMap<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return mPurchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	void addPurchase(Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}
}
