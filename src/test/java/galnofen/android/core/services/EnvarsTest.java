/*
 * Tests how envars are seeded, updated and kept. Boot uses a Configuration whose bundle supplies
 * cargo and a demo plugin. The test back end's envars are set before each boot or getEnvars call.
 * A full reply replaces envars, dropping absent keys and clearing cargo, and a later reply counts
 * as an update. A reply stamped with another fingerprint is ignored, and an update-only reply is
 * stored merged, so a later boot sees it.
 */
package galnofen.android.core.services;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import android.util.Log;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenTestBase;
import galnofen.android.core.configuration.Configuration;
import galnofen.android.core.method.MethodRouter;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;

public class EnvarsTest extends GalnofenTestBase {

	/**
	 * The bundle gives cargo gold 7 and demo.k 1, which is what boot sees before any server reply
	 * changes them.
	 */
	private static final Configuration CONFIG = new Configuration() {
		public String getApiKey() { return "YOUR_API_KEY"; }
		public String getBundleConfiguration() { return "{\"galnofen\":{\"cargo\":{\"gold\":7},\"plugins\":{\"demo\":{\"k\":1}}}}"; }
		public String getExtraApiParams() { return "{}"; }
	};

	/**
	 * Server envars are set before boot because init fetches them.
	 */
	private void bootWith(String serverEnvars) throws Exception {
		server.app("galnofen.example").put("envars", new JSONObject(serverEnvars));
		Galnofen.boot(CONFIG, RuntimeEnvironment.getApplication());
		awaitRequest("init");
	}

	/** Routes the getEnvars method (as a page or push does) against the back end's current envars. */
	private void getEnvars(String serverEnvars) throws Exception {
		// Count taken first so the wait ends on this call's request.
		int before = count("getEnvars");
		server.app("galnofen.example").put("envars", new JSONObject(serverEnvars));
		MethodRouter.route("getEnvars", new JSONObject(), Galnofen.getInstance().getGalnofenServices().getMethodHandlerRegistry());
		await(() -> count("getEnvars") > before);
		awaitReplies();
	}

	@Test
	public void bundleSeedsEnvarsThenFullAndPatchedRepliesAreKeptAcrossBoots() throws Exception {
		bootWith("{}");
		assertEquals(1, Galnofen.getEnvars().getJSONObject("demo").getInt("k"));
		assertEquals(7, Galnofen.getCargo().getInt("gold"));
		List<String> calls = new CopyOnWriteArrayList<>();
		Galnofen.addCallback(recorder(EnvarsLifecycleCallback.class, calls));
		// Added after boot yet it already has onEnvarsLoad, so the load is replayed to late
		// callbacks.
		assertEquals(List.of("onEnvarsLoad"), calls);

		// Full reply: cargo empties because its galnofen block has none, demo.k becomes 2 and old
		// is added.
		getEnvars("{\"galnofen\":{\"debugLogLevel\":\"ERROR\"},\"demo\":{\"k\":2},\"old\":{}}");
		assertEquals("{}", Galnofen.getCargo().toString());
		assertEquals(2, Galnofen.getEnvars().getJSONObject("demo").getInt("k"));
		ShadowLog.clear();
		getEnvars("{\"galnofen\":{\"debugLogLevel\":\"ERROR\"},\"demo\":{\"k\":3}}"); // updates only
		// Both replies after the first load are reported as updates.
		assertEquals(List.of("onEnvarsLoad", "onEnvarsUpdate", "onEnvarsUpdate"), calls);
		assertEquals(3, Galnofen.getEnvars().getJSONObject("demo").getInt("k"));
		// old is absent from the second reply and is gone afterwards, so a reply replaces keys
		// rather than adding to them.
		assertFalse(Galnofen.getEnvars().has("old"));
		// The reply set debugLogLevel to ERROR; logs were cleared first, so only logs written
		// after that reply are checked.
		assertTrue("debug logs while the level is ERROR", ShadowLog.getLogs().stream()
				.noneMatch(l -> l.tag.startsWith("GALNOFEN") && l.type == Log.DEBUG));

		// After a reboot against empty server envars, demo.k is still 3, so the last reply's
		// envars were stored and survive the boot.
		Galnofen.purgeInstance();
		bootWith("{}");
		assertEquals(3, Galnofen.getEnvars().getJSONObject("demo").getInt("k"));
	}

	@Test
	public void replyForAnotherFingerprintIsIgnored() throws Exception {
		bootWith("{}");
		getEnvars("{\"galnofen\":{},\"demo\":{\"k\":2}}");
		// A pushed getEnvars whose envarsFp names another entry; the next reply carries it, but
		// demo.k stays 2, so it is ignored.
		server.push(new JSONObject().put("method", "getEnvars").put("params", new JSONObject()
				.put("envars", new JSONObject().put("demo", new JSONObject().put("k", 9)))
				.put("envarsFp", new JSONObject().put("old", new JSONObject().put("envars", "stale")))));
		getEnvars("{\"galnofen\":{},\"demo\":{\"k\":2}}");
		assertEquals(2, Galnofen.getEnvars().getJSONObject("demo").getInt("k"));
	}

	@Test
	public void replyWithUpdatesOnlyIsStoredMerged() throws Exception {
		bootWith("{}");
		// An update-only reply whose setPlugin op adds plugin extra with v 1.
		server.push(new JSONObject().put("method", "getEnvars").put("params", new JSONObject().put("updates", new JSONArray()
				.put(new JSONObject().put("ops", "setPlugin").put("path", "extra").put("params", new JSONObject().put("v", 1))))));
		getEnvars("{}");
		Galnofen.purgeInstance();
		bootWith("{}");
		// After reboot both the added extra and the bundle's demo remain, showing the update was
		// merged onto the stored envars.
		assertEquals(1, Galnofen.getEnvars().getJSONObject("extra").getInt("v"));
		assertEquals(1, Galnofen.getEnvars().getJSONObject("demo").getInt("k"));
	}
}
