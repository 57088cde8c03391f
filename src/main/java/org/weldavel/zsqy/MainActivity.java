/*
 * Connects a Unity game to Google Play billing, a login/bind SDK, Facebook sharing and AppsFlyer
 * tracking, and reports every result to the Unity object LowerAPI through UnitySendMsg. onCreate
 * registers a broadcast receiver for login and bind results, then starts billing setup without
 * waiting for it. Setup success sets iap_is_ok, and every billing entry point checks that flag.
 * Work that shows dialogs or drives the billing helper is posted to Handler fields, which run it
 * on the thread that built the activity. Arguments reach those handlers through instance fields
 * set just before the message is sent, so a second call made before the first message is handled
 * replaces the values the first would have used.
 */
package org.weldavel.zsqy;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.appsflyer.AppsFlyerLib;
import com.googleplay.zsqy.IabHelper;
import com.googleplay.zsqy.IabResult;
import com.googleplay.zsqy.Inventory;
import com.googleplay.zsqy.Purchase;
import com.googleplay.zsqy.SkuDetails;
import com.ngames.game321sdk.LoginActivity;
import com.ngames.game321sdk.SelectBindActivity;
import com.ngames.game321sdk.TopupParamActivity;
import com.ngames.game321sdk.net.FaceBookTools;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

import org.json.JSONException;

public class MainActivity extends UnityPlayerActivity {
	public static final String TAG = "MainActivity";

	// 321GAME 登陆广播接收
	private NGamesBroadcastReceiver mLoginBroadcast;
	/**
	 * Read by the receiver to route a broadcast: 1 becomes LoginEvent, and any other value becomes
	 * BindEvent, including the default 0 when neither Login nor Binding has run.
	 */
	private int actionType; // 1 登陆, 2 绑定;
	private Context mContext;

	/*****************************
	 * Google Play billing
	 *********************************/

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	private IabHelper mHelper;

	/**
	 * Stays false if billing setup fails or has not finished yet, in which case PurchaseGood shows
	 * a dialog and the other billing entry points silently do nothing.
	 */
	private boolean iap_is_ok = false;

	// 购买和消耗的商品ID
	private int purchaseGoodID;

	private String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	/**
	 * Indexes into this array are the good IDs used throughout, for example goodID 2 selects
	 * "zsqy_crystals_test_002". Index 0 is left out of price queries.
	 */
	private String[] skus = { "android.test.purchased", "zsqy_crystals_test_001",
			"zsqy_crystals_test_002", "zsqy_crystals_test_003",
			"zsqy_crystals_test_004", "zsqy_crystals_test_005",
			"zsqy_crystals_test_006", "zsqy_crystals_test_007" };
	/*
	 * 支付配置
	 */
	private IInAppBillingService billingservice;

