// Stand-in for the Facebook Android SDK 3.x GraphObject (a Graph API object over its JSON); plain own code.
package com.facebook.model;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public interface GraphObject {

	Map<String, Object> asMap();

	JSONObject getInnerJSONObject();

	final class Factory {
		public static <T extends GraphObject> T create(JSONObject json, Class<T> graphObjectClass) {
			// Only GraphObject and OpenGraphAction can be cast from Impl; the SDK builds a proxy
			// for any GraphObject interface, while other interfaces throw ClassCastException here.
			return graphObjectClass.cast(new Impl(json));
		}
	}

	/** One class serves every GraphObject type the callers ask for. */
	final class Impl implements OpenGraphAction {
		private final JSONObject json;

		Impl(JSONObject json) {
			this.json = json;
		}

		public Map<String, Object> asMap() {
			Map<String, Object> map = new HashMap<String, Object>();
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, json.opt(key));
			}
			return map;
		}

		public JSONObject getInnerJSONObject() {
			return json;
		}

		public String getType() {
			return json.optString("type", null);
		}
	}
}
