/*
 * Acts on the "dismiss" method only when it comes from a web view: it asks the callback registered
 * on that web view's channel to dismiss and ignores the params. The push, server, event and plain
 * invocation paths do nothing.
 */
package galnofen.android.core.method;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.callback.GalnofenCallback;

import org.json.JSONObject;

public class DismissMethodHandler implements MethodHandler {
	private GalnofenServices galnofenServices;

	public DismissMethodHandler(GalnofenServices galnofenServices) {
	    this.galnofenServices = galnofenServices;
	}

	@Override
	public String getMethod() {
	    return "dismiss";
	}

	@Override
	public void handleWebInvoke(JSONObject params, String webviewId) {
		// The looked-up callback is used without a null check; when this runs through
		// MethodRouter.routeHmi, any exception from the lookup or the call is caught and logged
		// there.
		DismissMethodHandlerCallback callback = (DismissMethodHandlerCallback)
			    this.galnofenServices.getCallbackCenter().getCallback(DismissMethodHandlerCallback.class, 
			        this.galnofenServices.getCallbackCenter().getChannel(webviewId));

		callback.onRequestDismiss();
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

	public interface DismissMethodHandlerCallback extends GalnofenCallback {
		void onRequestDismiss();
	}
}
