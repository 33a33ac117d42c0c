// Stand-in for the Facebook Android SDK 3.x FacebookRequestError (a Graph API error); plain own code.
package com.facebook;

public class FacebookRequestError {

	private final int statusCode;
	private final int errorCode;
	private final String type;
	private final String message;

	FacebookRequestError(int statusCode, int errorCode, String type, String message) {
		this.statusCode = statusCode;
		this.errorCode = errorCode;
		this.type = type;
		this.message = message;
	}

	public int getRequestStatusCode() {
		return statusCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorType() {
		return type;
	}

	public String getErrorMessage() {
		return message;
	}
}
