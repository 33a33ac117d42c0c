/*
 * Drives takeovers through Takeovers, TakeoverModule and MethodRouter against FakeadPlugin
 * networks configured under aliases, and checks the sequence of callbacks the game sees. Game
 * records start, load, dismiss, fail and end, with end(last) marking the end of the final request,
 * and it answers onTakeoverLoad as its onLoad field says. Setup also maps the app event level to a
 * loadTakeover method with a two-network mediation and registers Game for that event.
 * FakeadPlugin.asked lists, in order, the aliases asked to load; it is static, so it is cleared
 * before each test.
 */
package galnofen.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import galnofen.android.core.mediation.LegacySelector;
import galnofen.android.core.method.MethodRouter;
import galnofen.android.core.method.Spinner;
import galnofen.android.core.ui.GalnofenActivity;
import galnofen.android.extensions.TakeoverModule;
import galnofen.android.plugins.FakeadPlugin;
import galnofen.android.takeover.TakeoverAvailability;
import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverEvent;
import galnofen.android.takeover.TakeoverResponse;
import galnofen.android.takeover.Takeovers;
import galnofen.android.takeover.exception.TakeoverException;

public class TakeoverTest extends GalnofenTestBase {

	/** The game's takeover callback: records the calls and answers onTakeoverLoad as told. */
	static class Game implements TakeoverCallback {
		final List<String> calls = new ArrayList<>();
		/**
		 * show calls showBuiltInView; custom only checks that a custom view is offered and leaves
		 * the response open; ignore does nothing, which the states test shows ends the takeover
		 * without a dismiss.
		 */
		String onLoad = "show"; // show | custom | ignore
		boolean spinner;
		TakeoverEvent event;
		TakeoverResponse response;

		public void onTakeoverRequestStart(TakeoverEvent e) {
			calls.add("start");
			event = e;
			// The spinner is enabled in onTakeoverRequestStart, before any network is asked.
			if (spinner)
				e.setSpinnerEnabled(true);
		}

		public void onTakeoverLoad(TakeoverEvent e, TakeoverResponse r) {
			calls.add("load");
			response = r;
			if (onLoad.equals("show"))
				r.showBuiltInView();
			else if (onLoad.equals("custom"))
				assertNotNull(r.getCustomView());
		}

		public void onTakeoverDismiss(TakeoverEvent e) {
			calls.add("dismiss");
		}

		public void onTakeoverFail(TakeoverEvent e, TakeoverException ex) {
			calls.add("fail:" + ex.getMessage());
		}

		public void onTakeoverRequestEnd(TakeoverEvent e) {
			// isLast marks the end of the final request in a sequence, and await(game::ended)
			// waits for it.
			calls.add(e.isLast() ? "end(last)" : "end");
		}

		boolean ended() {
			return calls.contains("end(last)");
		}
	}

	private final Game game = new Game();
	private Activity activity;

	@Before
	public void bootWithAdNetworks() throws Exception {
		FakeadPlugin.asked.clear();
		// good and good2 report 2 and 3 available, with good2 not precise; bad fails, slow waits
		// for FakeadPlugin.answer, and zero has no settings.
		server.app("galnofen.example").put("envars", new JSONObject("{'fakead:good':{'count':2},'fakead:good2':{'count':3,'precise':false},"
				+ "'fakead:bad':{'outcome':'fail'},'fakead:slow':{'outcome':'wait'},'fakead:zero':{},"
				+ "'galnofen':{'plugins':{'appevent':{'events':{'level':[{'method':'loadTakeover','params':{'mediation':[{'good':1},{'good2':1}]}}]}}}}}"));
		activity = boot();
		// Registered for the event level, so calls tied to that event reach Game.
		Galnofen.addCallback(game, "level");
	}

