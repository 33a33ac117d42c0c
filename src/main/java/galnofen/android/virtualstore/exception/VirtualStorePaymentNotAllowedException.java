/*
 * Signals that payment is not allowed; it only forwards its message to VirtualStoreException.
 */
package galnofen.android.virtualstore.exception;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class VirtualStorePaymentNotAllowedException extends VirtualStoreException {

	public VirtualStorePaymentNotAllowedException(String detailMessage) {
		super(detailMessage);
	}

}
