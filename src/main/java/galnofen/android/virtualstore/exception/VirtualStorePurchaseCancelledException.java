/*
 * Signals a cancelled purchase, forwarding just its message to VirtualStoreException and adding no
 * state of its own.
 */
package galnofen.android.virtualstore.exception;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class VirtualStorePurchaseCancelledException extends VirtualStoreException {

	public VirtualStorePurchaseCancelledException(String detailMessage) {
		super(detailMessage);
	}

}
