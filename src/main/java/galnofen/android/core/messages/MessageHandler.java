/*
 * Contract for a handler that owns one message type code and consumes JSON messages.
 */
package galnofen.android.core.messages;

import org.json.JSONObject;

public interface MessageHandler {
	public String getMessageType();
	
	public void handleMessage(JSONObject msg);
}