	private void load(String eventName, String mediation, boolean showSpinner) throws Exception {
		// mediation is a JSON array of weight maps, and each map is one request, run in turn.
		TakeoverModule.getModule().loadTakeover(eventName, null, new JSONArray(mediation), activity, showSpinner);
	}

	@Test
	public void loadTakeoverShowsTheAdAndEnds() throws Exception {
		JSONObject cargo = new JSONObject().put("gift", 1);
		// The cargo is passed through by reference, and the event returns the same object.
		Takeovers.loadTakeover("good", null, cargo, activity);
		await(game::ended);
		assertEquals(List.of("start", "load", "dismiss", "end(last)"), game.calls);
		assertSame(cargo, game.event.getCargo());
		assertTrue(game.event.isFirst());
		assertEquals(List.of("good"), FakeadPlugin.asked);
	}

	@Test
	public void checkAvailabilitySumsTheEventsPlugins() {
		TakeoverAvailability availability = Takeovers.checkAvailability("level");
		// 5 is good's 2 plus good2's 3, the two networks in level's mediation; one imprecise count
		// makes the sum imprecise, and an event with no mapping gives 0.
		assertEquals(5, availability.getAvailableCount());
		assertFalse(availability.isPrecise());
		assertEquals(0, Takeovers.checkAvailability("nosuch").getAvailableCount());
	}

	@Test
	public void pushedLoadTakeoverMethodRunsItsConfigsInSequence() throws Exception {
		// Here mediation arrives as a JSON string rather than an array; its two maps run as two
		// requests, so the first ends with end and only the second with end(last).
		JSONObject params = new JSONObject().put("eventName", "level").put("mediation", "[{\"good\":1},{\"bad\":1}]");
		MethodRouter.routePmi(Uri.parse("galnofen+pmi://loadTakeover?json=" + Uri.encode(params.toString())),
				Galnofen.getInstance().getGalnofenServices().getMethodHandlerRegistry());
		await(game::ended);
		assertEquals(List.of("start", "load", "dismiss", "end", "start", "fail:takeoverRequest fail", "end(last)"), game.calls);
		assertEquals(List.of("good", "bad"), FakeadPlugin.asked);
	}

	@Test
	public void mediationFallsBackOnFailureAndNeverAsksAZeroWeight() throws Exception {
		// Within one map, a failed network falls back to another: bad fails, nosuch names no
		// plugin and zero has weight 0, so good finally shows. The order of the draw is random, so
		// only the last network asked is checked.
		load("level", "[{'bad':1,'zero':0,'nosuch':1,'good':1}]", false);
		await(game::ended);
		assertEquals(List.of("start", "load", "dismiss", "end(last)"), game.calls);
		assertEquals("good", FakeadPlugin.asked.get(FakeadPlugin.asked.size() - 1));
		assertFalse(FakeadPlugin.asked.contains("zero"));
	}

	@Test
	public void weightedSelectionFavoursHeavierWeightsAndTakesFractions() throws Exception {
		// 400 draws from a fresh selector with a:3 and b:1 should pick a about three quarters of
		// the time, 300 expected; the range 240 to 360 leaves a wide margin for chance.
		int heavy = 0;
		for (int i = 0; i < 400; i++)
			if (new LegacySelector(new JSONObject("{'a':3,'b':1}")).next().equals("a"))
				heavy++;
		assertTrue(heavy > 240 && heavy < 360);
		// Each name is drawn at most once: with weights 0.5, 0.5 and 0, two draws give a and b in
		// some order, and the third gives null because weight 0 is never drawn.
		LegacySelector fractions = new LegacySelector(new JSONObject("{'a':0.5,'b':0.5,'c':0}"));
		assertNotNull(fractions.next());
		assertNotNull(fractions.next());
		assertNull(fractions.next());
		// A fractional weight on its own still selects its network.
		load("level", "[{'good':0.5}]", false);
		await(game::ended);
		assertEquals(List.of("good"), FakeadPlugin.asked);
	}

