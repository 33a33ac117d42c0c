/*
 * Maps message type codes to their handlers so that MessageRouter can look one up for each
 * incoming message; an unknown code throws MessageException instead of returning null.
 */
package galnofen.android.core.messages;

import java.util.HashMap;

import galnofen.android.core.messages.exception.MessageException;

public class MessageHandlerRegistry {

	HashMap<String, MessageHandler> handlers = new HashMap<String, MessageHandler>();
	
	public MessageHandler getMessageHandler(String typeName)
			throws MessageException {
		
		MessageHandler msgHandler = handlers.get(typeName);
		if (msgHandler == null) {
			throw new MessageException(
					"Theres an error getting message handler: " + typeName);
		} else {
			return msgHandler;
		}
	}

	/**
	 * Skips null handlers, handlers without a type code, and a handler instance already stored; a
	 * different handler with the same code replaces the earlier one.
	 */
	public void register(MessageHandler messageHandler) {
		if (messageHandler!=null && messageHandler instanceof MessageHandler 
				&& messageHandler.getMessageType() != null
				&& !handlers.containsValue(messageHandler)) {
			handlers.put(messageHandler.getMessageType(), messageHandler);
		}
	}

}
