/*
 * Acts on the "setStyle" method only for web view invocations: it passes the params object
 * unchanged, as the new style, to the SetStyleMethoedHandlerCallback registered on that web view's
 * channel. Every other invocation path does nothing.
 */
package galnofen.android.core.method;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.callback.GalnofenCallback;

import org.json.JSONObject;

public class SetStyleMethodHandler implements MethodHandler {
	private GalnofenServices galnofenServices;

	public SetStyleMethodHandler(GalnofenServices galnofenServices) {
	    this.galnofenServices = galnofenServices;
	}

	@Override
	public String getMethod() {
	    return "setStyle";
	}

	@Override
	public void handleWebInvoke(JSONObject params, String webviewId) {
		// The looked-up callback has no null check; when this is reached through
		// MethodRouter.routeHmi, an exception here is caught and logged there.
		SetStyleMethoedHandlerCallback callback = (SetStyleMethoedHandlerCallback)
			    this.galnofenServices.getCallbackCenter().getCallback(SetStyleMethoedHandlerCallback.class, 
			        this.galnofenServices.getCallbackCenter().getChannel(webviewId));

		callback.onRequestUpdateStyle(params);
	}

	@Override
	public void handlePushInvoke(JSONObject params) {}

	@Override
	public void handleServerInvoke(JSONObject params) {

	}

	@Override
	public void handleEventInvoke(String string, JSONObject params) {

	}

	@Override
	public void handleInvoke(JSONObject params) {

	}

	public interface SetStyleMethoedHandlerCallback extends GalnofenCallback {
		void onRequestUpdateStyle(JSONObject style);
	}
}
