/*
 * Converts plain Java List and Map trees into org.json arrays and objects, deep-merges JSON trees
 * in place, builds a JSONObject from an Android Bundle, and reads nested values without
 * exceptions. traverse walks a key path and wraps what it reaches in a JsonValue, using two
 * private marker objects so callers can tell a JSON null from an absent key. The JsonValue
 * accessors then convert that value to the requested type or return the caller's fallback, logging
 * when conversion fails. Both merge helpers mutate and return their first argument.
 */
package galnofen.android.util;

import android.os.Bundle;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import galnofen.android.GalnofenException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    private static Logger log = new Logger(JsonHelper.class);

    /**
     * Empty instances handed out by optJSONObject and optJSONArray on a miss; the same instance
     * goes to every caller on every miss.
     */
    public static final JSONObject NULL_OBJ = new JSONObject();
    public static final JSONArray NULL_ARR = new JSONArray();

    /**
     * Marker for a JSON null reached by traverse; JsonKeyNotExist subclasses it, so every
     * instanceof JsonValueNull check in JsonValue also matches a missing key.
     */
    private static class JsonValueNull {
    }
    private static final Object JVALUE_NULL = new JsonValueNull();

    /**
     * Wrapped by traverse when a key on the path is absent, a step lands on something that is not
     * a JSONObject, or the lookup throws.
     */
    private static final Object JKEY_NOT_EXIST = new JsonKeyNotExist();

    /**
     * Recursively converts a list: nested Lists become JSONArrays, nested Maps go through the Map
     * overload, Java null becomes JSONObject.NULL, and any other element is put as it is. Example:
     * [1, null, [2], {k=v}] gives [1,null,[2],{"k":"v"}].
     */
    public static JSONArray getJSON(List obj) throws JSONException {
        Iterator iter = obj.iterator();
        JSONArray holder = new JSONArray();
        while (iter.hasNext()) {
            Object element = iter.next();
            if (element instanceof List) {
                List<Object> innerlist = (List<Object>) element;
                holder.put(getJSON(innerlist));
	        	}
            else if(element instanceof Map){
                Map<String, Object> innerMap = (Map<String, Object>) element;
	            holder.put(getJSON(innerMap));
            }
	  	  else holder.put(element== null ? JSONObject.NULL:element);
        }
        return holder;
    }

    /**
     * Same conversion for a map, one entry at a time; a null value is stored as JSONObject.NULL so
     * the key stays present, because putting a plain null into a JSONObject removes the key.
     */
    public static JSONObject getJSON(Map<String, Object> obj) throws JSONException {
		  Iterator<Map.Entry<String, Object>> iter = obj.entrySet().iterator();
		  JSONObject holder = new JSONObject();
		  while(iter.hasNext()){
			  Map.Entry<String, Object> entry = iter.next();
            Object value = entry.getValue();
			  if(value instanceof List){
                List<Object> innerList = (List<Object>) value;
				  JSONArray array = getJSON(innerList);
				  holder.put(entry.getKey(), array);
			  }
			  else if(value instanceof Map){
                Map<String, Object> innerMap = (Map<String, Object>) value;
				  holder.put(entry.getKey(), getJSON(innerMap));
			  }
			  else holder.put(entry.getKey(), value == null ? JSONObject.NULL : value);
		  }
		  return holder;
	  }

    /**
     * Appends every element of jArrayToMerge to jArray and returns jArray itself, keeping
     * duplicates: [1,2] merged with [2,3] gives [1,2,2,3]. A JSONException stops the copy at that
     * index, leaving what was appended so far.
     */
    public static JSONArray mergeJSONArray(JSONArray jArray, JSONArray jArrayToMerge) {
        int i = 0;
        try {
            for (; i < jArrayToMerge.length(); i++) {
                jArray.put(jArrayToMerge.get(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jArray;
    }

    /**
     * Deep-merges jsonToMerge into json and returns json. A key only in jsonToMerge is added; two
     * objects are merged recursively, two arrays are concatenated, and any other pair is
     * overwritten by the jsonToMerge value. Example: {"a":{"x":1},"l":[1],"n":1} with
     * {"a":{"y":2},"l":[2],"n":"s"} gives {"a":{"x":1,"y":2},"l":[1,2],"n":"s"}.
     */
    public static JSONObject mergeJSONObject(JSONObject json, JSONObject jsonToMerge) {
        Iterator<String> keys = jsonToMerge.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                Object objm = jsonToMerge.get(key);
                if (!json.has(key)) {
                    json.put(key, objm);
                } else {
                    Object obj = json.get(key);
                    if (obj instanceof JSONObject && objm instanceof JSONObject) {
                        mergeJSONObject((JSONObject) obj, (JSONObject) objm);
                    } else if (obj instanceof JSONArray && objm instanceof JSONArray) {
                        mergeJSONArray((JSONArray) obj, (JSONArray) objm);
                    } else {
                        json.put(key, objm);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return json;
    }

    /**
     * Returns the child object, or NULL_OBJ when the key is missing or holds a non-object, so
     * calls can be chained without null checks.
     */
    public static JSONObject optJSONObject(JSONObject json, String key) {
        JSONObject obj = json.optJSONObject(key);
        if (obj == null) {
            obj = NULL_OBJ;
        }
        return obj;
    }

    /**
     * The element at that index if it is an array, else NULL_ARR; an out-of-range index also gives
     * NULL_ARR.
     */
    public static JSONArray optJSONArray(JSONArray json, int key) {
        JSONArray obj = json.optJSONArray(key);
        if (obj == null) {
            obj = NULL_ARR;
        }
        return obj;
    }

    /**
     * With no keys the result wraps json itself. With {"a":{"b":null}}, keys a,b give a JSON null
     * (isNull true, isExist true), while a,c or a,b,c give the missing marker (isNull true,
     * isExist false).
     */
    public static JsonValue traverse(JSONObject json, String... keys) {
        try {
            Object o = json;
            for (int index = 0; index < keys.length; index++) {
                // A step can only descend through a JSONObject; reaching null, JSON null or any
                // other type before the last key means the path does not exist.
                if (o == null || o.equals(JSONObject.NULL) || !(o instanceof JSONObject)) {
                    o = JKEY_NOT_EXIST;
                    break;
                }
                JSONObject j = (JSONObject) o;
                if (!j.has(keys[index])) {
                    o = JKEY_NOT_EXIST;
                    break;
                }
                o = j.get(keys[index]);
            }
            // Folds both kinds of null into one marker so JsonValue needs a single check; the
            // missing-key marker does not equal JSONObject.NULL and is kept.
            o = (o == null || o.equals(JSONObject.NULL)) ? JVALUE_NULL : o;
            return new JsonValue(o);
        } catch (JSONException e) {
            log.d(e.getMessage());
            return new JsonValue(JKEY_NOT_EXIST);
        }
    }


    /**
     * Each asX(fallback) starts from the fallback and replaces it only on a successful conversion,
     * so null or missing values and any conversion that throws give the fallback. The no-argument
     * forms pass 0, 0L, 0.0, false or null.
     */
    public static class JsonValue {
        Object obj;

        JsonValue(Object obj) {
            this.obj = obj;
        }

        public int asInt() {
            return asInt(0);
        }

        /**
         * Numbers are truncated by intValue, so 3.9 gives 3; a String is parsed, so "12" gives 12
         * but "1.5" fails; any other type fails the String cast. Failures log at debug.
         */
        public int asInt(int fallback) {
            int result = fallback;
            try {
                if ((obj instanceof JsonValueNull)) {
                }else if (obj instanceof Number) {
                    result = ((Number) obj).intValue();
                } else result = Integer.parseInt((String) obj);
            } catch (Exception e) {
                log.d(new GalnofenException(obj == null ? "null" : obj.toString() + " is not an Integer."));
            }
            return result;
        }

        public boolean asBoolean() {
            return asBoolean(false);
        }

        /**
         * Boolean.parseBoolean does not throw: only "true" in any case gives true, so "yes" or "1"
         * give false even with a true fallback. A Number fails the String cast and gives the
         * fallback.
         */
        public boolean asBoolean(boolean fallback) {
            boolean result = fallback;
            try {
                if ((obj instanceof JsonValueNull)) {
                }else if (obj instanceof Boolean) {
                    result = (Boolean) obj;
                } else result = Boolean.parseBoolean((String) obj);
            } catch (Exception e) {
                log.d(new GalnofenException(obj == null ? "null" : obj.toString() + " is not a Boolean."));
            }
            return result;
        }

        public long asLong() {
            return asLong(0L);
        }

        public long asLong(long fallback) {
            long result = fallback;
            try {
                if ((obj instanceof JsonValueNull)) {
                }else if (obj instanceof Number) {
                    result = ((Number) obj).longValue();
                } else result = Long.parseLong((String) obj);
            } catch (Exception e) {
                log.d(new GalnofenException(obj == null ? "null" : obj.toString() + " is not a Long."));
            }
            return result;
        }

        public double asDouble() {
            return asDouble(0.0d);
        }

        /**
         * Same rules as asInt with doubleValue and Double.parseDouble, so here "1.5" gives 1.5.
         */
        public double asDouble(double fallback) {
            double result = fallback;
            try {
                if ((obj instanceof JsonValueNull)) {
                }else if (obj instanceof Number) {
                    result = ((Number) obj).doubleValue();
                } else result = Double.parseDouble((String) obj);
            } catch (Exception e) {
                log.d(new GalnofenException(obj == null ? "null" : obj.toString() + " is not a Double."));
            }
            return result;
        }

        public String asString() {
            return asString(null);
        }

        /**
         * Any other value converts through String.valueOf, so 42 gives "42" and a JSONObject gives
         * its JSON text; only null or missing values give the fallback.
         */
        public String asString(String fallback) {
            String result = fallback;
            try {
                if ((obj instanceof JsonValueNull)) {
                }else if (obj instanceof String)
                    result = (String) obj;
                else result = String.valueOf(obj);
            } catch (Exception e) {
                log.w(new GalnofenException(obj == null ? "null" : obj.toString() + " is not a String."));
            }
            return result;
        }

        public JSONObject asJSONObject() {
            return asJSONObject(null);
        }

        /**
         * A String is parsed as JSON text such as {"a":1}; text that is not a JSON object, or
         * another type, is logged at warning level and gives the fallback.
         */
        public JSONObject asJSONObject(JSONObject fallback) {
            JSONObject result = fallback;
            try {
                if ((obj instanceof JsonValueNull)) {
                }else if (obj instanceof JSONObject) {
                    result = (JSONObject) obj;
                } else result = new JSONObject((String) obj);
            } catch (Exception e) {
                log.w(new GalnofenException(obj == null ? "null" : obj.toString() + " is not a JSONObject."));
            }
            return result;
        }

        public JSONArray asJSONArray() {
            return asJSONArray(null);
        }

        /**
         * Unlike asJSONObject, a String is not parsed: anything other than a JSONArray gives the
         * fallback without logging.
         */
        public JSONArray asJSONArray(JSONArray fallback) {
            JSONArray result = fallback;
            try {
                if ((obj instanceof JsonValueNull)) {
                }else if (obj instanceof JSONArray) {
                    result = (JSONArray) obj;
                }
            } catch (Exception e) {
                log.w(new GalnofenException(obj == null ? "null" : obj.toString() + " is not a JSONArray."));
            }
            return result;
        }

        /**
         * True for a JSON null and also for a missing key, since JsonKeyNotExist extends
         * JsonValueNull; isExist tells them apart.
         */
        public boolean isNull() {
            return (obj instanceof JsonValueNull);
        }
        
        
        public boolean isExist(){
        	return !(obj instanceof JsonKeyNotExist);
        }

    }
    
    private static final class JsonKeyNotExist extends JsonValueNull {
        private JsonKeyNotExist() {
            super();
        }
    }
    
    /**
     * Values whose text starts with "{" or "[" are parsed as JSON. If parsing fails the key is
     * logged and left out, e.g. the string "[abc". A null value is left out.
     */
    public static JSONObject fromBundle(Bundle raw){
    	final JSONObject j = new JSONObject(); 
    	for (final String key : raw.keySet()) {
    	    try {
				final Object o = raw.get(key);
				final String s = String.valueOf(o);
				Object value = o;
				// The bracket test runs on every value's string form; a value not starting with a
				// bracket keeps its own type, so an int stays a JSON number.
				if (s.startsWith("{"))
					value = new JSONObject(s);
				else if (s.startsWith("["))
					value = new JSONArray(s);
	    	    j.putOpt(key, value );
			} catch (JSONException e) {
				log.e(e);
			}
    	}
    	return j;
    }


}
