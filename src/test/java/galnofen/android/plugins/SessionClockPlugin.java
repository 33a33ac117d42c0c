/*
 * Does nothing at init and defaults to empty envars, so it only shows how a two-word class name
 * becomes a plugin name.
 */
package galnofen.android.plugins;

import org.json.JSONObject;

import galnofen.android.core.plugin.BaseSystemPlugin;
import galnofen.android.core.plugin.anotations.Plugin;

/** Test-only system plugin whose class name has two capitalised words ("sessionClock"). */
@Plugin(version = "1.0")
public class SessionClockPlugin extends BaseSystemPlugin {

	@Override
	public void init() {
	}

	@Override
	public JSONObject getDefaultEnvars() {
		return new JSONObject();
	}
}
