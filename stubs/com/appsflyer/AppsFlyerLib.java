/*
 * Stores key, currency and user id statically and appends them to every logged event.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

/** Stand-in for the AppsFlyer SDK: logs each tracking call; sends nothing. */
public class AppsFlyerLib {
	private static String key, currency, userId;

	public static void setAppsFlyerKey(String appsFlyerKey) {
		key = appsFlyerKey;
	}

	public static void setCurrencyCode(String currencyCode) {
		currency = currencyCode;
	}

	public static void setUseHTTPFalback(boolean useHTTPFallback) {
		// nothing is sent here
	}

	public static void setAppUserId(String appUserId) {
		userId = appUserId;
	}

	public static void sendTracking(Context context) {
		sendTrackingWithEvent(context, "launch", "");
	}

	public static void sendTrackingWithEvent(Context context, String name, String value) {
		Log.i("AppsFlyerLib", name + "=" + value + " key=" + key + " currency=" + currency + " userId=" + userId);
	}
}
