/*
 * FacebookException subtype for dialog failures, with the message, message-with-cause and
 * cause-only constructors, each forwarding directly to the parent.
 */
package galnofen.android.facebook.exception;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class FacebookDialogException extends FacebookException
{
		
	public FacebookDialogException(String detailMessage) {
		super(detailMessage);
	}
	
	public FacebookDialogException(String detailMessage, Throwable throwable) {
		super(detailMessage,throwable);
	}
	
	public FacebookDialogException(Throwable throwable) {
		super(throwable);
	}
}
