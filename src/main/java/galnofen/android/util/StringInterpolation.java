/*
 * Fills {key} placeholders in strings with string values taken from a JSON object. The
 * two-argument constructor copies the source, merges the extra JSON into the copy, and flattens
 * nested objects so their keys work both bare and dotted. The one-argument constructor uses the
 * object as given, without flattening. interpolateString replaces each placeholder whose key maps
 * to a string, then turns {{x}} into {x}.
 */
package galnofen.android.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringInterpolation {
	Logger	logger = new Logger(StringInterpolation.class);
	
	/**
	 * Recursion stops at this level. Starting from 0, flattenJson descends into objects found at
	 * levels 0 to 4; objects met at level 5 are only logged.
	 */
	private static final int MAX_STACKLEVEL = 5;
	/**
	 * Null after a JSONException in the merging constructor. In that case interpolateString
	 * returns its input unchanged.
	 */
	JSONObject jsonObj;

	public StringInterpolation(JSONObject srcJson) {
		jsonObj = srcJson;
	}

	public StringInterpolation(JSONObject srcJson, JSONObject extraJson) {
		try {
			// Parsing the string form gives a separate object, so the merge does not change
			// srcJson.
			JSONObject mergedJson = new JSONObject(srcJson.toString());
			JsonHelper.mergeJSONObject(mergedJson, extraJson);
			jsonObj = flattenJson(mergedJson, 0);
		}
		catch(JSONException e) {
			logger.i("String interpolation : JSONException %s", e);
		}
	}

	public JSONObject flattenJson(JSONObject jsonObject, int stackLevel) {

		JSONObject output = null;
		try {
			// The output starts as a copy of the input, so nested objects and arrays stay under
			// their own keys next to the flattened entries.
			output = new JSONObject(jsonObject.toString());
			for (Iterator<String> keysItr = jsonObject.keys(); keysItr
					.hasNext();) {
				String key = keysItr.next();
				Object value = jsonObject.get(key);

				if (value instanceof JSONObject) {
					if (stackLevel < MAX_STACKLEVEL) {
						JSONObject flattenedJsonObject = flattenJson(
								(JSONObject) value, stackLevel + 1);
						for (Iterator<String> keysIter = flattenedJsonObject
								.keys(); keysIter.hasNext();) {
							String k = keysIter.next();
							Object v = flattenedJsonObject.get(k);
							// Each nested key is added bare and also with its parent's prefix. For
							// {"a":{"b":{"c":"x"}}} the result gains c, b.c, a.c and a.b.c. A bare
							// key that clashes with another replaces it, and the last put wins.
							output.put(k, v);
							output.put(key + "." + k, v);
						}
					}
					else {
						logger.i("String interpolation reaches max level");
					}
				}
				else if(value instanceof JSONArray) {
					logger.i("String interpolation ignores JsonArray : %s", value);
				}
				else {
					output.put(key, value);
				}
			}

		} catch (JSONException e) {
			logger.i("String interpolation : JSONException %s", e);
			// null tells the caller that flattening failed.
			output = null;
		}

		return output;
	}

	public String interpolateString(String str) {
		String output = str;
		// Just return original string if jsonObj is null
		if (jsonObj != null) {
			for (Iterator<String> keysItr = jsonObj.keys(); keysItr
					.hasNext();) {
				String key = keysItr.next();
				// Only string values are substituted; placeholders for numbers, booleans or
				// objects stay as written.
				Object value = jsonObj.opt(key);
				if (value instanceof String) {
					// Plain text replacement of every occurrence. {{key}} contains {key}, so a
					// doubled placeholder whose key has a string value becomes {value}. Only
					// doubled placeholders with no matching string key reach the unescape step.
					output = output.replace("{" + key + "}", (String) value);
				}
			}
			// unescape double-braced placeholders {{xxxx}} to {xxxx}
			output = output
					.replaceAll("\\{\\{([^}]+)\\}\\}", "{$1}");
		}
		return output;
	}
}
