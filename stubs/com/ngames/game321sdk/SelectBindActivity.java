package com.ngames.game321sdk;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in for the 321Game SDK's bind screen: binds the last login to Facebook. */
public class SelectBindActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LoginActivity.sendAccount(this, "facebook", "facebook");
	}
}
