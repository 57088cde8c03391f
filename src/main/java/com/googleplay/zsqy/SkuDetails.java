/*
 * Keeps only the price from a product's JSON; construction throws JSONException when price is
 * missing.
 */
package com.googleplay.zsqy;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	private final String mPrice;

	public SkuDetails(String json) throws JSONException {
		mPrice = new JSONObject(json).getString("price");
	}

	public String getPrice() {
		return mPrice;
	}
}
