/*
 * Shared base for the IAP API handlers. It keeps the services object it is given and resolves
 * IapApiCallback through its callback center, so each subclass only forwards responses and
 * failures.
 */
package galnofen.android.virtualstore.impl.api;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.virtualstore.impl.callback.IapApiCallback;

/**
 * Base IAP Api Handler
 */
public abstract class BaseIapApiHandler extends BaseApiHandler implements ApiHandler {
	
	protected GalnofenServices galnofenServices;
		
	protected BaseIapApiHandler(GalnofenServices galnofenServices) {
		this.galnofenServices = galnofenServices;
	}

	/**
	 * Looks the callback up again on every call, passing the system channel and then the default
	 * channel.
	 */
	protected IapApiCallback getIapApiCallback() {
		return galnofenServices.getCallbackCenter().getCallback(
				IapApiCallback.class, 
				galnofenServices.getCallbackCenter().getChannelManager().getSystemChannel(), 
				galnofenServices.getCallbackCenter().getChannelManager().getDefaultChannel()
				);
	}
}
