/*
 * Sends one JSON message to the handler registered under its "ty" code, and logs instead of
 * throwing when the code is missing or has no handler.
 */
package galnofen.android.core.messages;

import galnofen.android.core.messages.exception.MessageException;
import galnofen.android.util.Logger;

import org.json.JSONObject;

public class MessageRouter {
	static Logger logger = new Logger(MessageRouter.class);

	public static void routeMessage(JSONObject msg, MessageHandlerRegistry messageHandlerRegistry) {
		try {
			// A missing "ty" key returns the null fallback, which becomes a MessageException;
			// exceptions thrown by the handler itself are not caught here.
			String messageType = msg.optString("ty", null);

			if (messageType == null) {
				throw new MessageException("can not find type of message: " + msg);
			}

			MessageHandler subjectMessageHandler;
			subjectMessageHandler = messageHandlerRegistry.getMessageHandler(messageType);

			subjectMessageHandler.handleMessage(msg);

		} catch (MessageException e) {
			logger.e(e);
		}
	}
}
