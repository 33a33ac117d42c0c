/*
 * Signals a product that could not be found, forwarding just its message to VirtualStoreException.
 */
package galnofen.android.virtualstore.exception;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class VirtualStoreProductNotFoundException extends VirtualStoreException {

	public VirtualStoreProductNotFoundException(String detailMessage) {
		super(detailMessage);
	}

}
