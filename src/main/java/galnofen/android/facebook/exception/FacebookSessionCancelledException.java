/*
 * Adds nothing to FacebookSessionException except its type, so a handler can catch this case
 * separately. Every constructor forwards to the parent unchanged.
 */
package galnofen.android.facebook.exception;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class FacebookSessionCancelledException extends FacebookSessionException
{
		
	public FacebookSessionCancelledException(String detailMessage) {
		super(detailMessage);
	}
	
	public FacebookSessionCancelledException(String detailMessage, Throwable throwable) {
		super(detailMessage,throwable);
	}
	
	public FacebookSessionCancelledException(Throwable throwable) {
		super(throwable);
	}
}
