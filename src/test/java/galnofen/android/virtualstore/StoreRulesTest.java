/*
 * Covers store edge cases: an unknown package id, a consume pass while the resumed activity has no
 * store helper, and a boot with only the application.
 */
package galnofen.android.virtualstore;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import galnofen.android.Galnofen;
import galnofen.android.iap.google.impl.util.IabHelper;
import galnofen.android.virtualstore.exception.VirtualStoreException;

public class StoreRulesTest extends StoreTestBase {

	@Test
	public void anUnknownPackageFailsWithAStandInPackageAndNoTransaction() throws Exception {
		bootStore();
		listen(PurchaseStatusCallback.class);
		store().purchase("nope", controller.get());
		Object[] a = awaitCall("onProductPackagePurchase");
		// The failure comes with a package built from the unknown id with no bundles, and no
		// transaction is begun.
		assertEquals("nope", ((ProductPackage) a[0]).getPackageId());
		assertTrue(((ProductPackage) a[0]).getProductPackageBundles().isEmpty());
		assertTrue(a[1] instanceof VirtualStoreException && a[1].toString().contains("Package nope not found"));
		assertEquals(0, count("iapBeginTx"));
	}

	@Test
	public void aConsumePassWithoutAReadyStoreWaitsForTheNextPass() throws Exception {
		bootStore();
		IabHelper.testOwn("inapp", receipt("sku.gold", 0, "t11"), "sig");
		Galnofen.onResume(Robolectric.buildActivity(Activity.class).get()); // no store helper for this one
		store().consumePackages();
		idleFor(200);
		// The pass made under the bare activity leaves gold owned even after 200 ms.
		assertTrue(IabHelper.testOwns("sku.gold"));
		// Resuming the test activity gives the store its helper back, so the next pass consumes.
		Galnofen.onResume(controller.get());
		store().consumePackages();
		await(() -> !IabHelper.testOwns("sku.gold"));
	}

	@Test
	public void theStorePluginLoadsWhenBootedWithoutAnActivity() throws Exception {
		// Boots with the Application alone; no activity has been resumed.
		Galnofen.boot(RuntimeEnvironment.getApplication());
		awaitRequest("init");
		await(() -> {
			try {
				// Errors while the module is still coming up count as not ready.
				return "googleiap".equals(store().getTheOnlyIapPluginName());
			} catch (Exception e) {
				return false;
			}
		});
	}
}
