/*
 * Signals that an app store SKU is unavailable; it only passes its message up to
 * VirtualStoreException.
 */
package galnofen.android.virtualstore.exception;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class VirtualStoreAppStoreSkuNotAvailableException extends VirtualStoreException {

	public VirtualStoreAppStoreSkuNotAvailableException(String detailMessage) {
		super(detailMessage);
	}

}
