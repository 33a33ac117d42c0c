/*
 * Reads standard fields from a service response body: parseAttachment builds an Attachment from
 * the nested attachment object or returns the caller's default, and parseCargo returns the cargo
 * object or a new empty JSONObject.
 */
package galnofen.android.core;

import galnofen.android.Attachment;
import galnofen.android.util.JsonHelper;

import org.json.JSONObject;

/**
 * Provides method to parse standard fields from services.
 */
public class Structure {
	
	public static Attachment parseAttachment(JSONObject body, Attachment defalt) {
		if (body==null) {
			return defalt;
		}
		JSONObject attachment = JsonHelper.traverse(body, "attachment").asJSONObject();
		// The default is also returned when the body has no attachment object.
		if (attachment==null) {
			return defalt;
		}
		String fileName = JsonHelper.traverse(attachment, "fileName").asString();
		String url = JsonHelper.traverse(attachment, "url").asString();
		String checksum = JsonHelper.traverse(attachment, "checksum").asString();
		JSONObject cargo = JsonHelper.traverse(attachment, "cargo").asJSONObject();
		return new Attachment(fileName, url, checksum, cargo);
	}
	
	public static JSONObject parseCargo(JSONObject body) {
		return JsonHelper.traverse(body, "cargo").asJSONObject(new JSONObject());
	}

}
