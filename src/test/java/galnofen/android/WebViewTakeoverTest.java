/*
 * Exercises takeovers shown in a WebView: the moreapps page served by the back end, the webview
 * plugin and a second custom-view plugin with URLs from the envars, page links handled by the
 * SDK's WebViewClient, orientation locking, and a failing page method. Game keeps the WebView
 * offered as the custom view, so tests can read its last loaded URL and feed links to its client
 * through click. openScreen builds the GalnofenActivity the SDK asked to start, since Robolectric
 * does not start it by itself.
 */
package galnofen.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import galnofen.android.core.ui.GalnofenActivity;
import galnofen.android.plugins.FakeadPlugin;
import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverEvent;
import galnofen.android.takeover.TakeoverResponse;
import galnofen.android.takeover.Takeovers;
import galnofen.android.takeover.exception.TakeoverException;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.util.OrientationLocker;

public class WebViewTakeoverTest extends GalnofenTestBase {

	/** The game: shows the built-in view (or takes the custom view) and keeps the WebView. */
	static class Game implements TakeoverCallback {
		final List<String> calls = new ArrayList<>();
		boolean custom;
		WebView view;
		TakeoverResponse response;

		public void onTakeoverRequestStart(TakeoverEvent e) {
			calls.add("start");
		}

		public void onTakeoverLoad(TakeoverEvent e, TakeoverResponse r) {
			calls.add("load");
			response = r;
			if (!custom)
				r.showBuiltInView();
			// getCustomView is checked even when the built-in view is shown, so the WebView is
			// kept in both cases for the link tests.
			if (r.getCustomView() instanceof WebView)
				view = (WebView) r.getCustomView();
		}

		public void onTakeoverDismiss(TakeoverEvent e) {
			calls.add("dismiss");
		}

		public void onTakeoverFail(TakeoverEvent e, TakeoverException ex) {
			calls.add("fail:" + ex.getMessage());
		}

		public void onTakeoverRequestEnd(TakeoverEvent e) {
			calls.add("end");
		}
	}

	private final Game game = new Game();
	private Activity activity;

	@Before
	public void bootWithWebPlugins() throws Exception {
		FakeadPlugin.asked.clear();
		// Only the URL strings built from these base URLs are compared; {packageName} and %s are
		// filled in by the plugins, as the expected URLs show.
		server.app("galnofen.example").put("envars", new JSONObject("{'fakead:good':{},"
				+ "'webview':{'baseUrl':'http://127.0.0.1:9/offers?app={packageName}'},"
				+ "'aarki':{'appId':'abc','baseUrl':'http://127.0.0.1:9/garden?src=%s'}}"));
		activity = boot();
		Galnofen.addCallback(game);
	}

	private GalnofenActivity openScreen() {
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// peekNextStartedActivity leaves the intent in place while the loop waits;
		// getNextStartedActivity then takes it.
		return Robolectric.buildActivity(GalnofenActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
	}

	private boolean click(String link) {
		// Calls the client's shouldOverrideUrlLoading directly: true means the SDK took the link,
		// and false leaves the page to load it.
		return shadowOf(game.view).getWebViewClient().shouldOverrideUrlLoading(game.view, link);
	}

	@Test
	public void moreappsShowsTheBackEndsPageAndItsDismissLinkEndsTheTakeover() throws Exception {
		Takeovers.loadTakeover("moreapps", null, null, activity);
		GalnofenActivity screen = openScreen();
		JSONObject request = server.requests().stream().filter(r -> r.optString("method").equals("getMoreApps")).findFirst().get();
		// The page request carries the takeover's id, which starts with takeover.
		assertTrue(request.getJSONObject("params").getString("takeoverId").startsWith("takeover."));
		String url = shadowOf(game.view).getLastLoadedUrl();
		assertTrue(url.startsWith("http://127.0.0.1:"));
		// The page is served by the local back end, and reading the loaded URL checks its text.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("More games"));
		}

		// The dismiss link is routed to the SDK, which ends the takeover and finishes the screen.
		assertTrue(click("galnofen+hmi://dismiss"));
		await(() -> game.calls.contains("end"));
		assertTrue(screen.isFinishing());
		assertEquals(List.of("start", "load", "dismiss", "end"), game.calls);
	}

