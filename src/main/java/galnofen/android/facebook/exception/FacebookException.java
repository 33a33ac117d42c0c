/*
 * Common parent of the Facebook exception types, extending GalnofenException with three forwarding
 * constructors. It also holds the LOGIN_CANCEL message text as a shared constant.
 */
package galnofen.android.facebook.exception;

import galnofen.android.GalnofenException;
import galnofen.android.util.annotations.AsurClass;

@AsurClass 
public class FacebookException extends GalnofenException
{
	final public static String LOGIN_CANCEL = "Login cancelled";

	public FacebookException(String detailMessage) {
		super(detailMessage);
	}
	
	public FacebookException(String detailMessage, Throwable throwable) {
		super(detailMessage,throwable);
	}
	
	public FacebookException(Throwable throwable) {
		super(throwable);
	}
}
