/*
 * Holds one purchase's signed JSON: the raw string, needed unchanged for signature checks, and the
 * parsed object for fields. The constructor throws JSONException on bad JSON, and each getter
 * gives an empty string for an absent field.
 */
package com.googleplay.zsqy;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;
	private final JSONObject mData;

	public Purchase(String json, String signature) throws JSONException {
		mOriginalJson = json;
		mSignature = signature;
		mData = new JSONObject(json);
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getOrderId() {
		return mData.optString("orderId");
	}

	public String getSku() {
		return mData.optString("productId");
	}

	public String getToken() {
		return mData.optString("purchaseToken");
	}
}