	@Test
	public void pageLinksRunMethodsStayInThePageOrOpenOutside() throws Exception {
		Takeovers.loadTakeover("moreapps", null, null, activity);
		GalnofenActivity screen = openScreen();

		// A plain http link on the page stays inside the web view.
		assertFalse(click("http://127.0.0.1:9/next"));

		// A store link with no app to open it returns false; once an activity is registered for
		// that intent, the SDK starts it and returns true.
		assertFalse(click("market://details?id=galnofen.none"));
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=galnofen.other"));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "store";
		store.activityInfo.name = "Store";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
		assertTrue(click("market://details?id=galnofen.other"));
		assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());

		// setStyle with dim 50% sets the window width to half the screen width in pixels.
		click("galnofen+hmi://setStyle?json=" + Uri.encode("{\"dim\":\"50%\"}"));
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels / 2, screen.getWindow().getAttributes().width);

		// Counted first, so the later wait sees a new getEnvars request rather than the one made
		// at boot.
		int envarsCalls = count("getEnvars");
		click("galnofen+hmi://readMessages");
		click("galnofen+hmi://getEnvars");
		// mediation is a JSON string inside the json parameter; a loadTakeover from the page must
		// reach good without finishing the current screen.
		click("galnofen+hmi://loadTakeover?json=" + Uri.encode("{\"mediation\":\"{\\\"good\\\":1}\"}"));
		awaitRequest("readMessages");
		await(() -> count("getEnvars") > envarsCalls && FakeadPlugin.asked.contains("good"));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void webviewAndAarkiLoadTheirConfiguredUrlsAsCustomViews() throws Exception {
		// custom leaves the view to Game, so the takeover ends through the response's dismiss.
		game.custom = true;
		Takeovers.loadTakeover("webview", null, null, activity);
		await(() -> game.calls.contains("load"));
		assertEquals("http://127.0.0.1:9/offers?app=galnofen.example", shadowOf(game.view).getLastLoadedUrl());
		game.response.dismiss();
		await(() -> game.calls.contains("end"));
		assertEquals(List.of("start", "load", "dismiss", "end"), game.calls);

		// The placement offerwall(surveys) adds offer_type=surveys to the base URL, which is
		// filled with the appId abc.
		Takeovers.loadTakeover("aarki", "offerwall(surveys)", null, activity);
		// Six calls: the four of the first takeover plus the start and load of this one.
		await(() -> game.calls.size() == 6);
		assertEquals("http://127.0.0.1:9/garden?src=abc&offer_type=surveys", shadowOf(game.view).getLastLoadedUrl());
	}

	@Test
	public void anEndedTakeoversLateUnlockLeavesANewerLockInPlace() {
		// Two callbacks on one request: the first unlocks, the second locks again, and a late
		// unlock from the first must not undo that lock.
		TakeoverRequest request = new TakeoverRequest(null, activity, null, null);
		OrientationLocker.OrientationLockerTakeoverCallback ended = new OrientationLocker.OrientationLockerTakeoverCallback(request);
		ended.unlock();
		new OrientationLocker.OrientationLockerTakeoverCallback(request);
		ended.unlock(); // as its finalizer does once it is collected
		// Portrait remains, the lock set by the newer callback.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void aFailedPageMethodFailsTheTakeover() throws Exception {
		// The server answers the next getMoreApps with INTERNAL_ERROR, so the page never loads and
		// the takeover fails without a load.
		server.failNext("getMoreApps", "INTERNAL_ERROR", false);
		Takeovers.loadTakeover("moreapps", null, null, activity);
		await(() -> game.calls.contains("end"));
		assertEquals(List.of("start", "fail:takeoverRequest fail", "end"), game.calls);
	}
}
