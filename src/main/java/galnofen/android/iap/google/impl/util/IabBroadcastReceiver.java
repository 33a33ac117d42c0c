/*
 * Relays the store's purchases-updated broadcast to the single listener given at construction. The
 * intent's content is ignored, and with a null listener every broadcast does nothing.
 */
package galnofen.android.iap.google.impl.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's PURCHASES_UPDATED broadcast (purchases made outside the app, e.g. promo
 * codes) and tells its listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

	public interface IabBroadcastListener {
		void receivedBroadcast();
	}

	/**
	 * The receiver has to be registered with an IntentFilter for this action before onReceive is
	 * called.
	 */
	public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

	private final IabBroadcastListener listener;

	public IabBroadcastReceiver(IabBroadcastListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listener != null) {
			listener.receivedBroadcast();
		}
	}
}
