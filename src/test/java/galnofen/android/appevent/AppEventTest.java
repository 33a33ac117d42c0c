/*
 * Checks the app-event module end to end. Events reported through AppEventModule are kept in a
 * local SQLite table, uploaded with reportEvents and read back from the server's per-install
 * state. Events reported offline wait for a connectivity broadcast, sessions start and end with
 * the activity, and envars can map an event to method actions. Helpers read the server's stored
 * events, count local rows, switch the network state through Robolectric shadows and register
 * recording method handlers; tests that need envars set them before boot().
 */
package galnofen.android.appevent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenTestBase;
import galnofen.android.appevent.impl.AppSessionCallback;
import galnofen.android.core.method.MethodHandler;
import galnofen.android.extensions.AppEventModule;

public class AppEventTest extends GalnofenTestBase {

	/** The events the back end stored for the example app, over all installs. */
	private List<JSONObject> stored(String ev) throws Exception {
		List<JSONObject> found = new ArrayList<>();
		JSONObject installs = server.state("galnofen.example").optJSONObject("installs");
		// An app with no installs has no installs object; an empty set is used instead, so the
		// result is an empty list.
		for (String id : installs == null ? Collections.<String>emptySet() : installs.keySet()) {
			JSONArray events = installs.getJSONObject(id).optJSONArray("events");
			for (int i = 0; events != null && i < events.length(); i++)
				if (ev.equals(events.getJSONObject(i).getString("ev")))
					found.add(events.getJSONObject(i));
		}
		return found;
	}

