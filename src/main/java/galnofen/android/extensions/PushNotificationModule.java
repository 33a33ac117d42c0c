/*
 * Registers one PushMessageHandler both as a message handler and as a callback in the callback
 * center. It also returns the push registration id read from the plugin registered as
 * "googlepush".
 */
package galnofen.android.extensions;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenException;
import galnofen.android.core.module.Module;
import galnofen.android.plugins.GooglepushPlugin;
import galnofen.android.pushnotification.impl.handler.PushMessageHandler;
import galnofen.android.util.Logger;

public class PushNotificationModule implements Module {
	private static final Logger log = new Logger(PushNotificationModule.class);
	private Galnofen galnofen;

	@Override
	public void boot(Galnofen galnofen) {
		this.galnofen = galnofen;
		// The same instance is passed to both registries.
		PushMessageHandler pushMessageHandler = new PushMessageHandler(galnofen.getGalnofenServices());
		galnofen.getGalnofenServices().getMessageHandlerRegistry().register(pushMessageHandler);
		galnofen.getGalnofenServices().getCallbackCenter().addCallback(pushMessageHandler);

	}
	/**
	 * Looks up "googlepush" on every call and lets GalnofenException propagate. Before boot,
	 * galnofen is null.
	 */
	public String getRegistrationId() throws GalnofenException{
		GooglepushPlugin plugin = (GooglepushPlugin) galnofen.getPluginManager().getPlugin("googlepush");
		return plugin.getRegistrationId();
	}

}
