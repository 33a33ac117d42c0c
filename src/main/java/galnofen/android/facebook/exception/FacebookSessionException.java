/*
 * FacebookException subtype for session failures, with the same three forwarding constructors as
 * its siblings, so callers can tell these failures apart by type.
 */
package galnofen.android.facebook.exception;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class FacebookSessionException extends FacebookException
{
		
	public FacebookSessionException(String detailMessage) {
		super(detailMessage);
	}
	
	public FacebookSessionException(String detailMessage, Throwable throwable) {
		super(detailMessage,throwable);
	}
	
	public FacebookSessionException(Throwable throwable) {
		super(throwable);
	}
}
