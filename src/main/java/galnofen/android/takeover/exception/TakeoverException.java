/*
 * Exception type for takeover failures, with a set of ready message strings. Each constructor
 * passes its arguments straight to GalnofenException.
 */
package galnofen.android.takeover.exception;

import galnofen.android.GalnofenException;
import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class TakeoverException extends GalnofenException{
	public final static String OPEN_IN_EXTERNAL_BROWSER_ERROR = "Open in external browser do not support custom view";
	/**
	 * TakeoverResponse.fail uses this message with the custom view's exception as cause.
	 */
	public final static String CUSTOM_VIEW_ERROR = "Takeover response custom view failed to load";
	public final static String CONFIG_ERROR = "Mediation config error";
	/**
	 * This one and NOT_SHOW_BUILTINVIEW hold a %s placeholder and need String.format with a name
	 * before use.
	 */
	public final static String FEATURE_NOT_SUPPORT = "Feature %s is not supported";
	public final static String WEBVIEW_API_FAIL = "Webview API failed";
	public final static String WEBVIEW_UNKNOWN_METHOD = "Webview was configured with unknown method";
	public final static String WEBVIEW_API_RESOURCES_MISSING = "Webview API response missing required resource";
	public final static String NOT_SHOW_BUILTINVIEW = "Not showing %s takeover. Reason: [takeoverResponse showBuiltInView] not called";
	
	public TakeoverException(String detailMessage) {
		super(detailMessage);
	}

	public TakeoverException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public TakeoverException(Throwable throwable) {
		super(throwable);
	}

}
