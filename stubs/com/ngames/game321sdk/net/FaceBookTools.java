package com.ngames.game321sdk.net;

import android.app.Activity;

import com.ngames.game321sdk.LoginActivity;

/** Stand-in for the 321Game SDK's Facebook share; there is no Facebook here. */
public class FaceBookTools {
	public interface ShareCallBack {
		void onSuccess();

		void onLoginFailure();

		void onFailure();
	}

	public static void shareFacebook(Activity activity, String name, String caption,
			String description, String link, ShareCallBack callBack) {
		if (LoginActivity.userId == null)
			callBack.onLoginFailure();
		else if (link == null || !link.matches("https?://[^\\s/]+\\S*"))
			callBack.onFailure();
		else
			callBack.onSuccess();
	}
}
