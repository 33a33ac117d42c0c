// Stand-in for the Galnofen back end's app-event methods (reportEvents); not the real service.
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

/** reportEvents: stores each event under the calling install ("events") and echoes the ids it took. */
public final class EventMethods {

	private EventMethods() {
	}

	public static void register(BackendServer server) {
		server.register("reportEvents", call -> {
			JSONArray events = call.params.optJSONArray("events");
			if (events == null)
				throw new BackendServer.Error("INVALID_ARGUMENT", "events", false);
			JSONObject install = call.installState();
			JSONArray stored = install.optJSONArray("events");
			if (stored == null)
				install.put("events", stored = new JSONArray());
			JSONArray echo = new JSONArray();
			for (int i = 0; i < events.length(); i++) {
				JSONObject event = events.optJSONObject(i);
				if (event == null || event.optString("id").isEmpty() || event.optString("ev").isEmpty())
					throw new BackendServer.Error("INVALID_ARGUMENT", "events[" + i + "]", false);
				echo.put(new JSONObject().put("id", event.getString("id")));
			}
			for (int i = 0; i < events.length(); i++)
				stored.put(events.getJSONObject(i));
			return new JSONObject().put("events", echo);
		});
	}
}
