/*
 * Signals a product package that could not be found, forwarding just its message to the parent.
 */
package galnofen.android.virtualstore.exception;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class VirtualStoreProductPackageNotFoundException extends VirtualStoreException {

	public VirtualStoreProductPackageNotFoundException(String detailMessage) {
		super(detailMessage);
	}

}
