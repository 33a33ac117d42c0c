/*
 * Forwards two tiny-ID calls to the API manager: "tinyIdCreate" with no payload and "tinyIdFind"
 * with the given id. Both propagate ApiException; init does nothing and the default envars are
 * empty.
 */
package galnofen.android.plugins;

import java.util.HashMap;

import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.plugin.BaseSystemPlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.interfaces.SystemPlugin;

import org.json.JSONException;
import org.json.JSONObject;

@Plugin(version = "1.0", preload=true)
public class TinyidPlugin extends BaseSystemPlugin implements SystemPlugin,galnofen.android.core.plugin.interfaces.Plugin{
	
	@Override
	public void init() {
	}
	
	public void create() throws ApiException{
		getGalnofenServices().getApiManager().execute("tinyIdCreate",null);
	}
	
	public void find(final String id) throws ApiException{
		// The payload holds the single key "tinyId".
		JSONObject data = new JSONObject(new HashMap<String, String>(){{
			put("tinyId", id);
		}});
		getGalnofenServices().getApiManager().execute("tinyIdFind", data);
	}
	

	@Override
	public JSONObject getDefaultEnvars() throws JSONException {
		return new JSONObject();
	}

}
