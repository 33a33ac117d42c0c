/*
 * Plugin that supplies its default envars as a JSONObject; building it may throw JSONException.
 */
package galnofen.android.core.plugin.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

public interface SystemPlugin extends Plugin {
    public JSONObject getDefaultEnvars() throws JSONException;
}
