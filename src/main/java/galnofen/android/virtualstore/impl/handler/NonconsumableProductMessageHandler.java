/*
 * Reuses all of its parent's product-message parsing, buffering and callback delivery unchanged,
 * and differs only in the message type it is registered to answer, so the same pipeline serves
 * both message types.
 */
package galnofen.android.virtualstore.impl.handler;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.messages.MessageHandler;
import galnofen.android.core.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.extensions.VirtualStoreModule;

public class NonconsumableProductMessageHandler extends ProductMessageHandler implements MessageHandler, CallbackChangeCallback {

	public NonconsumableProductMessageHandler(GalnofenServices services, VirtualStoreModule module) {
		super(services, module);
	}
	
	@Override
	public String getMessageType() {
		return "nc";
	}

}
