/*
 * Roots the virtual store exception family under GalnofenException, with constructors for a
 * message, a cause, or both, each handed unchanged to the parent.
 */
package galnofen.android.virtualstore.exception;

import galnofen.android.GalnofenException;
import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class VirtualStoreException extends GalnofenException {

	public VirtualStoreException(String detailMessage) {
		super(detailMessage);
	}

	public VirtualStoreException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public VirtualStoreException(Throwable throwable) {
		super(throwable);
	}

}
