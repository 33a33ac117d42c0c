// Stand-in for the Google Play billing client (the SDK's IabHelper over Play's in-app billing service); not Play.
// It answers unpaid: setup succeeds, the inventory is empty, a purchase ends "user cancelled" (-1005).
// Only a test's own call (testOwn) gives it an owned purchase, which it then returns through
// handleActivityResult (delivered to the Activity's onActivityResult, as Play's purchase screen would)
// and through the inventory, until consumed. testSkuDetails sets a SKU's store listing.
package galnofen.android.iap.google.impl.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_BAD_RESPONSE = -1002;

	/** Play's state on the device: owned purchases and store listings, by SKU. */
	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
	private static final Map<String, SkuDetails> listings = new LinkedHashMap<String, SkuDetails>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean setupDone;
	private boolean disposed;
	private String asyncOperation;
	private int requestCode;
	private String purchasingItemType;
	private OnIabPurchaseFinishedListener purchaseListener;

	/**
	 * The context is ignored. The SDK's constructor also takes the app's public key, which it uses
	 * to check purchase signatures.
	 */
	public IabHelper(Context context) {
	}

	// ---- test hooks ----

	/** Test hook: Play now holds this purchase (the user paid): a purchase flow of its SKU, and the inventory, return it. */
	public static synchronized Purchase testOwn(String itemType, String originalJson, String signature) throws Exception {
		Purchase p = new Purchase(itemType, originalJson, signature);
		owned.put(p.getSku(), p);
		return p;
	}

	/** Test hook: the store listing of a SKU (JSON with productId, price, title, price_currency_code, price_amount_micros). */
	public static synchronized void testSkuDetails(String itemType, String json) throws Exception {
		SkuDetails d = new SkuDetails(itemType, json);
		listings.put(d.getSku(), d);
	}

	/** Test hook: whether Play still holds a purchase of the SKU (not consumed). */
	public static synchronized boolean testOwns(String sku) {
		return owned.containsKey(sku);
	}

	/** Test hook: forgets all purchases and listings. */
	public static synchronized void testReset() {
		owned.clear();
		listings.clear();
	}

	// ---- client ----

	public void enableDebugLogging(boolean enable) {
	}

	/**
	 * No billing service is bound here, so setup always reports success, unlike the SDK, which
	 * reports a failure when Play's billing service is unavailable.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		if (setupDone)
			throw new IllegalStateException("IAB helper is already set up.");
		handler.post(new Runnable() {
			public void run() {
				if (disposed)
					return;
				setupDone = true;
				listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
			}
		});
	}

	public void dispose() {
		setupDone = false;
		disposed = true;
		purchaseListener = null;
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) throws IabException {
		checkSetupDone("queryInventory");
		Inventory inv = new Inventory();
		synchronized (IabHelper.class) {
			for (Purchase p : owned.values())
				inv.addPurchase(p);
			if (querySkuDetails) {
				List<String> skus = new ArrayList<String>();
				if (moreItemSkus != null)
					skus.addAll(moreItemSkus);
				if (moreSubsSkus != null)
					skus.addAll(moreSubsSkus);
				for (String sku : skus)
					if (listings.containsKey(sku))
						inv.addSkuDetails(listings.get(sku));
			}
		}
		return inv;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		handler.post(new Runnable() {
			public void run() {
				flagEndAsync();
				if (disposed)
					return;
				try {
					listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), queryInventory(false, null, null));
				} catch (IabException e) {
					listener.onQueryInventoryFinished(e.getResult(), null);
				}
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launchFlow(act, sku, "inapp", requestCode, listener);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launchFlow(act, sku, "subs", requestCode, listener);
	}

	/** Play's purchase screen answers the Activity: the test-owned purchase of the SKU, else the user cancels. */
	private void launchFlow(final Activity act, String sku, String itemType, final int requestCode, OnIabPurchaseFinishedListener listener) {
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		this.requestCode = requestCode;
		this.purchasingItemType = itemType;
		this.purchaseListener = listener;
		final Intent data = new Intent();
		final int resultCode;
		synchronized (IabHelper.class) {
			Purchase p = owned.get(sku);
			resultCode = p == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
			if (p != null) {
				data.putExtra("RESPONSE_CODE", 0);
				data.putExtra("INAPP_PURCHASE_DATA", p.getOriginalJson());
				data.putExtra("INAPP_DATA_SIGNATURE", p.getSignature());
			}
		}
		if (requestCode < 0)
			return; // Android returns no result to a negative request code
		handler.post(new Runnable() {
			public void run() {
				try {
					// what the system does when the purchase screen finishes
					Method m = Activity.class.getDeclaredMethod("dispatchActivityResult", String.class, int.class, int.class, Intent.class, String.class);
					m.setAccessible(true);
					m.invoke(act, null, requestCode, resultCode, data, "purchase");
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode || purchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		flagEndAsync();
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
		} else if (resultCode == Activity.RESULT_OK && data.getIntExtra("RESPONSE_CODE", 0) == 0) {
			// No signature check is made here: any INAPP_DATA_SIGNATURE is accepted. The SDK
			// verifies it against the public key and fails the purchase with a verification error
			// on a mismatch.
			try {
				Purchase p = new Purchase(purchasingItemType, data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
				listener.onIabPurchaseFinished(new IabResult(0, "Success"), p);
			} catch (Exception e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(data.getIntExtra("RESPONSE_CODE", 6), "Problem purchasing item."), null);
		}
		return true;
	}

	public void consumeAsync(Purchase purchase, final OnConsumeFinishedListener listener) {
		final List<Purchase> one = new ArrayList<Purchase>();
		one.add(purchase);
		consumeAsync(one, new OnConsumeMultiFinishedListener() {
			public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
				listener.onConsumeFinished(purchases.get(0), results.get(0));
			}
		});
	}

	/**
	 * Consuming only removes the SKU from the static map, and the purchase token is never looked
	 * at. The SDK instead asks Play's billing service to consume the purchase by its token.
	 */
	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		checkSetupDone("consume");
		flagStartAsync("consume");
		handler.post(new Runnable() {
			public void run() {
				flagEndAsync();
				if (disposed)
					return;
				List<IabResult> results = new ArrayList<IabResult>();
				for (Purchase p : purchases) {
					synchronized (IabHelper.class) {
						if (!"inapp".equals(p.getItemType()))
							results.add(new IabResult(-1010, "Items of type '" + p.getItemType() + "' can't be consumed."));
						else if (owned.remove(p.getSku()) != null)
							results.add(new IabResult(0, "Successful consume of sku " + p.getSku()));
						else
							results.add(new IabResult(8, "Item not owned."));
					}
				}
				listener.onConsumeMultiFinished(purchases, results);
			}
		});
	}

	private void checkSetupDone(String operation) {
		if (!setupDone)
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
	}

	private void flagStartAsync(String operation) {
		if (asyncOperation != null)
			throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation("
					+ asyncOperation + ") is in progress.");
		asyncOperation = operation;
	}

	private void flagEndAsync() {
		asyncOperation = null;
	}
}
