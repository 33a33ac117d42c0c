/*
 * Adds no state or behavior to FacebookDialogException; its separate type lets a handler catch
 * this case on its own. All three constructors pass straight to the parent.
 */
package galnofen.android.facebook.exception;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class FacebookDialogCancelledException extends FacebookDialogException
{
		
	public FacebookDialogCancelledException(String detailMessage) {
		super(detailMessage);
	}
	
	public FacebookDialogCancelledException(String detailMessage, Throwable throwable) {
		super(detailMessage,throwable);
	}
	
	public FacebookDialogCancelledException(Throwable throwable) {
		super(throwable);
	}
}