	private String appsFlyerKey = "YOUR_APPSFLYER_DEV_KEY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// The receiver is registered here and unregistered in onDestroy, so the two must stay
		// paired. The billing helper created next is also required by onActivityResult.
		game321Init();
		iAPInit();
	}

	private void game321Init() {
		// 注册广播
		mLoginBroadcast = new NGamesBroadcastReceiver();
		IntentFilter filter = new IntentFilter("com.game321.broadcast");
		// From API 33 on, a runtime-registered receiver has to state whether it is exported;
		// RECEIVER_NOT_EXPORTED makes it ignore broadcasts from other apps.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mLoginBroadcast, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mLoginBroadcast, filter);
		}
	}

	/**
	 * A Handler built with no Looper uses the looper of the thread that creates the activity, so
	 * the share runs there whatever thread called FBShare.
	 */
	Handler shareHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			game321FBShare(shareName, shareCaption, shareDescription, shareUrl);
		}
	};
	private String shareName;
	private String shareCaption;
	private String shareDescription;
	private String shareUrl;

	private void iAPInit() {
		/*****************************
		 * GooglePlay billing *********************************/

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (result.isSuccess()) {
					iap_is_ok = true;
				}
			}
		});
	}

	/**
	 * 游戏登陆
	 */
	public void Login() {
		game321Login();
	}

	/**
	 * 游戏绑定
	 */
	public void Binding() {
		game321Binding();
	}

	/**
	 * FB分享
	 * 
	 * @param name
	 * @param caption
	 * @param description
	 * @param url
	 */
	public void FBShare(String name, String caption, String description,
			String url) {
		// The handler reads these fields when it runs, not when the message is sent, so two quick
		// calls both share the second call's values.
		shareName = name;
		shareCaption = caption;
		shareDescription = description;
		shareUrl = url;
		shareHandler.sendEmptyMessage(0);
	}

	/**
	 * 游戏登陆
	 */
	private void game321Login() {
		// Set before the SDK screen opens so that the later broadcast is reported as a login
		// result.
		actionType = 1;
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		startActivity(intent);
	}

	/**
	 * 游戏账号绑定
	 */
	private void game321Binding() {
		actionType = 2;
		Intent intent = new Intent(getApplicationContext(), SelectBindActivity.class);
		startActivity(intent);
	}

	/**
	 * 游戏支付
	 */
	private void game321Recharge() {
		Intent intent = new Intent(getApplicationContext(), TopupParamActivity.class);
		startActivity(intent);
	}

	/**
	 * FB分享
	 * 
	 * @param name
	 * @param caption
	 * @param description
	 * @param link
	 */
	private void game321FBShare(String name, String caption,
			String description, String link) {
		FaceBookTools.shareFacebook(MainActivity.this, name, caption,
				description, link, new FaceBookTools.ShareCallBack() {

					@Override
					public void onSuccess() {
						UnitySendMsg("ShareEvent", "");
						Toast.makeText(getApplicationContext(), "分享成功！",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onLoginFailure() {
						Toast.makeText(getApplicationContext(), "登錄有誤，分享失敗！",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure() {
						Toast.makeText(getApplicationContext(), "分享失敗！",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/*
	 * Purchase Flow
	 */
	public void PurchaseGood(int goodID, String payLoad) {
		// goodID is kept in purchaseGoodID because the finish listener adds it to the result
		// string.
		if (iap_is_ok) {
			purchaseGoodID = goodID;
			mHelper.flagEndAsync();
			mHelper.launchPurchaseFlow(this, skus[goodID], RC_REQUEST,
					mPurchaseFinishedListener, payLoad);
		} else {
			showMessage("提示","Google Play初始化失敗,當前無法進行支付，請確定您所在地區支援Google Play支付或重啟遊戲再試！");
		}
	}

	/*
	 * Consume Flow or Flag for End Flow
	 */
	private String endConsumeSkuID;

	public void ConsumeGood(int goodID) {
		if (iap_is_ok) {
			// IDs of 8 or more are ignored without any message.
			if (goodID < skus.length) {
				endConsumeSkuID = skus[goodID];
				endComsumeHandler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Consumption first re-queries the inventory so that it works on the Purchase object the store
	 * returns for endConsumeSkuID.
	 */
	Handler endComsumeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			mHelper.flagEndAsync();
			mHelper.queryInventoryAsync(mEndComsumeListener);
		}
	};

	/*
	 * Query Purchase Flow
	 */

	public void QueryPurchase() {
		if (iap_is_ok) {
			queryHandler.sendEmptyMessage(0);
		}
	}

	Handler queryHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			mHelper.flagEndAsync();
			mHelper.queryInventoryAsync(mGotInventoryListener);
		}
	};
	
	
	Handler queryPriceHandler = new Handler() {
		public void handleMessage(Message msg) {
			GetGoodPrice();
		}
	};

	/*
	 * Notify Purchase Results.
	 */
	Handler failHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The response code travels as the message's what value and is turned into readable
			// text here.
			showMessage("購買失敗", IabHelper.getResponseDesc(msg.what));
		}

	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "!!!!Purchase finished: " + result + ", purchase: "
					+ purchase);

			// Codes 0 and 1, and any negative code, produce no dialog, but Unity always gets
			// CannelPurchase on failure so it can leave its purchase state.
			if (result.isFailure()) {
				// only response codes above 1 (not user cancellation) are shown
				if (result.getResponse() > 1)
					failHandler.sendEmptyMessage(result.getResponse());
				
				UnitySendMsg("CannelPurchase","");
				return;
			}

			// Fields are joined by "{}" in the order JSON, signature, key, order ID, SKU, good
			// index, for example "…{}…{}…{}…{}zsqy_crystals_test_002{}2". The index comes from the
			// last PurchaseGood call.
			String purchaseInfo = purchase.getOriginalJson() + "{}"
					+ purchase.getSignature() + "{}" + base64EncodedPublicKey
					+ "{}" + purchase.getOrderId() + "{}" + purchase.getSku()
					+ "{}" + purchaseGoodID;

			UnitySendMsg("FinishedPurchase", purchaseInfo);
			Log.d(TAG, purchaseInfo);
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			// A failed consume is only logged; Unity is not told, so the item stays owned and
			// shows up again in the next QueryPurchase.
			if (result.isFailure()) {
				Log.d(TAG, "Error while consuming: " + result);
			}
		}
	};

	/**
	 * Query current finished purchases.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			if (result.isFailure()) {
				return;
			}

			// Every owned SKU is sent as its own FinishedPurchase message in the same format as a
			// new purchase, with the array index i in place of purchaseGoodID. This lets Unity
			// finish purchases that were never consumed.
			for (int i = 0; i < skus.length; i++) {
				String sku = skus[i];
				if (inventory.hasPurchase(sku)) {
					// query user inform.
					Purchase purchase = inventory.getPurchase(sku);
					String purchaseInfo = purchase.getOriginalJson() + "{}"
							+ purchase.getSignature() + "{}"
							+ base64EncodedPublicKey + "{}"
							+ purchase.getOrderId() + "{}" + sku + "{}" + i;
					UnitySendMsg("FinishedPurchase", purchaseInfo);
				}
			}
			Log.d(TAG, "Query inventory was successful.");
		}
	};
	// Listener that's called when we finish querying the inventory and flag for
	// end flow.
	IabHelper.QueryInventoryFinishedListener mEndComsumeListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			if (result.isFailure()) {
				return;
			}
			// Nothing happens if the SKU is not owned, for example when it was already consumed.
			if (inventory.hasPurchase(endConsumeSkuID)) {
				mHelper.consumeAsync(inventory.getPurchase(endConsumeSkuID),
						mConsumeFinishedListener);
			}
			Log.d(TAG, "Query inventory was successful.");
		}
	};

	public void QueryPrice() {
		if (iap_is_ok) {
			queryPriceHandler.sendEmptyMessage(0);
		}
	}
	// NOT QUERY ITEM OF skus[0]
	private void GetGoodPrice() {
		String goodsPrices = "";
		ArrayList<String> skuList = new ArrayList<String>();
		// Starts at 1, so the 7 SKUs after index 0 are queried and the price list lines up with
		// good IDs 1 to 7.
		for (int i = 1; i < skus.length; i++) {
			skuList.add(skus[i]);
		}

		billingservice = mHelper.getService();
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST",skuList);
		Bundle skuDetails;
		try {
			// Calls the billing service directly with API version 3 and type "inapp". The returned
			// list only holds the SKUs the store knows.
			skuDetails = billingservice.getSkuDetails(3, 
					getPackageName(), "inapp", querySkus);
			ArrayList<String> skuDetailsJsonList = skuDetails.getStringArrayList("DETAILS_LIST");
			
			// With no DETAILS_LIST, Unity gets no message at all, rather than an empty one.
			if(null!=skuDetailsJsonList){
				 goodsPrices = "";
				for (String thisResponse : skuDetailsJsonList) {
				    try {
						SkuDetails sdetail =new SkuDetails(thisResponse);  
						// Each price is followed by "|", so three prices give "p1|p2|p3|" with a
						// trailing separator. Entries whose JSON fails to parse are skipped, which
						// shifts the later prices left.
						goodsPrices += sdetail.getPrice()+ "|";
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				UnitySendMsg("ReceiveGoodsPrice",goodsPrices);
			}
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Helper function
	 */

	void complain(String message) {
		Log.e(TAG, "**** TrivialDrive Error: " + message);
		alert("Error: " + message);
	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);
		// Purchase flow results come back through here with RC_REQUEST, and the helper reports the
		// outcome to mPurchaseFinishedListener. Any other result goes to the superclass.
		if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showMessage(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton("确定", null).show();
	}

	@Override
	protected void onDestroy() {
		// Undoes the registration made in game321Init.
		super.onDestroy();
		// 注销广播
		unregisterReceiver(mLoginBroadcast);

	}

	/********************************************************************************************/

	private String alertTips;
	/**
	 * The dialog is built with mContext, the activity itself. Only the positive button notifies
	 * Unity, and cancel just closes the dialog.
	 */
	Handler alertHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AlertDialog.Builder build = new AlertDialog.Builder(mContext);
			build.setTitle("提示");
			build.setMessage(alertTips);
			build.setPositiveButton("確定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 通知Unity确认退出
					UnitySendMsg("KeyBackConfirm", "");
				}
			});
			build.setNegativeButton("取消", null);
			build.show();
		}
	};

	public void ShowKeyBackAlert(String showTips) {
		alertTips = showTips;
		alertHandler.sendEmptyMessage(0);
	}

	public void ExitGame() {
		gameExit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is passed to Unity, which decides whether to call ShowKeyBackAlert. No
		// default handling is invoked here.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 返回键交给Unity处理，做退出提示
			UnitySendMsg("KeyBackEvent", "");
			break;
		}
		// Returns false for every key without calling super.
		return false;
	}

	private void gameExit() {
		this.finish();
		System.exit(0);
	}

	/**************************** AppsFlyer ***************************************/

	public void AppsFlyerEventTracking(String inputEventName,
			String inputEventRecenueValue) {
		AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(),
				inputEventName, inputEventRecenueValue);
	}

	public void AppsFlyerUserID(String customerUserID) {
		AppsFlyerLib.setAppUserId(customerUserID);
	}

	public void AppsFlyerStartTracking() {
		// The key and settings are set here before sendTracking. Revenue values passed to
		// AppsFlyerEventTracking are therefore read in CNY only after this method has run.
		AppsFlyerLib.setAppsFlyerKey(appsFlyerKey);
		AppsFlyerLib.setCurrencyCode("CNY");
		AppsFlyerLib.setUseHTTPFalback(true);
		AppsFlyerLib.sendTracking(getApplicationContext());
	}

	private void UnitySendMsg(String funcName, String msg) {
		// Every result goes to the method named funcName on the Unity object LowerAPI, with a
		// single string argument.
		UnityPlayer.UnitySendMessage("LowerAPI", funcName, msg);
	}

	/**
	 * 321 Game 登陆广播接收
	 */
	class NGamesBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.game321.broadcast".equals(intent.getAction())) {
				String userID = intent.getStringExtra("id");
				String token = intent.getStringExtra("service_token");
				String userType = intent.getStringExtra("account_type");
				intent.getStringExtra("bind");

				// Both branches send the same "id|token|type" string, for example "123|abc|fb";
				// only the Unity method name differs. A missing extra appears as "null" in the
				// string.
				if (actionType == 1) {// 登录
					String loginUserInfo = userID + "|" + token + "|" + userType;
					UnitySendMsg("LoginEvent", loginUserInfo);
				} else {// 绑定
					String loginUserInfo = userID + "|" + token + "|" + userType;
					UnitySendMsg("BindEvent", loginUserInfo);
				}
				intent.getIntExtra("broadcast_type", 1);
			}
		}
	}
}
