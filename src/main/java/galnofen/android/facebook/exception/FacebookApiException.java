/*
 * Holds the details of a failed Graph API request: a request status code, an error code, an error
 * type and a message. All four are fixed at construction and exposed through getters.
 */
package galnofen.android.facebook.exception;

import galnofen.android.util.annotations.AsurClass;

@AsurClass 
public class FacebookApiException extends FacebookException
{
	private int requestStatusCode;
	private int errorCode;
	private String errorType;
	private String errorMessage;
	
	
	public FacebookApiException(int requestStatusCode, int errorCode, String errorType, String errorMessage)
	{
		// The same message text is also handed to the parent constructor, as well as being kept in
		// errorMessage.
		super(errorMessage);
		this.requestStatusCode = requestStatusCode;
		this.errorCode = errorCode;
		this.errorType = errorType;
		this.errorMessage = errorMessage;
	}
	
	public int getRequestStatusCode() {
		return requestStatusCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorType() {
		return errorType;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return "FacebookApiException{" +
		       "requestStatusCode=" + requestStatusCode +
		       ", errorCode=" + errorCode +
		       ", errorType='" + errorType + '\'' +
		       ", errorMessage='" + errorMessage + '\'' +
		       '}';
	}
}
