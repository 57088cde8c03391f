package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/** Stand-in for the Play Store's billing service: serves a listing (sku to price), answers unpaid. */
public class BillingServiceStandIn extends IInAppBillingService.Stub {
	private final Map<String, String> listing;

	public BillingServiceStandIn(Map<String, String> listing) {
		this.listing = listing;
	}

	protected static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3; // 3: billing unavailable
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
		Bundle bundle = response(0);
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
			if (listing.containsKey(sku))
				details.add(new JSONObject(Map.of("productId", sku, "type", type, "price", listing.get(sku),
						"title", sku)).toString());
		}
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	/**
	 * Gives no BUY_INTENT, unlike the Play Store for an available item.
	 */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
		return response(listing.containsKey(sku) ? 1 : 4); // user canceled, item unavailable
	}

	// owned purchases' JSON to signature: none here
	protected Map<String, String> owned = Map.of();

	/**
	 * Ignores the token and returns every owned item in one page; the Play Store may page them
	 * with INAPP_CONTINUATION_TOKEN.
	 */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.keySet()));
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(owned.values()));
		return bundle;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return 8; // item not owned
	}
}
