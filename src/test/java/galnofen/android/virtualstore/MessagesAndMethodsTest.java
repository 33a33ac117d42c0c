/*
 * Covers two ways of reaching the store besides its direct API: product messages pushed by the
 * server, and store methods routed from an hmi page link or a pmi push. Messages need a server
 * reply to ride on, so a restore is run first. Routing is checked by the purchase, the consume and
 * the count of transactions that follow.
 */
package galnofen.android.virtualstore;

import static org.junit.Assert.*;

import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;

import galnofen.android.Galnofen;
import galnofen.android.core.method.MethodHandlerRegistry;
import galnofen.android.core.method.MethodRouter;
import galnofen.android.iap.google.impl.util.IabHelper;
import galnofen.android.virtualstore.exception.VirtualStorePurchaseCancelledException;

public class MessagesAndMethodsTest extends StoreTestBase {

	@Test
	public void productMessagesOfBothTypesReachTheCallbackWithTheirBundles() throws Exception {
		bootStore();
		server.push(new JSONObject("{'method': 'readMessages', 'params': {'messages': ["
				+ "{'ty': 'c', 'body': {'productId': 'gold', 'credits': 5, 'text': 'Reward'}},"
				+ "{'ty': 'nc', 'body': {'packageId': 'vip_pass', 'products': [{'productId': 'vip', 'qty': 1}]}}]}}"));
		listen(PurchaseStatusCallback.class);
		store().restorePurchases(); // any reply carries the pushed messages
		awaitCall("onProductPackagesRestore");
		// Drops the restore call, so the count below sees only message callbacks.
		calls.clear();
		args.clear();
		listen(ProductMessageCallback.class); // both were buffered until now
		await(() -> calls.size() == 2);
		// The two messages can arrive in either order. The one with no package id is the 'c'
		// message.
		int first = ((ProductMessage) args.get(0)[0]).getPackageId() == null ? 0 : 1;
		ProductMessage c = (ProductMessage) args.get(first)[0], nc = (ProductMessage) args.get(1 - first)[0];
		// The 'c' message turns its credits into a bundle of 5 gold.
		assertEquals("Reward", c.getText(null));
		assertEquals(5, c.getProductPackageBundles().get(0).getQuantity());
		assertEquals("vip_pass", nc.getPackageId());
		assertEquals("vip", nc.getProductPackageBundles().get(0).getProduct().getProductId());
	}

	@Test
	public void storeMethodsRunFromAPageLinkAndAPushedMethod() throws Exception {
		bootStore();
		MethodHandlerRegistry registry = Galnofen.getInstance().getGalnofenServices().getMethodHandlerRegistry();
		listen(PurchaseStatusCallback.class);
		// An hmi link carrying packageId starts a purchase. With nothing owned in Play, it ends
		// cancelled.
		assertTrue(MethodRouter.routeHmi("page", Uri.parse("galnofen+hmi://requestPurchase?packageId=gold_100"), registry));
		Object[] a = awaitCall("onProductPackagePurchase");
		assertTrue(a[1] instanceof VirtualStorePurchaseCancelledException);
		awaitRequest("iapAckEndTx");

		IabHelper.testOwn("inapp", receipt("sku.gold", 0, "t10"), "sig");
		// The consumePackages action consumes the owned sku.gold. The JSON rides URI-encoded in
		// the json parameter.
		MethodRouter.routePmi(Uri.parse("galnofen+pmi://iapRecover?json=" + Uri.encode("{\"actions\":[{\"consumePackages\":1}]}")), registry);
		await(() -> !IabHelper.testOwns("sku.gold"));
		MethodRouter.routePmi("virtualStoreLogin", new JSONObject(), registry);
		MethodRouter.routePmi("virtualStoreLogout", new JSONObject(), registry);
		// Login and logout start no transaction: only the page link's purchase sent iapBeginTx.
		assertEquals(1, count("iapBeginTx"));
	}
}
