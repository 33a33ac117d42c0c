/*
 * Receives a purchase outcome through three separate calls for success, failure with its
 * exception, and cancellation, each given the purchase.
 */
package galnofen.android.virtualstore.impl.plugin.interfaces;

import galnofen.android.virtualstore.exception.VirtualStoreException;
import galnofen.android.virtualstore.impl.data.IapPurchase;

/**
 * Told the store outcome of one purchase.
 */
public interface IapPurchaseListener {

	void onIapSuccess(IapPurchase iapPurchase);

	void onIapFailed(IapPurchase iapPurchase, VirtualStoreException e);

	void onIapCanceled(IapPurchase iapPurchase);
}
