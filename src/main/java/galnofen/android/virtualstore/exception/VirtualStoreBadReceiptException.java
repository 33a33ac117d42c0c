/*
 * Signals a bad purchase receipt, carrying only a message passed up to VirtualStoreException.
 */
package galnofen.android.virtualstore.exception;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class VirtualStoreBadReceiptException extends VirtualStoreException {

	public VirtualStoreBadReceiptException(String detailMessage) {
		super(detailMessage);
	}

}
