/*
 * Shared base for message handlers: it gives each one a logger tagged with its concrete runtime
 * class and a replaceable GalnofenServices reference that subclasses use to reach the callback
 * center and Handler.
 */
package galnofen.android.core.messages.handler;

import galnofen.android.core.GalnofenServices;
import galnofen.android.util.Logger;

public class BaseMessageHandler {
	protected Logger logger = new Logger(this.getClass());
	protected GalnofenServices galnofenServices;

	public BaseMessageHandler(GalnofenServices galnofenServices) {
		this.galnofenServices = galnofenServices;
	}

	public GalnofenServices getGalnofenServices() {
		return galnofenServices;
	}

	public void setGalnofenServices(GalnofenServices galnofenServices) {
		this.galnofenServices = galnofenServices;
	}
}
