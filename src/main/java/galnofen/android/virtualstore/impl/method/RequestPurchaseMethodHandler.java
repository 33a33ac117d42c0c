/*
 * Starts a purchase of the package named by "packageId" on the current activity. For web calls
 * with a takeover id, it then runs the registered "dismiss" handler for that takeover. Every other
 * channel passes a null takeover id, so only web calls can dismiss.
 */
package galnofen.android.virtualstore.impl.method;

import android.app.Activity;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.method.MethodHandler;
import galnofen.android.extensions.VirtualStoreModule;

import org.json.JSONObject;

public class RequestPurchaseMethodHandler implements MethodHandler {

	private final VirtualStoreModule module;
	private final GalnofenServices galnofenServices;
	
	public RequestPurchaseMethodHandler(VirtualStoreModule module, GalnofenServices galnofenServices) {
		this.module = module;
		this.galnofenServices = galnofenServices;
	}
	
	@Override
	public String getMethod() {
		return "requestPurchase";
	}

	/**
	 * @param params - (required) contains the package id to purchase
	 */
	@Override
	public void handleWebInvoke(JSONObject params, String takeoverId) {

		if (params != null && params.has("packageId")) {
			// The null fallback keeps a purchase from starting without an id.
			String id = params.optString("packageId", null);
			
			if (id != null) {

				Activity activity = this.galnofenServices.getActivityLifecycleHandler().getCurrentActivity();
				this.module.purchase(id, activity);
				
				// The dismiss handler is fetched from the registry on each call. If none is
				// registered, the purchase still proceeds and nothing is dismissed.
				MethodHandler mh = galnofenServices.getMethodHandlerRegistry().getMethodHandler("dismiss");
				
				if (mh != null && takeoverId != null) {
					mh.handleWebInvoke(new JSONObject(), takeoverId);
				}
			}
		}
	}

	@Override
	public void handlePushInvoke(JSONObject params) {
		// With a null takeover id the dismiss step is skipped.
		this.handleWebInvoke(params, null);
	}

	@Override
	public void handleServerInvoke(JSONObject params) {
		this.handleWebInvoke(params, null);		
	}

	@Override
	public void handleEventInvoke(String eventName, JSONObject params) {
		this.handleWebInvoke(params, null);
	}
	
	@Override
	public void handleInvoke(JSONObject params) {
		this.handleWebInvoke(params, null);
	}

}
