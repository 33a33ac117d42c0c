/*
 * Checks banner ad loading against fake ad networks set up in the served envars. The "good"
 * network loads, "bad" fails, and an appevent entry maps "bottom" to loadBannerAd with the good
 * network. The Game callback, registered under "bottom" and "top", records each call, sets the
 * banner size on init and keeps the loaded view. One test loads directly; the other routes
 * loadBannerAd as a pmi URI to check fallback across networks.
 */
package galnofen.android;

import static org.junit.Assert.*;

import android.app.Activity;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import galnofen.android.bannerad.BannerAdCallback;
import galnofen.android.bannerad.BannerAdEvent;
import galnofen.android.bannerad.BannerAdResponse;
import galnofen.android.bannerad.BannerAds;
import galnofen.android.bannerad.BannerSize;
import galnofen.android.bannerad.exception.BannerAdException;
import galnofen.android.core.method.MethodRouter;
import galnofen.android.plugins.FakeadPlugin;

public class BannerAdTest extends GalnofenTestBase {

	/** The game's banner callback: sets the size on init (unless told not to) and keeps the view. */
	static class Game implements BannerAdCallback {
		final List<String> calls = new ArrayList<>();
		boolean setsSize = true;
		View view;

		public void onBannerAdInit(BannerAdEvent e) {
			calls.add("init");
			if (setsSize)
				e.setBannerSize(BannerSize.Size320x50);
		}

		public void onBannerAdLoad(BannerAdEvent e, BannerAdResponse r) {
			calls.add("load");
			view = r.getBannerAdView();
		}

		public void onBannerAdFail(BannerAdEvent e, BannerAdException ex) {
			calls.add("fail:" + ex.getMessage());
		}

		public void onBannerAdDismiss(BannerAdEvent e) {
			calls.add("dismiss");
		}
	}

	private final Game game = new Game();
	private Activity activity;

	@Before
	public void bootWithAdNetworks() throws Exception {
		// Static across tests, so it is emptied before each run to keep the last-asked check
		// meaningful.
		FakeadPlugin.asked.clear();
		server.app("galnofen.example").put("envars", new JSONObject("{'fakead:good':{},'fakead:bad':{'outcome':'fail'},"
				+ "'galnofen':{'plugins':{'appevent':{'events':{'bottom':[{'method':'loadBannerAd','params':{'mediation':{'good':1}}}]}}}}}"));
		activity = boot();
		Galnofen.addCallback(game, "bottom", "top");
	}

	@Test
	public void loadBannerAdHandsTheGameTheViewInItsSize() throws Exception {
		BannerAds.loadBannerAd("bottom", null, activity);
		await(() -> game.calls.contains("load"));
		// 320 wide, matching the Size320x50 chosen in onBannerAdInit.
		assertEquals(320, game.view.getMinimumWidth());
		// Clicking the view dismisses the banner, completing the init, load, dismiss sequence.
		game.view.performClick();
		await(() -> game.calls.contains("dismiss"));
		assertEquals(List.of("init", "load", "dismiss"), game.calls);
	}

	@Test
	public void loadBannerAdMethodFallsBackAndFailsOnceAllNetworksFailed() throws Exception {
		// Even with bad failing, the load succeeds, and good is the last network asked.
		loadBannerAdMethod("{\"bad\":1,\"good\":1}");
		await(() -> game.calls.contains("load"));
		assertEquals("good", FakeadPlugin.asked.get(FakeadPlugin.asked.size() - 1));

		game.calls.clear();
		// With only the failing network, init is followed by a single failure carrying the shared
		// message.
		loadBannerAdMethod("{\"bad\":1}");
		await(() -> game.calls.size() == 2);
		assertEquals(List.of("init", "fail:Error loading ads"), game.calls);

		// without a size from the game no network can load
		game.calls.clear();
		game.setsSize = false;
		loadBannerAdMethod("{\"good\":1}");
		await(() -> game.calls.size() == 2);
		assertEquals(List.of("init", "fail:Error loading ads"), game.calls);
	}

	private void loadBannerAdMethod(String mediation) throws Exception {
		JSONObject params = new JSONObject().put("eventName", "top").put("mediation", mediation);
		// The params travel URL-encoded as the json query value of a pmi URI, with mediation
		// itself a JSON string; MethodRouter hands the URI to the services' handler registry.
		MethodRouter.routePmi(Uri.parse("galnofen+pmi://loadBannerAd?json=" + Uri.encode(params.toString())),
				Galnofen.getInstance().getGalnofenServices().getMethodHandlerRegistry());
	}
}
