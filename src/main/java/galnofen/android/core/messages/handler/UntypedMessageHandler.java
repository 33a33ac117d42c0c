/*
 * Follows the same deliver-or-buffer flow as the text handler, but for "u" messages. Each message
 * becomes a Message that is posted to UntypedMessageCallback on the services' Handler, or cached
 * in a BufferedProxy that onCallbackAdd flushes into an added UntypedMessageCallback. Unlike the
 * text handler, neither handleMessage nor onCallbackAdd is synchronized.
 */
package galnofen.android.core.messages.handler;

import java.io.Serializable;
import java.lang.reflect.Method;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.callback.BufferedProxy;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.messages.MessageHandler;
import galnofen.android.core.messages.MessageType;
import galnofen.android.core.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.message.Message;
import galnofen.android.message.UntypedMessageCallback;

import org.json.JSONObject;

public class UntypedMessageHandler extends BaseMessageHandler implements MessageHandler, CallbackChangeCallback {
	private BufferedProxy bufferedProxy;

	public UntypedMessageHandler(GalnofenServices galnofenServices) {
		super(galnofenServices);
		bufferedProxy = new BufferedProxy(UntypedMessageCallback.class);
	}

	@Override
	public String getMessageType() {
		return MessageType.Untyped.toString();
	}

	@Override
	public void handleMessage(JSONObject msg) {
		final Message message = new Message(msg);

		if (galnofenServices.getCallbackCenter().hasCallback(UntypedMessageCallback.class)) {
			final UntypedMessageCallback untypedMessageCallback = (UntypedMessageCallback) galnofenServices.getCallbackCenter()
					.getCallback(UntypedMessageCallback.class);
			// A second Message is built from the same JSON for delivery; the one built above is
			// used only on the buffering path.
			final Message untypedMessage = new Message(msg);
			galnofenServices.getHandler().post(new Runnable() {
				@Override
				public void run() {
					untypedMessageCallback.onUntypedMessageReceive(untypedMessage);
				}
			});
		} else {
			// no callback registered yet: buffer the call until one is added
			try {
				// Looks up the method by exact name and parameter type; any failure here is logged
				// at warning level and the message is dropped.
				Method method = UntypedMessageCallback.class.getMethod("onUntypedMessageReceive", Message.class);
				Serializable[] args = new Serializable[1];
				args[0] = message;
				bufferedProxy.cacheInvocation(method, args);
			} catch (Exception e) {
				logger.w(e);
			}
		}
	}

	/**
	 * Callbacks of any other type leave the buffer untouched.
	 */
	@Override
	public void onCallbackAdd(GalnofenCallback callback) {
		if (callback instanceof UntypedMessageCallback) {
			bufferedProxy.flushToInstance(callback);
		}
	}

	@Override
	public void onCallbackRemove(GalnofenCallback callback) {

	}
}
