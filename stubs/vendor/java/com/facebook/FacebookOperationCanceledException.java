// Stand-in for the Facebook Android SDK 3.x FacebookOperationCanceledException; plain own code.
package com.facebook;

@SuppressWarnings("serial")
public class FacebookOperationCanceledException extends FacebookException {
	public FacebookOperationCanceledException(String message) {
		super(message);
	}

	public FacebookOperationCanceledException(Throwable cause) {
		super(cause);
	}
}