	/** Rows of the event in the SDK's local table, where events wait for upload. */
	private static long localRows(String ev) {
		// The database file name includes the app package, and the file is opened read-only so the
		// check does not change the SDK's table.
		String path = RuntimeEnvironment.getApplication().getDatabasePath("GalnofenAppEvent-galnofen.example.db").getPath();
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)) {
			return DatabaseUtils.queryNumEntries(db, "appevent", "ev = ?", new String[] { ev });
		}
	}

	private void awaitStored(String ev) {
		await(() -> {
			try {
				return !stored(ev).isEmpty();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	private static void report(String ev, Map<String, String> params) throws Exception {
		AppEventModule.getModule().report(ev, params, null);
	}

	private static void setOnline(boolean online) {
		Context app = RuntimeEnvironment.getApplication();
		// Sets the active network through the ConnectivityManager shadow, then broadcasts
		// CONNECTIVITY_ACTION so the SDK notices; the 100 ms of idling lets its receiver run.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idleFor(100);
	}

	/** Sets appevent envars on the back end before boot. */
	private void appeventEnvars(String json) throws Exception {
		// The app must already have an envars object on the server; getJSONObject throws if it
		// does not.
		server.app("galnofen.example").getJSONObject("envars").put("appevent", new JSONObject(json));
	}

	/** A method handler that records "event params" for each event invocation. */
	private static MethodHandler recordingMethod(String name, List<String> calls) {
		return (MethodHandler) java.lang.reflect.Proxy.newProxyInstance(MethodHandler.class.getClassLoader(), new Class<?>[] { MethodHandler.class },
				(proxy, method, args) -> {
					// getMethod gives the name and handleEventInvoke is logged as the event and
					// its params; every other call returns null.
					if (method.getName().equals("getMethod"))
						return name;
					if (method.getName().equals("handleEventInvoke"))
						calls.add(args[0] + " " + args[1]);
					return null;
				});
	}

	@Test
	public void reportedEventIsUploadedAndRemovedOnTheEcho() throws Exception {
		boot();
		report("level_up", Map.of("level", "3"));
		awaitStored("level_up");
		JSONObject event = stored("level_up").get(0);
		assertEquals("3", event.getJSONObject("params").getString("level"));
		// level_up carries the sid of the session started at boot, whose sess.start the server
		// also stored.
		assertEquals(event.getString("sid"), stored("sess.start").get(0).getString("sid"));
		report("quest", null);
		awaitStored("quest");
		// Reporting quest causes another upload, yet level_up is still stored once, so it left the
		// local table after the first upload's reply.
		assertEquals(1, stored("level_up").size()); // the echo removed it, so it is not sent again
	}

	@Test
	public void eventsLeftOfflineGoWhenTheNetworkReturns() throws Exception {
		boot();
		setOnline(false);
		report("offline", null);
		idleFor(300);
		// After 300 ms offline, nothing has reached the server.
		assertTrue(stored("offline").isEmpty());
		setOnline(true);
		awaitStored("offline");
	}

	@Test
	public void activityStartAfterContinueSessionSecsStartsANewSession() throws Exception {
		boot();
		List<String> calls = Collections.synchronizedList(new ArrayList<>());
		// Added to the system channel, where the session callbacks are sent.
		Galnofen.getInstance().getGalnofenServices().getCallbackCenter().addCallbackToSystemChannel(recorder(AppSessionCallback.class, calls));
		report("first", null);
		// Stopping the activity ends the session and sends sess.end.
		controller.pause().stop();
		awaitStored("sess.end");
		// 61 seconds later, the restart starts a new session instead of resuming the old one.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
		controller.restart().start();
		await(() -> calls.size() > 1);
		await(() -> {
			try {
				return stored("sess.start").size() == 2;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		String first = stored("first").get(0).getString("sid");
		assertEquals(first, stored("sess.end").get(0).getString("sid"));
		// The session after the restart has a new sid, while the sess.end belongs to the first
		// session.
		assertNotEquals(first, stored("sess.start").get(1).getString("sid"));
		assertEquals("[onNewSessionStart, onNewSessionStart]", calls.toString());
	}

	@Test
	public void eventActionRunsTheMethodWithCargoAndFilledPlaceholdersLeavingTheEnvars() throws Exception {
		// {level} in the action's params is filled from the reported event's params.
		appeventEnvars("{\"events\": {\"level_up\": [{\"method\": \"testAction\", \"params\": {\"msg\": \"level {level}\"}}]}}");
		boot();
		List<String> calls = new ArrayList<>();
		Galnofen.getInstance().getGalnofenServices().getMethodHandlerRegistry().registerMethodHandler(recordingMethod("testAction", calls));
		report("level_up", Map.of("level", "3"));
		report("level_up", Map.of("level", "4"));
		// Each action gets the filled params plus the event params as cargo; no wait comes between
		// report and this check, so the actions ran before report returned.
		assertEquals("[level_up {\"msg\":\"level 3\",\"cargo\":{\"level\":\"3\"}}, level_up {\"msg\":\"level 4\",\"cargo\":{\"level\":\"4\"}}]", calls.toString());
		// The envars keep the placeholder, so the filling works on a copy for each event, and the
		// second report gives level 4 rather than level 3.
		assertEquals("level {level}", Galnofen.getEnvars().getJSONObject("appevent").getJSONObject("events").getJSONArray("level_up")
				.getJSONObject(0).getJSONObject("params").getString("msg"));
	}

	@Test
	public void failedUploadKeepsEventsForRetryAndEachRequestCarriesAtMostLogSize() throws Exception {
		// logSize 2 caps the number of events in one reportEvents request.
		appeventEnvars("{\"logSize\": 2}");
		boot();
		// The first upload fails, so a stays queued for a retry.
		server.failNext("reportEvents", "INTERNAL_ERROR", false);
		report("a", null);
		// Waiting for that failed request before going offline keeps b, c and d local until the
		// network returns.
		await(() -> count("reportEvents") == 1);
		setOnline(false);
		for (String ev : new String[] { "b", "c", "d" })
			report(ev, null);
		idleFor(200);
		setOnline(true);
		awaitStored("d");
		// Each event is stored once, so the retry neither lost a nor sent it twice.
		for (String ev : new String[] { "a", "sess.start", "b", "c" })
			assertEquals(ev, 1, stored(ev).size());
		// Every reportEvents request, the failed one included, held at most two events.
		for (JSONObject request : server.requests())
			if (request.getString("method").equals("reportEvents"))
				assertTrue(request.getJSONObject("params").getJSONArray("events").length() <= 2);
	}

	@Test
	public void quickRestartKeepsTheSessionAndAnotherStopMovesItsOneSessEnd() throws Exception {
		boot();
		report("a", null);
		awaitStored("a");
		setOnline(false);
		controller.pause().stop();
		await(() -> localRows("sess.end") == 1); // the SDK stores the sess.end row on its own thread
		controller.restart().start();
		// Only 5 seconds pass, so the second stop belongs to the same session: sess.start stays
		// single, and the one sess.end moves to the later stop.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		controller.pause().stop();
		// Still offline, so both stops stay local; the checks after going online show only one
		// sess.end uploaded.
		idleFor(200);
		setOnline(true);
		awaitStored("sess.end");
		JSONObject a = stored("a").get(0), end = stored("sess.end").get(0);
		assertEquals(1, stored("sess.start").size());
		assertEquals(1, stored("sess.end").size());
		assertEquals(a.getString("sid"), end.getString("sid"));
		assertTrue(end.getLong("ts") >= a.getLong("ts")); // wall-clock time, as every row has
	}

	@Test
	public void eventsReachingAReportEventCycleRunNoAction() throws Exception {
		// a and b report each other and c reports a, so no event that reaches that cycle runs
		// testAction; d reports e, which reports nothing, so both d and e act.
		String act = "{\"method\": \"testAction\"}";
		appeventEnvars("{\"events\": {"
				+ "\"a\": [{\"method\": \"reportEvent\", \"params\": {\"eventName\": \"b\"}}, " + act + "],"
				+ "\"b\": [{\"method\": \"reportEvent\", \"params\": {\"eventName\": \"a\"}}, " + act + "],"
				+ "\"c\": [{\"method\": \"reportEvent\", \"params\": {\"eventName\": \"a\"}}, " + act + "],"
				+ "\"d\": [{\"method\": \"reportEvent\", \"params\": {\"eventName\": \"e\"}}, " + act + "],"
				+ "\"e\": [" + act + "]}}");
		boot();
		List<String> calls = new ArrayList<>();
		Galnofen.getInstance().getGalnofenServices().getMethodHandlerRegistry().registerMethodHandler(recordingMethod("testAction", calls));
		for (String ev : new String[] { "a", "b", "c", "d", "e" })
			report(ev, null);
		// The actions have no params, so the handler logs null for them.
		assertEquals("[d null, e null]", calls.toString());
	}
}
