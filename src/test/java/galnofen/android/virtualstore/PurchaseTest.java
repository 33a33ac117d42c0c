/*
 * Follows a purchase from iapBeginTx through Play's test flow to iapEndTx and its acknowledgement,
 * against the recorded fake back end. Cases covered: nothing owned (cancelled), an owned paid SKU
 * (delivered, tracked and consumed), a rejected receipt, an iapEndTx failure finished at the next
 * boot, and a begin failure.
 */
package galnofen.android.virtualstore;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

import galnofen.android.appevent.impl.TrackIapCallback;
import galnofen.android.appevent.impl.TrackIapInfo;
import galnofen.android.iap.google.impl.util.IabHelper;
import galnofen.android.virtualstore.exception.VirtualStoreBadReceiptException;
import galnofen.android.virtualstore.exception.VirtualStorePurchaseCancelledException;

public class PurchaseTest extends StoreTestBase {

	/**
	 * Scans every recorded request and keeps the params of the last one with that method, or null
	 * if none was sent.
	 */
	private JSONObject last(String method) {
		JSONObject r = null;
		for (JSONObject q : server.requests())
			if (method.equals(q.optString("method")))
				r = q.optJSONObject("params");
		return r;
	}

	@Test
	public void unpaidPurchaseEndsCancelled() throws Exception {
		bootStore();
		listen(PurchaseStatusCallback.class);
		store().purchase("gold_100", controller.get());
		Object[] a = awaitCall("onProductPackagePurchase");
		assertEquals("gold_100", ((ProductPackage) a[0]).getPackageId());
		assertTrue(a[1] instanceof VirtualStorePurchaseCancelledException);
		awaitRequest("iapAckEndTx");
		// Cancellation reaches the server as purchaseStatus CANCELED.
		assertEquals("CANCELED", last("iapEndTx").getString("purchaseStatus"));
	}

	@Test
	public void paidPurchaseRunsTheTransactionAndDeliversTheGoods() throws Exception {
		bootStore();
		// Owned before the purchase, so Play's flow returns this receipt as paid.
		IabHelper.testOwn("inapp", receipt("sku.gold", 0, "t1"), "sig");
		listen(PurchaseStatusCallback.class);
		listen(ProductMessageCallback.class);
		listen(TrackIapCallback.class);
		store().purchase(store().getProductPackage("gold_100"), controller.get());
		Object[] a = awaitCall("onProductPackagePurchase");
		assertEquals("gold_100", ((ProductPackage) a[0]).getPackageId());
		assertNull(a[1]);
		ProductMessage m = (ProductMessage) awaitCall("onProductMessageReceive")[0];
		assertEquals("gold", m.getProductPackageBundles().get(0).getProduct().getProductId());
		assertEquals(100, m.getProductPackageBundles().get(0).getQuantity());
		// The signed data sent with iapEndTx names the store SKU, not the package id.
		assertEquals("sku.gold", new JSONObject(last("iapEndTx").getJSONObject("purchaseResponse").getString("signedData")).getString("productId"));
		assertEquals(1, count("iapAckEndTx"));
		TrackIapInfo done = (TrackIapInfo) awaitCall("onPurchaseEventComplete")[0];
		// Tracking carries the same transaction id the server was sent.
		assertEquals(last("iapEndTx").getString("txId"), done.getTransactionId());
		assertNotNull(awaitCall("onPurchaseEventRequest"));
		// The consumable is consumed in Play after delivery, so it is no longer owned.
		await(() -> !IabHelper.testOwns("sku.gold"));
	}

	@Test
	public void badReceiptFailsThePurchase() throws Exception {
		bootStore();
		IabHelper.testOwn("inapp", receipt("sku.gold", 2, "t2"), "sig");
		listen(PurchaseStatusCallback.class);
		store().purchase("gold_100", controller.get());
		// Waits for any recorded call whose second argument is the receipt error.
		await(() -> args.stream().anyMatch(x -> x.length > 1 && x[1] instanceof VirtualStoreBadReceiptException));
		awaitRequest("iapAckEndTx");
		assertEquals("FAILED", last("iapAckEndTx").getString("purchaseStatus"));
		// No call reported success, that is, no recorded call ends with a null error argument.
		assertFalse(calls.stream().anyMatch(c -> c.contains("null]")));
	}

	@Test
	public void unfinishedTransactionIsFinishedAtTheNextBoot() throws Exception {
		bootStore();
		IabHelper.testOwn("inapp", receipt("sku.gold", 0, "t3"), "sig");
		// iapEndTx fails once, so the transaction is left with no acknowledgement.
		server.failNext("iapEndTx", "SERVER_ERROR", true);
		listen(PurchaseStatusCallback.class);
		store().purchase("gold_100", controller.get());
		awaitRequest("iapEndTx");
		assertEquals(0, count("iapAckEndTx"));
		// A fresh instance boots against the same server, which still holds the open transaction.
		galnofen.android.Galnofen.purgeInstance();
		calls.clear();
		args.clear();

		bootStore();
		awaitRequest("iapAckEndTx");
		listen(ProductMessageCallback.class);
		listen(PurchaseStatusCallback.class);
		// The purchase result comes only from the second boot's finishing of the transaction.
		Object[] a = awaitCall("onProductPackagePurchase");
		assertEquals("gold_100", ((ProductPackage) a[0]).getPackageId());
		assertNull(a[1]);
		assertNotNull(awaitCall("onProductMessageReceive"));
	}

	@Test
	public void aServerErrorBeforeCheckoutIsReportedWithThePackage() throws Exception {
		bootStore();
		server.failNext("iapBeginTx", "SERVER_ERROR", false);
		listen(PurchaseStatusCallback.class);
		store().purchase("gold_100", controller.get());
		Object[] a = awaitCall("onProductPackagePurchase");
		assertEquals("gold_100", ((ProductPackage) a[0]).getPackageId());
		// The begin error is reported with the package and the message "Server error".
		assertEquals("Server error", ((Exception) a[1]).getMessage());
	}
}
