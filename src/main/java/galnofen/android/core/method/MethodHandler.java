package galnofen.android.core.method;

import org.json.JSONObject;

/**
 * A named method invocable from web, push, server, event or generic routing.
 */
public interface MethodHandler {
	/**
	 * Key under which MethodHandlerRegistry stores and finds this handler.
	 */
	public String getMethod();

	/**
	 * Web Method Invocation Handler
	 * 
	 * @param params
	 *            params required by the method invocation
	 * @param webviewId
	 */
	public void handleWebInvoke(JSONObject params, String webviewId);

	/**
	 * Push Method Invocation Handler
	 * 
	 * @param params
	 *            params required by the method invocation
	 */
	public void handlePushInvoke(JSONObject params);

	/**
	 * Server Method Invocation Handler
	 * 
	 * @param params
	 *            params required by the method invocation
	 */
	public void handleServerInvoke(JSONObject params);

	/**
	 * Event Method Invocation Handler
	 * 
	 * @param string
	 * @param params
	 *            params required by the method invocation
	 */
	public void handleEventInvoke(String string, JSONObject params);

	/**
	 * Generic entry point, used by MethodRouter.route.
	 */
	public void handleInvoke(JSONObject params);
}
