package com.ngames.game321sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

/** Stand-in for the 321Game SDK's login: logs in a guest and tells the app by the SDK's broadcast. */
public class LoginActivity extends Activity {
	public static String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userId = UUID.randomUUID().toString();
		sendAccount(this, "guest", null);
	}

	static void sendAccount(Activity activity, String accountType, String bind) {
		activity.sendBroadcast(new Intent("com.game321.broadcast").setPackage(activity.getPackageName())
				.putExtra("id", userId).putExtra("service_token", UUID.randomUUID().toString())
				.putExtra("account_type", accountType).putExtra("bind", bind));
		activity.finish();
	}
}
