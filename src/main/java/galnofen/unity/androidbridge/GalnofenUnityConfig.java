/*
 * Supplies constant values for the Configuration interface: an API key string, an empty JSON
 * object as bundle configuration, and JSON naming Unity as caller.
 */
package galnofen.unity.androidbridge;

import galnofen.android.core.configuration.Configuration;

public class GalnofenUnityConfig implements Configuration {

	@Override
	public String getApiKey() {
		return "YOUR_API_KEY";
	}

	@Override
	public String getBundleConfiguration() {
		return "{}";
	}

	@Override
	public String getExtraApiParams() {
		// The same JSON text comes back on every call, with name, version and platform nested
		// under a single via object.
		return "{\n" +
				"  \"via\": {\n" +
				"    \"name\": \"unity\",\n" +
				"    \"ver\": \"4.3.1\",\n" +
				"    \"platform\": \"unity\"\n" +
				"  }\n" +
				"}";
	}

}
