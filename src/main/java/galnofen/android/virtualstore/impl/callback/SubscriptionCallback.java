/*
 * Declares one notification carrying the result of a subscription check as an
 * IapSubscriptionCheck, together with a VirtualStoreException.
 */
package galnofen.android.virtualstore.impl.callback;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.virtualstore.exception.VirtualStoreException;
import galnofen.android.virtualstore.impl.data.IapSubscriptionCheck;

/**
 * IAP Subscription Callback
 */
public interface SubscriptionCallback extends GalnofenCallback {
	
	void onCheck(IapSubscriptionCheck result, VirtualStoreException ex);

}
