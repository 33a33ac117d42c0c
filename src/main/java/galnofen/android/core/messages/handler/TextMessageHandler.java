/*
 * Turns each "t" message into a TextMessage and gives it to the registered TextMessageCallback by
 * posting to the services' Handler. If no such callback is registered yet, the call is recorded in
 * a BufferedProxy, and onCallbackAdd hands that buffer to flushToInstance for any
 * TextMessageCallback that is added. Both methods are synchronized on this instance, so buffering
 * and flushing cannot overlap.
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
import galnofen.android.message.TextMessage;
import galnofen.android.message.TextMessageCallback;

import org.json.JSONObject;

public class TextMessageHandler extends BaseMessageHandler implements MessageHandler, CallbackChangeCallback {
	private BufferedProxy bufferedProxy;

	public TextMessageHandler(GalnofenServices galnofenServices) {
		super(galnofenServices);
		bufferedProxy = new BufferedProxy(TextMessageCallback.class);
	}

	@Override
	public String getMessageType() {
		return MessageType.Text.toString();
	}

	@Override
	public synchronized void handleMessage(JSONObject msg) {
		final TextMessage textMessage = new TextMessage(msg);

		if (galnofenServices.getCallbackCenter().hasCallback(TextMessageCallback.class)) {
			final TextMessageCallback textMessageCallback = (TextMessageCallback) galnofenServices.getCallbackCenter()
					.getCallback(TextMessageCallback.class);

			// The callback is captured now but runs on the Handler's thread, not on the caller's
			// thread.
			galnofenServices.getHandler().post(new Runnable() {

				@Override
				public void run() {
					textMessageCallback.onTextMessageReceive(textMessage);

				}
			});

		} else {
			// no callback registered yet: buffer the call until one is added
			try {
				// The method is looked up by exact name and parameter type; if the lookup or
				// caching fails, the message is only logged and never delivered.
				Method method = TextMessageCallback.class.getMethod("onTextMessageReceive", TextMessage.class);
				Serializable[] args = new Serializable[1];
				args[0] = textMessage;
				bufferedProxy.cacheInvocation(method, args);
			} catch (Exception e) {
				logger.w(e);
			}
		}
	}

	@Override
	public synchronized void onCallbackAdd(GalnofenCallback callback) {
		if (callback instanceof TextMessageCallback) {
			bufferedProxy.flushToInstance(callback);
		}
	}

	@Override
	public void onCallbackRemove(GalnofenCallback callback) {

	}

}
