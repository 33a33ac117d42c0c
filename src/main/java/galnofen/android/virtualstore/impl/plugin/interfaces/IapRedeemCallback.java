/*
 * Reports a redeem result through separate success and failure calls, each handed the IapRedeem;
 * unlike the listeners beside it, it extends GalnofenCallback.
 */
package galnofen.android.virtualstore.impl.plugin.interfaces;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.virtualstore.impl.data.IapRedeem;

/**
 * Told of owned store items found outside a purchase flow (promo codes, earlier purchases).
 */
public interface IapRedeemCallback extends GalnofenCallback {

	void onIapRedeemSuccess(IapRedeem iapRedeem);

	void onIapRedeemFailed(IapRedeem iapRedeem);
}
