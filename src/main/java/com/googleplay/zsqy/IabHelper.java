/*
 * Connects to the Play Store billing service and runs purchases, owned-item queries and consumes
 * for "inapp" items, each ending in an IabResult given to a listener. The other calls use
 * mService, so startSetup must first report success. mAsyncOperation admits one operation at a
 * time. A purchase returns through an Activity result that the caller must pass to
 * handleActivityResult, while queries and consumes run on a worker thread and report on the main
 * thread.
 */
package com.googleplay.zsqy;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.*;
import android.os.*;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/** Google Play in-app billing v3 for "inapp" items, one operation at a time. */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Negative codes are made by this class, apart from the service's codes, so getResponseDesc
	 * shows them as "IabHelper error" plus the number.
	 */
	static final int REMOTE_EXCEPTION = -1001, BAD_RESPONSE = -1002, VERIFICATION_FAILED = -1003,
			SEND_INTENT_FAILED = -1004, USER_CANCELLED = -1005;
	private static final String[] RESPONSE_DESCS = { "OK", "User canceled", "Unknown", "Billing unavailable",
			"Item unavailable", "Developer error", "Error", "Item already owned", "Item not owned" };

	private final Context mContext;
	private final String mSignatureBase64;
	private IInAppBillingService mService;
	private String mAsyncOperation;
	private int mRequestCode;
	/**
	 * Set only after a buy intent was obtained, so handleActivityResult ignores results until a
	 * purchase flow has started.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response = 3; // billing unavailable
				try {
					if (mService != null)
						response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
				} catch (RemoteException e) {
					response = REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response, "Setup"));
			}

			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		// Pinned to the Play Store package; if binding fails, the listener gets 3 at once and
		// onServiceConnected never runs.
		if (!mContext.bindService(intent.setPackage("com.android.vending"), connection, Context.BIND_AUTO_CREATE))
			listener.onIabSetupFinished(new IabResult(3, "Setup"));
	}

	public IInAppBillingService getService() {
		return mService;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Throws IllegalStateException before touching the service when another operation holds
		// the flag.
		flagStartAsync("purchase");
		int response;
		try {
			Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
			response = buy.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				PendingIntent intent = buy.getParcelable("BUY_INTENT");
				// The flag stays held; handleActivityResult releases it and calls the listener
				// when the matching result arrives.
				act.startIntentSenderForResult(intent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) {
			// Any other exception, such as a failed intent sender, is reported as
			// SEND_INTENT_FAILED.
			response = e instanceof RemoteException ? REMOTE_EXCEPTION : SEND_INTENT_FAILED;
		}
		// Released before the callback so the listener can start another operation.
		flagEndAsync();
		listener.onIabPurchaseFinished(new IabResult(response, "Purchase"), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mPurchaseListener == null || requestCode != mRequestCode)
			return false;
		flagEndAsync();
		// Cancel is checked first, and a missing RESPONSE_CODE extra reads as 0. Example:
		// RESULT_OK with extra 6 gives response 6 and a null purchase.
		int response = resultCode == Activity.RESULT_CANCELED ? USER_CANCELLED
				: data == null ? BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", 0);
		Purchase purchase = null;
		if (response == BILLING_RESPONSE_RESULT_OK) {
			String json = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				// Bad JSON sets BAD_RESPONSE, but verification still runs and may replace it with
				// VERIFICATION_FAILED.
				purchase = new Purchase(json, signature);
			} catch (Exception e) {
				response = BAD_RESPONSE;
			}
			if (!verifyPurchase(mSignatureBase64, json, signature)) {
				purchase = null;
				response = VERIFICATION_FAILED;
			}
		}
		mPurchaseListener.onIabPurchaseFinished(new IabResult(response, "Purchase"), purchase);
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inv = new Inventory();
		runAsync("inventory", () -> {
			String token = null;
			// Pages through owned items: the first call passes a null token, each later call the
			// previous page's continuation token, until a page gives none.
			do {
				Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", token);
				int response = owned.getInt("RESPONSE_CODE");
				// The listener still receives inv, holding whatever earlier pages added.
				if (response != BILLING_RESPONSE_RESULT_OK)
					return response;
				List<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// Data and signature lists are paired by index; a bad signature skips the item,
				// while bad JSON ends the query as BAD_RESPONSE through runAsync.
				for (int i = 0; i < purchases.size(); i++) {
					if (verifyPurchase(mSignatureBase64, purchases.get(i), signatures.get(i)))
						inv.addPurchase(new Purchase(purchases.get(i), signatures.get(i)));
				}
				token = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (token != null);
			return BILLING_RESPONSE_RESULT_OK;
		}, result -> listener.onQueryInventoryFinished(result, inv));
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		runAsync("consume", () -> mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken()),
				result -> listener.onConsumeFinished(purchase, result));
	}

	/**
	 * The flag is taken on the calling thread, so a clash throws there; the work runs on a new
	 * thread, and the flag release and done both run on the main looper.
	 */
	private void runAsync(String operation, Callable<Integer> work, Consumer<IabResult> done) {
		flagStartAsync(operation);
		new Thread(() -> {
			int response;
			try {
				response = work.call();
			} catch (RemoteException e) {
				response = REMOTE_EXCEPTION;
			} catch (Exception e) {
				response = BAD_RESPONSE;
			}
			IabResult result = new IabResult(response, operation);
			new Handler(Looper.getMainLooper()).post(() -> {
				flagEndAsync();
				done.accept(result);
			});
		}).start();
	}

	private void flagStartAsync(String operation) {
		if (mAsyncOperation != null)
			throw new IllegalStateException(operation + " during " + mAsyncOperation);
		mAsyncOperation = operation;
	}

	public void flagEndAsync() {
		mAsyncOperation = null;
	}

	public static String getResponseDesc(int code) {
		// Example: 4 gives "Item unavailable", and -1003 gives "IabHelper error -1003".
		return code >= 0 && code < RESPONSE_DESCS.length ? RESPONSE_DESCS[code] : "IabHelper error " + code;
	}

	/**
	 * Checks SHA1withRSA over the UTF-8 bytes of the JSON with the X.509 key; any failure, such as
	 * an undecodable key or a null argument, gives false instead of throwing.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, 0))));
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, 0));
		} catch (Exception e) {
			return false;
		}
	}
}
