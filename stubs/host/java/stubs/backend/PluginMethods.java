// Stand-in for the Galnofen back end's web view takeover method (getMoreApps); not the real service.
package stubs.backend;

import org.json.JSONObject;

/**
 * getMoreApps: serves the app's "moreApps" page from the data file over http on this server and
 * answers with its URL, carrying back the takeover id the SDK routes the reply by.
 */
public final class PluginMethods {

	private PluginMethods() {
	}

	public static void register(BackendServer server) {
		server.register("getMoreApps", call -> {
			String takeoverId = call.params.optString("takeoverId", "");
			if (takeoverId.isEmpty())
				throw new BackendServer.Error("INVALID_ARGUMENT", "takeoverId", false);
			String html = call.app.optString("moreApps", "");
			if (html.isEmpty())
				throw new BackendServer.Error("NOT_FOUND", "moreApps", false);
			String path = "/pages/" + call.packageName() + "/moreapps.html";
			server.page(path, html);
			return new JSONObject().put("takeoverId", takeoverId).put("url", server.getUrl().replace("/v8/", path));
		});
	}
}