	@Test
	public void aTakeoverLoadedWithoutAnActivityStillEnds() throws Exception {
		// Without an activity, the failing network still leads to fail and end(last), with no
		// load.
		activity = null;
		load("level", "[{'bad':1}]", false);
		await(game::ended);
		assertEquals(List.of("start", "fail:takeoverRequest fail", "end(last)"), game.calls);
	}

	@Test
	public void takeoverStatesDecideWhatTheGameSees() throws Exception {
		// ignored: the network's "not shown" stays hidden and no other network is tried
		game.onLoad = "ignore";
		load("level", "[{'good':1,'good2':1}]", false);
		await(game::ended);
		assertEquals(List.of("start", "load", "end(last)"), game.calls);
		// Only one network is asked: ignoring the load does not count as a failure, so good2 is
		// never tried.
		assertEquals(1, FakeadPlugin.asked.size());

		// a custom view: fail() moves on to the next network, dismiss() ends the takeover
		game.calls.clear();
		game.onLoad = "custom";
		load("level", "[{'good':1,'good2':1}]", false);
		await(() -> game.calls.contains("load"));
		// Calling fail() on the custom view's response makes the SDK try good2, which calls
		// onTakeoverLoad again; the third logged call is that second load.
		game.response.fail(new Exception("broken view"));
		await(() -> game.calls.size() == 3);
		// dismiss() on the second response ends the takeover with dismiss and end(last), and no
		// fail is logged for the first network.
		game.response.dismiss();
		await(game::ended);
		assertEquals(List.of("start", "load", "load", "dismiss", "end(last)"), game.calls);
	}

	@Test
	public void spinnerShowsWhileLoadingAndABackPressCancels() throws Exception {
		// Game turns the spinner on in onTakeoverRequestStart, and slow holds its load until it is
		// answered, so the spinner screen stays up.
		game.spinner = true;
		load("level", "[{'slow':1}]", false);
		// Robolectric does not start the requested activity by itself, so the test builds
		// GalnofenActivity from the intent the SDK started.
		GalnofenActivity spinner = Robolectric.buildActivity(GalnofenActivity.class, startedScreen()).setup().get();
		// Answering the pending request completes slow's load; the built-in view then shows and
		// the spinner screen finishes.
		FakeadPlugin.answer(FakeadPlugin.pending);
		await(game::ended);
		assertTrue(spinner.isFinishing());
		assertEquals(List.of("start", "load", "dismiss", "end(last)"), game.calls);

		game.calls.clear();
		// Here the spinner comes from the last argument of loadTakeover; a back press on its
		// screen cancels the takeover, giving dismiss and end(last) with no load.
		load("level", "[{'slow':1}]", true);
		spinner = Robolectric.buildActivity(GalnofenActivity.class, startedScreen()).setup().get();
		spinner.onBackPressed();
		await(game::ended);
		assertTrue(spinner.isFinishing());
		// An answer that arrives after the cancel must not reach the game: after 200 ms of idling
		// the log still has no load.
		FakeadPlugin.answer(FakeadPlugin.pending);
		idleFor(200);
		assertEquals(List.of("start", "dismiss", "end(last)"), game.calls);
	}

	@Test
	public void spinnerDismissedBeforeAShowFromAnotherThreadRuns() throws Exception {
		// There is no assertion: the test passes if a show run on another thread, then dismiss,
		// then a looper pass complete without throwing.
		Spinner spinner = new Spinner(new WeakReference<>(Galnofen.getInstance().getGalnofenServices().getCallbackCenter()), activity, null);
		spinner.start();
		Thread shower = new Thread(spinner::show);
		shower.start();
		shower.join();
		spinner.dismiss();
		ShadowLooper.idleMainLooper();
	}

	private Intent startedScreen() {
		// pending is set once slow has been asked, and by then the SDK has started its screen.
		await(() -> FakeadPlugin.pending != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(GalnofenActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
