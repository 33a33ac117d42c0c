// Stand-in for the Facebook Android SDK 3.x FacebookAuthorizationException; plain own code.
package com.facebook;

@SuppressWarnings("serial")
public class FacebookAuthorizationException extends FacebookException {
	public FacebookAuthorizationException(String message) {
		super(message);
	}

	public FacebookAuthorizationException(Throwable cause) {
		super(cause);
	}
}
