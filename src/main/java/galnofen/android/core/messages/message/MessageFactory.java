/*
 * Builds outgoing message JSON in the shape the router reads: a "ty" code, a "body" object that
 * carries a "cargo" object, and a "src" package name. The builders throw nothing on JSON errors;
 * they log them and return null.
 */
package galnofen.android.core.messages.message;

import galnofen.android.core.messages.MessageType;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageFactory {
	static Logger logger = new Logger(MessageFactory.class);

	/**
	 * Null subject and text become "" and null cargo becomes {}, so getTextMessage("Hi", null,
	 * null, pkg) gives {"ty":"t","subj":"Hi","body":{"text":"","cargo":{}},"src":pkg}.
	 */
	public static JSONObject getTextMessage(String subject, String text,
			JSONObject cargo, String packageName) {
		JSONObject body = new JSONObject();
		JSONObject message = new JSONObject();
		try {
			body.put("text", text == null ? "" : text);
			body.put("cargo", cargo == null ? new JSONObject(): cargo);
			message.put("ty", MessageType.Text.toString());
			message.put("subj", subject == null ? "" : subject);
			message.put("body",body);
			message.put("src", packageName);
			return message;
		} catch (JSONException e) {
			logger.w(e);
		}
		return null;
	}

	/**
	 * Unlike getTextMessage, this is an instance method, and its result has no subject or text.
	 */
	public JSONObject getUntypedMessage(JSONObject cargo, String packageName) {
		JSONObject body = new JSONObject();
		JSONObject message = new JSONObject();
		try {
			body.put("cargo", cargo == null ? new JSONObject(): cargo);
			message.put("ty", MessageType.Untyped.toString());
			message.put("body",body);
			message.put("src", packageName);

			return message;
		} catch (JSONException e) {
			logger.w(e);
		}
		return null;
	}
}
