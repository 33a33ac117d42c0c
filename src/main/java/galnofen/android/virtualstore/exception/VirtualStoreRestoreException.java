/*
 * Signals a failed restore, built from either a message or a wrapped cause, both passed straight
 * to VirtualStoreException.
 */
package galnofen.android.virtualstore.exception;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class VirtualStoreRestoreException extends VirtualStoreException {

	public VirtualStoreRestoreException(String detailMessage) {
		super(detailMessage);
	}

	public VirtualStoreRestoreException(Throwable throwable) {
		super(throwable);
	}

}
