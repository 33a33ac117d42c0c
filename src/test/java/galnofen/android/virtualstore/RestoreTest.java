/*
 * Checks restore, redemption of purchases Play already holds at setup, and the subscription check.
 * Each case sets Play's owned SKUs, then reads the reply from recorded callbacks or server
 * requests.
 */
package galnofen.android.virtualstore;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import galnofen.android.appevent.impl.TrackIapCallback;
import galnofen.android.iap.google.impl.util.IabHelper;

public class RestoreTest extends StoreTestBase {

	@SuppressWarnings("unchecked")
	private static String ids(Object list) {
		// Lists the package ids of a reply, for example "[vip_pass]".
		return ((List<ProductPackage>) list).stream().map(ProductPackage::getPackageId).toList().toString();
	}

	@Test
	public void restoreGivesTheOwnedNonConsumablePackages() throws Exception {
		bootStore();
		IabHelper.testOwn("inapp", receipt("sku.vip", 0, "t5"), "sig");
		IabHelper.testOwn("inapp", receipt("sku.gold", 0, "t6"), "sig");
		listen(PurchaseStatusCallback.class);
		listen(TrackIapCallback.class);
		store().restorePurchases();
		Object[] a = awaitCall("onProductPackagesRestore");
		// Only the non-consumable is restored; the owned consumable gold is left out.
		assertEquals("[vip_pass]", ids(a[0]));
		assertNull(a[1]);
		// Tracking gets the restored ids, and the back end records a restore event.
		assertEquals("{skus=[vip_pass]}", awaitCall("onRestoreEventComplete")[0].toString());
		await(() -> {
			try {
				return events().contains("galnofen:iap:restoreRequested");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void anOwnedPurchaseFoundAtSetupIsRedeemedOnceAndConsumed() throws Exception {
		// Owned before boot, so setup finds both and reports them with iapReportRedeem.
		IabHelper.testOwn("inapp", receipt("sku.gold", 0, "t7"), "sig");
		IabHelper.testOwn("inapp", receipt("sku.vip", 0, "t8"), "sig");
		bootStore();
		awaitRequest("iapReportRedeem");
		listen(ProductMessageCallback.class);
		await(() -> calls.size() == 2);
		assertTrue(calls.toString().contains("gold") && calls.toString().contains("vip"));
		// gold is consumed once its goods are given; vip stays owned.
		await(() -> !IabHelper.testOwns("sku.gold"));
		assertTrue(IabHelper.testOwns("sku.vip"));

		galnofen.android.Galnofen.purgeInstance(); // the non-consumable is reported again, its goods not given again
		calls.clear();
		bootStore();
		// The second boot reports vip again, two reports in all.
		await(() -> count("iapReportRedeem") == 2);
		listen(ProductMessageCallback.class);
		// Lets pending replies land before checking that no message came.
		awaitReplies();
		assertEquals(0, calls.size());
	}

	@Test
	public void checkSubscriptionsGivesTheLiveOnes() throws Exception {
		bootStore();
		IabHelper.testOwn("subs", receipt("sku.club", 0, "t9"), "sig");
		listen(SubscriptionStatusCallback.class);
		store().checkSubscriptions();
		Object[] a = awaitCall("onSubscriptionsCheck");
		// Only the owned subscription, club_month, counts.
		assertEquals("[club_month]", ids(a[0]));
		assertNull(a[1]);
	}
}
