/*
 * Wraps a mutable JSON object of request parameters. It can start empty or be merged from an
 * existing object, grows by single keys or whole-object merges through JsonHelper, and is read
 * back by key or key path.
 */
package galnofen.android.core.api;

import galnofen.android.util.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiParams {

    /**
     * getParams returns this same object, so changes made through it affect this instance.
     */
    JSONObject params = new JSONObject();

    public ApiParams() {
    }

    public ApiParams(JSONObject jsonObject) {
        this();
        addParams(jsonObject);
    }

    public JSONObject getParams() {
        return params;
    }

    public void addParams(JSONObject json) {
        if (json != null) {
            JsonHelper.mergeJSONObject(params, json);
        }
    }

    public void addParams(String key, Object obj) {
        try {
            // A value that org.json rejects is dropped with no error.
            this.params.put(key, obj);
        } catch (JSONException e) {
        }
    }

    public String getParamAsString(String key) {
        // A missing key gives null, not an empty string.
        return this.params.optString(key, null);
    }

    public JSONObject getParamAsJson(String key) {
        return this.params.optJSONObject(key);
    }

    public JsonHelper.JsonValue getParamTraverse(String... keypath) {
        return JsonHelper.traverse(this.params, keypath);
    }
}
