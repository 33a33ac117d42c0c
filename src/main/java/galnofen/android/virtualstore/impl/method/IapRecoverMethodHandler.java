/*
 * Sends every invocation channel to one routine, and any takeover id or event name is ignored. For
 * each object in the params' "actions" array that has a "consumePackages" key, the routine asks
 * the module to consume packages.
 */
package galnofen.android.virtualstore.impl.method;

import galnofen.android.core.method.MethodHandler;
import galnofen.android.extensions.VirtualStoreModule;
import galnofen.android.util.Logger;
import galnofen.android.virtualstore.exception.VirtualStoreException;

import org.json.JSONArray;
import org.json.JSONObject;

public class IapRecoverMethodHandler implements MethodHandler {

	private static final Logger log = new Logger(IapRecoverMethodHandler.class);
	private VirtualStoreModule module;
	
	public IapRecoverMethodHandler(VirtualStoreModule module) {
		this.module = module;
	}
	@Override
	public String getMethod() {
		return "iapRecover";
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
	
	private void handleMethodInvoke(JSONObject params) {
		// consume the packages for every action that asks for it
		if (params != null && params.has("actions")) {
			JSONArray actions = params.optJSONArray("actions");
			if (actions != null) {
				for (int i = 0; i < actions.length(); i ++) {
					JSONObject action = actions.optJSONObject(i);
					// Only the key's presence matters and its value is never read. Each matching
					// action calls consumePackages again, so two such actions consume twice.
					if (action != null && action.has("consumePackages")) {
						try {
							module.consumePackages();
						} catch (VirtualStoreException e) {
							log.d(e);
						}
					}
				}
			}
		}
	}

}
