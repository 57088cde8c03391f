/*
 * Drives MainActivity through Robolectric, calling its game-facing methods and checking the Unity
 * messages read back from the "UnityPlayer" log, plus toasts and dialogs. start hands a billing
 * service to every bindService; PaidBillingService adds owned purchases signed with a key pair
 * whose public half start puts into the activity. Worker-thread billing is awaited by polling the
 * helper's mAsyncOperation.
 */
package org.weldavel.zsqy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.*;
import android.util.Base64;

import com.android.vending.billing.BillingServiceStandIn;
import com.googleplay.zsqy.IabHelper;
import com.ngames.game321sdk.*;

import java.security.*;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String SKU = "zsqy_crystals_test_00";
	/**
	 * Served by getSkuDetails as sku to price; goods 2, 4 and 5 are unlisted, so the base service
	 * answers 4 to buying them.
	 */
	static final Map<String, String> LISTING = Map.of("android.test.purchased", "$0", SKU + 1, "$1", SKU + 3, "$3");
	/**
	 * Made on the first sign call and kept for the whole run, so every signature and publicKey
	 * share one pair.
	 */
	static KeyPair keys;

	/** The billing stand-in paid, as only a test may make it; skus[4] is signed wrong. */
	static class PaidBillingService extends BillingServiceStandIn {
		/**
		 * Example: new PaidBillingService(2, 3, 5) owns goods 2, 3, 4 and 5, and only 2, 3 and 5
		 * carry matching signatures.
		 */
		PaidBillingService(int... goods) {
			super(LISTING);
			owned = new HashMap<String, String>(Map.of(json(4), sign(json(3))));
			for (int good : goods)
				owned.put(json(good), sign(json(good)));
		}

		/**
		 * Answers OK with an empty PendingIntent for any sku, so a flow starts and its result is
		 * then fed in through onActivityResult.
		 */
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			Bundle bundle = response(0);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
					new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			// A token is a good's number, so json(token) is the owned key. Example: consuming "2"
			// from (2, 3, 5) removes it and gives 0; a second try gives 8.
			return owned.remove(json(Integer.parseInt(purchaseToken))) != null ? 0 : 8;
		}
	}

	static String sign(String data) {
		try {
			if (keys == null)
				keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(keys.getPrivate());
			signature.update(data.getBytes());
			return Base64.encodeToString(signature.sign(), 0);
		} catch (GeneralSecurityException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Needs keys, which exist only after sign has run; PaidBillingService's constructor always
	 * signs first.
	 */
	static String publicKey() {
		return Base64.encodeToString(keys.getPublic().getEncoded(), 0);
	}

	static String json(int good) {
		return "{\"orderId\":\"" + good + "\",\"productId\":\"" + SKU + good + "\",\"purchaseToken\":\"" + good + "\"}";
	}

	static String finished(int good) {
		// Fields are joined by "{}"; the fresh sign call equals the service's signature because
		// SHA1withRSA signing is deterministic.
		return "LowerAPI FinishedPurchase " + json(good) + "{}" + sign(json(good)) + "{}" + publicKey() + "{}" + good
				+ "{}" + SKU + good + "{}" + good;
	}

	static MainActivity start(BillingServiceStandIn store) {
		// store becomes the binder that every bindService in the app connects to.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(null, store);
		var controller = Robolectric.buildActivity(MainActivity.class);
		// The key is set after the activity is built but before setup runs onCreate, so its helper
		// verifies with this run's key pair.
		if (store instanceof PaidBillingService)
			ReflectionHelpers.setField(controller.get(), "base64EncodedPublicKey", publicKey());
		return controller.setup().get();
	}

	static List<String> logs(String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> lines = ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).toList();
		ShadowLog.clear();
		return lines;
	}

	static void told(String... lines) {
		assertEquals(List.of(lines), logs("UnityPlayer"));
	}

	/**
	 * Polls up to 500 rounds of 5 ms, idling the main looper each round, until the helper's flag
	 * is null; on timeout it returns without error.
	 */
	static void runAsync(MainActivity activity) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
			if (ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mHelper"), "mAsyncOperation") == null)
				return;
		}
	}

	static String open(Activity activity, Class<? extends Activity> expected) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		Robolectric.buildActivity(expected, intent).setup();
		return logs("UnityPlayer").get(0);
	}

	static ShadowAlertDialog dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void startRegistersTheReceiverAndSetsUpBilling() {
		var controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		ShadowApplication application = shadowOf(activity.getApplication());
		assertEquals(1, application.getRegisteredReceivers().size());
		// Without a store set for bindService, buying sends Unity nothing and shows the "提示"
		// dialog.
		activity.PurchaseGood(1, "");
		told();
		assertEquals("提示", dialog().getTitle());
		controller.destroy();
		assertEquals(0, application.getRegisteredReceivers().size());
	}

	@Test
	public void loginTellsLoginEvent() {
		MainActivity activity = start(null);
		activity.Login();
		// The id is the UUID that LoginActivity saved; the 36-character middle field is its random
		// service token.
		assertTrue(open(activity, LoginActivity.class).matches("LowerAPI LoginEvent " + LoginActivity.userId + "\\|.{36}\\|guest"));
	}

	// and the receiver's branch
	@Test
	public void bindingTellsBindEvent() {
		MainActivity activity = start(null);
		LoginActivity.userId = "u1";
		activity.Binding();
		assertTrue(open(activity, SelectBindActivity.class).matches("LowerAPI BindEvent u1\\|.{36}\\|facebook"));
		activity.Login();
		activity.sendBroadcast(new Intent("com.game321.broadcast").putExtra("id", "u7").putExtra("service_token", "t").putExtra("account_type", "google"));
		told("LowerAPI LoginEvent u7|t|google");
	}

	@Test
	public void fbShareNeedsALoginAndAWebLink() {
		MainActivity activity = start(null);
		LoginActivity.userId = null;
		activity.FBShare("n", "c", "d", "https://example.com");
		told();
		assertEquals("登錄有誤，分享失敗！", ShadowToast.getTextOfLatestToast());
		LoginActivity.userId = "u1";
		activity.FBShare("n", "c", "d", "example");
		told();
		assertEquals("分享失敗！", ShadowToast.getTextOfLatestToast());
		activity.FBShare("n", "c", "d", "https://example.com");
		told("LowerAPI ShareEvent ");
		assertEquals("分享成功！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backKeyAsksTheGameAndTheAlertConfirms() {
		MainActivity activity = start(null);
		// The key only tells the game; the alert appears once the game calls ShowKeyBackAlert, and
		// only its positive button sends KeyBackConfirm.
		activity.onKeyDown(4, null); // KEYCODE_BACK
		activity.ShowKeyBackAlert("Quit?");
		told("LowerAPI KeyBackEvent ");
		assertEquals("Quit?", dialog().getMessage());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		told();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		told("LowerAPI KeyBackConfirm ");
	}

	@Test
	public void exitGameFinishesAndExitsWithZero() {
		MainActivity activity = start(null);
		// Allows everything but exit, turning System.exit into an exception that carries the
		// status; it is removed afterwards.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			activity.ExitGame();
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		}
		System.setSecurityManager(null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void appsFlyerGetsKeyCurrencyUserAndEvents() {
		MainActivity activity = start(null);
		activity.AppsFlyerUserID("p7");
		activity.AppsFlyerStartTracking();
		activity.AppsFlyerEventTracking("buy", "6.99");
		String carried = " key=YOUR_APPSFLYER_DEV_KEY currency=CNY userId=p7";
		assertEquals(List.of("launch=" + carried, "buy=6.99" + carried), logs("AppsFlyerLib"));
	}

	@Test
	public void unpaidStoreListsPricesCancelsPurchasesAndOwnsNothing() throws Exception {
		MainActivity activity = start(new BillingServiceStandIn(LISTING));
		activity.QueryPrice();
		told("LowerAPI ReceiveGoodsPrice $1|$3|");
		// Sku 1 is listed, so the base service answers 1 (user canceled): Unity hears of a cancel
		// and no dialog shows.
		activity.PurchaseGood(1, "");
		told("LowerAPI CannelPurchase ");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Sku 2 is unlisted, so the answer is 4, giving the failure dialog with
		// getResponseDesc(4); the store owns nothing.
		activity.PurchaseGood(2, "");
		activity.QueryPurchase();
		runAsync(activity);
		told("LowerAPI CannelPurchase ");
		assertEquals("購買失敗", dialog().getTitle());
		assertEquals(IabHelper.getResponseDesc(4), dialog().getMessage());
	}

	// and handleActivityResult's branches, and the placeholder key
	@Test
	public void paidPurchaseTellsFinishedPurchase() {
		MainActivity activity = start(new PaidBillingService());
		Intent paid = new Intent().putExtra("INAPP_PURCHASE_DATA", json(3)).putExtra("INAPP_DATA_SIGNATURE", sign(json(4)));
		activity.PurchaseGood(3, "");
		// Request code 1 isn't RC_REQUEST, so it is ignored and the flow stays open for the next
		// result.
		activity.onActivityResult(1, Activity.RESULT_OK, paid);
		// Good 3's JSON with good 4's signature fails verification and reads as a cancel.
		activity.onActivityResult(MainActivity.RC_REQUEST, Activity.RESULT_OK, paid);
		activity.PurchaseGood(3, "");
		activity.onActivityResult(MainActivity.RC_REQUEST, Activity.RESULT_CANCELED, null);
		activity.PurchaseGood(3, "");
		activity.onActivityResult(MainActivity.RC_REQUEST, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
		activity.PurchaseGood(3, "");
		// Replacing the signature with good 3's own makes the fourth flow verify and tell
		// finished(3).
		activity.onActivityResult(MainActivity.RC_REQUEST, Activity.RESULT_OK, paid.putExtra("INAPP_DATA_SIGNATURE", sign(json(3))));
		String cancel = "LowerAPI CannelPurchase ";
		told(cancel, cancel, cancel, finished(3));
		assertFalse(IabHelper.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", json(3), sign(json(3))));
	}

	@Test
	public void queryPurchaseTellsVerifiedOwnedSkusThatConsumeGoodLeaves() throws Exception {
		MainActivity activity = start(new PaidBillingService(2, 3, 5));
		activity.ConsumeGood(8);
		activity.ConsumeGood(1);
		runAsync(activity);
		// Consuming good 2 leaves 3, 4 and 5 owned; 4 fails verification, so the query tells only
		// 3 and 5.
		activity.ConsumeGood(2);
		runAsync(activity);
		activity.QueryPurchase();
		runAsync(activity);
		told(finished(3), finished(5));
	}
}
