/*
 * Checks that a paid purchase reaches the Chartboost and MobileAppTracking trackers when their
 * envars set trackIap. It watches their log output through Robolectric's ShadowLog, since no
 * callback reports it.
 */
package galnofen.android.plugins;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import galnofen.android.iap.google.impl.util.IabHelper;
import galnofen.android.virtualstore.PurchaseStatusCallback;
import galnofen.android.virtualstore.StoreTestBase;

/** A paid store purchase is tracked by the ad networks whose envars ask for it. */
public class IapTrackingTest extends StoreTestBase {

	private static boolean logged(String tag, String text) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
	}

	@Test
	public void chartboostAndMobileAppTrackingTrackAPaidPurchase() throws Exception {
		JSONObject envars = server.app("galnofen.example").getJSONObject("envars");
		envars.put("chartboost", new JSONObject("{'appId':'a','appSecret':'s','trackIap':true}"));
		envars.put("mobileapptracking", new JSONObject("{'advertiserId':'adv1','appKey':'k','trackIap':true}"));
		// Play lists sku.gold at 890000 micros, that is 0.89 EUR, so the trackers have a real
		// price to pass on.
		IabHelper.testSkuDetails("inapp", "{'productId': 'sku.gold', 'price': '€0,89', 'title': 'Gold', 'price_currency_code': 'EUR', 'price_amount_micros': 890000}");
		bootStore();
		// Owning the SKU before the purchase makes Play's flow return it as paid.
		IabHelper.testOwn("inapp", receipt("sku.gold", 0, "t9"), "sig");
		listen(PurchaseStatusCallback.class);
		store().purchase("gold_100", controller.get());
		// Polls until both lines appear. Chartboost's line names the package id;
		// MobileAppTracker's names the store SKU and quantity.
		await(() -> logged("Chartboost", "google play purchase gold_100") && logged("MobileAppTracker", "action purchase [sku.gold x1"));
	}
}
