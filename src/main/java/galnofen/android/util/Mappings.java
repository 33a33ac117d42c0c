/*
 * Holds a string lookup table read from one sub-object of a JSON config, with an optional default
 * taken from a reserved key, "_" unless given. map returns an entry or the default, reverseMap
 * finds every key mapped to a value, and AdIdMappings reads its table from "adUnitId".
 */
package galnofen.android.util;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class Mappings {
	
	private static Logger log = new Logger(Mappings.class);
	
	private JSONObject mappings = new JSONObject();
	private String defaultMappingValue = null;

	/**
	 * A null json, a missing key or a JSON null value leaves the table empty and the default null.
	 */
	public Mappings(JSONObject json, String mappingKey, String defaultKey) {
		if (json == null || !json.has(mappingKey))
			return;
		if (!json.isNull(mappingKey)) {
			mappings = JsonHelper.mergeJSONObject(mappings, json.optJSONObject(mappingKey));
		}
		if (mappings.has(defaultKey)) {
			this.defaultMappingValue = mappings.optString(defaultKey);
		}
	}
	
	public Mappings(JSONObject json) {
		this(json, "mappings", "_");
	}
	
	public Mappings(JSONObject json, String mappingKey) {
		this(json, mappingKey, "_");
	}
	
	/**
	 * Example: with {"a":"x","_":"d"}, map("a") gives "x" and map("b") gives "d"; "_" is an
	 * ordinary key too, so map("_") gives "d".
	 */
	public String map(String key){
		return mappings.has(key)? mappings.optString(key,defaultMappingValue) :defaultMappingValue;
	}
	
	public ArrayList<String> getAllKeys(){
		ArrayList<String> keyList = new ArrayList <String>();
		Iterator<String> iterator = mappings.keys();
		while (iterator.hasNext()) {
			keyList.add(iterator.next());
		}
		return keyList;
	}

	public ArrayList<String> reverseMap(String value){
		return reverseMap(value, null);
	}
	
	/**
	 * Compares each entry's string form with value, so reverseMap("d") above returns ["_"]; a null
	 * value or no match returns fallback, null by default.
	 */
	public ArrayList<String> reverseMap(String value, ArrayList<String> fallback){
		ArrayList<String> keys = new ArrayList<String>();
		Iterator<String> iterator = mappings.keys();
		while(iterator.hasNext()){
			final String key = iterator.next();
			if (mappings.optString(key).equals(value)) {
				keys.add(key);
			}
		}
		return !keys.isEmpty()?keys:fallback;
	}
	
	public static class AdIdMappings extends Mappings {
		
		public AdIdMappings(JSONObject json) {
			super(json, "adUnitId");
		}
	}
}
