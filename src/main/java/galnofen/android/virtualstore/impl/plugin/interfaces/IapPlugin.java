/*
 * Defines what a store plugin offers the virtual store module. Its operations are login and logout
 * tied to an activity, product detail updates, purchase, restore and subscription check. It also
 * confirms transactions and redeems, consumes packages and looks up store info by package id. Only
 * requestPurchase declares the checked VirtualStoreException, so only its callers must handle that
 * failure directly.
 */
package galnofen.android.virtualstore.impl.plugin.interfaces;

import android.app.Activity;

import galnofen.android.core.plugin.interfaces.Plugin;
import galnofen.android.virtualstore.exception.VirtualStoreException;
import galnofen.android.virtualstore.impl.data.IapAppStoreInfo;
import galnofen.android.virtualstore.impl.data.IapPurchase;
import galnofen.android.virtualstore.impl.data.IapRedeem;
import galnofen.android.virtualstore.impl.data.IapRestore;
import galnofen.android.virtualstore.impl.data.IapSubscriptionCheck;
import galnofen.android.virtualstore.impl.data.IapTransaction;

/**
 * An app store plugin (named store name + "iap") that the virtual store module buys through.
 */
public interface IapPlugin extends Plugin {

	void login(Activity activity);

	void logout(Activity activity);

	void updateProductDetails();

	void requestPurchase(IapPurchase iapPurchase) throws VirtualStoreException;

	void restorePurchase(IapRestore iapRestore);

	void checkSubscriptions(IapSubscriptionCheck iapSubscriptionCheck);

	void confirmPurchase(IapTransaction iapTransaction);

	void confirmRedeem(IapRedeem iapRedeem);

	void consumePackages();

	IapAppStoreInfo getIapAppStoreInfo(String packageId);

	boolean isPurchaseReady();
}
