// Stand-in for the Facebook Android SDK 3.x FacebookException; plain own code.
package com.facebook;

@SuppressWarnings("serial")
public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}

	public FacebookException(Throwable cause) {
		super(cause);
	}
}
