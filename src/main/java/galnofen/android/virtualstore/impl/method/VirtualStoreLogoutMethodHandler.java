/*
 * Sends every invocation channel to one call that logs out through the module, using the activity
 * the lifecycle handler currently reports. The params, takeover id and event name are ignored.
 */
package galnofen.android.virtualstore.impl.method;

import galnofen.android.core.ActivityLifecycleHandler;
import galnofen.android.core.method.MethodHandler;
import galnofen.android.extensions.VirtualStoreModule;
import galnofen.android.util.Logger;

import org.json.JSONObject;

public class VirtualStoreLogoutMethodHandler implements MethodHandler {

	private static final Logger log = new Logger(VirtualStoreLogoutMethodHandler.class);
	private VirtualStoreModule module;
	private ActivityLifecycleHandler handler;
	
	public VirtualStoreLogoutMethodHandler(VirtualStoreModule module, ActivityLifecycleHandler handler) {
		this.module = module;
		this.handler = handler;
	}
	@Override
	public String getMethod() {
		return "virtualStoreLogout";
	}

	@Override
	public void handleWebInvoke(JSONObject params, String takeoverId) {
		handleMethodInvoke(params);
	}

	@Override
	public void handlePushInvoke(JSONObject params) {
		handleMethodInvoke(params);
	}

	@Override
	public void handleServerInvoke(JSONObject params) {
		handleMethodInvoke(params);
	}

	@Override
	public void handleEventInvoke(String eventName, JSONObject params) {
		handleMethodInvoke(params);
	}
	
	@Override
	public void handleInvoke(JSONObject params) {
		handleMethodInvoke(params);
	}
	
	/**
	 * The current activity is read at call time rather than stored, so logout always uses
	 * whichever activity is in front.
	 */
	private void handleMethodInvoke(JSONObject params) {
		try {
			module.logout(this.handler.getCurrentActivity());
		} catch (Exception e) {
			log.d(e);
		}
	}

}
