package galnofen.android.core.messages.message;

import galnofen.android.core.messages.MessageType;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds message JSON in the same shape the message handlers consume.
 */
public class MessageFactory {
	static Logger logger = new Logger(MessageFactory.class);

	/**
	 * Result: {"ty":"t","subj":...,"body":{"text":...,"cargo":{...}},"src":packageName}. Null
	 * subject and text become "", and null cargo becomes {}. Returns null if building fails.
	 */
	public static JSONObject getTextMessage(String subject, String text,
			JSONObject cargo, String packageName) {
		JSONObject o1 = new JSONObject();
		JSONObject o2 = new JSONObject();
		try {
			o1.put("text", text == null ? "" : text);
			o1.put("cargo", cargo == null ? new JSONObject(): cargo);
			o2.put("ty", MessageType.Text.toString());
			o2.put("subj", subject == null ? "" : subject);
			o2.put("body",o1);
			o2.put("src", packageName);
			return o2;
		} catch (JSONException e) {
			logger.w(e);
		}
		return null;
	}

	/**
	 * Result: {"ty":"u","body":{"cargo":{...}},"src":packageName}. Null cargo becomes {}. Returns
	 * null if building fails.
	 */
	public JSONObject getUntypedMessage(JSONObject cargo, String packageName) {
		JSONObject o1 = new JSONObject();
		JSONObject o2 = new JSONObject();
		try {
			o1.put("cargo", cargo == null ? new JSONObject(): cargo);
			o2.put("ty", MessageType.Untyped.toString());
			o2.put("body",o1);
			o2.put("src", packageName);

			return o2;
		} catch (JSONException e) {
			logger.w(e);
		}
		return null;
	}
}
