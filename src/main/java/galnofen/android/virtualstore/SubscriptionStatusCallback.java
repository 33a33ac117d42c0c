/*
 * Reports the result of a subscription check as one callback that carries the list of subscription
 * packages together with an exception argument.
 */
package galnofen.android.virtualstore;

import java.util.List;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.util.annotations.AsurClass;
import galnofen.android.virtualstore.exception.VirtualStoreException;

/**
 * Told the live subscription packages; the exception is null on success.
 */
@AsurClass
public interface SubscriptionStatusCallback extends GalnofenCallback {

	public void onSubscriptionsCheck(List<ProductPackage> productPackages, VirtualStoreException e);
}
