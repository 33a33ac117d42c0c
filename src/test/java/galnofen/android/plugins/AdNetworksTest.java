/*
 * Boots the example app with the ad-network plugins named in the envars and drives them as a game
 * would. It loads takeovers and banners, answers the dialogs and screens they open, and reports
 * app events and install referrers. The callbacks record into shared fields that each test reads:
 * seen for takeover steps, credits for product messages, and banner or bannerFailed for banners.
 * Some results are checked only through log lines under each SDK's tag. nextScreen replaces
 * controller so that plugins loaded after boot get the lifecycle calls they depend on.
 */
package galnofen.android.plugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;

import com.tapjoy.TapjoyAdActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenTestBase;
import galnofen.android.bannerad.BannerAdCallback;
import galnofen.android.bannerad.BannerAdEvent;
import galnofen.android.bannerad.BannerAdResponse;
import galnofen.android.bannerad.BannerAds;
import galnofen.android.bannerad.exception.BannerAdException;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.ui.Dimension;
import galnofen.android.extensions.AppEventModule;
import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverEvent;
import galnofen.android.takeover.TakeoverResponse;
import galnofen.android.takeover.Takeovers;
import galnofen.android.takeover.exception.TakeoverException;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.virtualstore.ProductMessage;
import galnofen.android.virtualstore.ProductMessageCallback;
import galnofen.example.ExampleActivity;

/** The ad-network plugins, named in the envars and driven as a game drives them, against the vendor stand-ins. */
public class AdNetworksTest extends GalnofenTestBase {

	/** What the game's callbacks saw: takeovers as "load", "dismiss", "fail", "end"; the banner; credits as "src productId qty". */
	final List<String> seen = new ArrayList<>(), credits = new ArrayList<>();
	/**
	 * Set when a request starts, so tests can read the exceptions gathered for the last takeover.
	 */
	TakeoverEvent lastTakeover;
	boolean bannerFailed;
	BannerAdEvent failedBanner;
	/**
	 * The view of the last loaded banner; tests reset it to null before loading again.
	 */
	ViewGroup banner;

	final TakeoverCallback takeovers = new TakeoverCallback() {
		public void onTakeoverRequestStart(TakeoverEvent e) { lastTakeover = e; }
		public void onTakeoverRequestEnd(TakeoverEvent e) { seen.add("end"); }
		// Showing the built-in view at once is what opens the dialog or screen that the tests then
		// answer.
		public void onTakeoverLoad(TakeoverEvent e, TakeoverResponse r) { seen.add("load"); r.showBuiltInView(); }
		public void onTakeoverFail(TakeoverEvent e, TakeoverException x) { seen.add("fail"); }
		public void onTakeoverDismiss(TakeoverEvent e) { seen.add("dismiss"); }
	};

	/** The size the game asks its banners for. */
	Dimension bannerSize = new Dimension(320, 50);
	final BannerAdCallback banners = new BannerAdCallback() {
		// Each request reads bannerSize as it is at that moment, so a test can change it between
		// loads.
		public void onBannerAdInit(BannerAdEvent e) { e.setBannerSize(bannerSize); }
		public void onBannerAdLoad(BannerAdEvent e, BannerAdResponse r) { banner = (ViewGroup) r.getBannerAdView(); }
		public void onBannerAdFail(BannerAdEvent e, BannerAdException x) { bannerFailed = true; failedBanner = e; }
		public void onBannerAdDismiss(BannerAdEvent e) { }
	};

	/** Adds the plugins' envars (and a "gems"/"coins" store catalogue) to the example app's, boots and listens. */
	private void bootWith(String plugins) throws Exception {
		JSONObject envars = server.app("galnofen.example").getJSONObject("envars");
		// org.json accepts the single quotes. The catalogue makes gems and coins products that
		// rewards can credit.
		JSONObject added = new JSONObject(plugins).put("virtualstore", new JSONObject("{'products':{'gems':{'ty':'c','name':'Gems'},'coins':{'ty':'c','name':'Coins'}}}"));
		// Entries are merged into the existing envars, so keys already set there stay unless a
		// plugin key replaces them.
		for (String key : added.keySet()) {
			envars.put(key, added.get(key));
		}
		boot();
		Galnofen.addCallback(takeovers);
		Galnofen.addCallback(banners);
		// Only the first bundle of each message is recorded; for example, source chartboost,
		// product coins and quantity 10 give "chartboost coins 10".
		Galnofen.addCallback((ProductMessageCallback) m -> credits.add(m.getSource() + " "
				+ m.getProductPackageBundles().get(0).getProduct().getProductId() + " " + m.getProductPackageBundles().get(0).getQuantity()));
	}

	/** The game opens its next screen: plugins loaded after boot now see onCreate, onStart and onResume. */
	private void nextScreen() {
		// The old activity is fully destroyed before the new one is set up, as when moving between
		// screens.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		idleFor(100);
	}

	/** Loads the takeover; if the ad opens as a dialog, taps it (click) or closes it. Returns the callbacks seen. */
	private List<String> takeover(String plugin, String feature, boolean click) {
		seen.clear();
		Takeovers.loadTakeover(plugin, feature, null, controller.get());
		// The wait ends either when an ad dialog shows or when end arrives, which covers takeovers
		// that fail or open as an activity.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() || seen.contains("end"));
		Dialog ad = ShadowDialog.getLatestDialog();
		if (ad != null && ad.isShowing() && click) {
			((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
		} else if (ad != null && ad.isShowing()) {
			ad.dismiss();
		}
		await(() -> seen.contains("end"));
		// Returns a copy, so later callbacks cannot change the list the caller compares.
		return new ArrayList<>(seen);
	}

	/** Loads the banner the envars name for "banner" and waits for it or its failure. */
	private void loadBanner() {
		BannerAds.loadBannerAd("banner", null, controller.get());
		await(() -> banner != null || bannerFailed);
	}

	private static String bannerEnvars(String key) {
		// Maps the app event banner to a loadBannerAd call with one mediation entry. For example,
		// amazonads gives {'amazonads':1}, and a key such as admob:bannerAd(ca-app-pub-1/3) also
		// names the ad unit.
		return "'appevent':{'events':{'banner':[{'method':'loadBannerAd','params':{'mediation':{'" + key + "':1}}}]}}";
	}

	/** The Tapjoy screen the game went to: taps its offer (if tap) and comes back to the game. */
	private void visitTapjoy(boolean tap) {
		// The Tapjoy screen is the last activity the app started, rebuilt from that intent so its
		// lifecycle can be driven here.
		Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<TapjoyAdActivity> screen = Robolectric.buildActivity(TapjoyAdActivity.class, shown).setup();
		if (tap) {
			((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
		}
		screen.pause().stop().destroy();
		// The tests expect dismiss and end only after the game activity has come back through
		// restart and resume.
		controller.pause().stop().restart().start().resume();
	}

	private static boolean logged(String tag, String text) {
		// Matches any message under the tag that contains the text, not only an exact message.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
	}

	private static void awaitLog(String tag, String text) {
		await(() -> logged(tag, text));
	}

	@Test
	public void adcolonyPlaysTheVideoOfACachedZoneAndRewardsIt() throws Exception {
		bootWith("{'adcolony':{'appId':'app1','featureParams':{'video':{'zone1':{'cache':true}}}}}");
		// zone1 is cached in featureParams, so it loads and plays, and its reward shows in the
		// GALNOFEN log.
		assertEquals(List.of("load", "dismiss", "end"), takeover("adcolony", "video(zone1)", false));
		assertTrue(logged("GALNOFEN", "success=true earned=5"));
		// zone2, which has no featureParams entry, is expected to load and then fail.
		assertEquals(List.of("load", "fail", "end"), takeover("adcolony", "video(zone2)", false));
	}

	@Test
	public void admobShowsAnInterstitialAndTellsItsErrorCodesApart() throws Exception {
		bootWith("{'admob':{}}");
		assertEquals(List.of("load", "dismiss", "end"), takeover("admob", "featured(ca-app-pub-1/2)", false));
		// With a null feature the takeover fails without loading, and its first exception names
		// the invalid-request error code.
		assertEquals(List.of("fail", "end"), takeover("admob", null, false));
		assertEquals("Admob failed ERROR_CODE_INVALID_REQUEST", lastTakeover.getExceptions().get(0).getMessage());
	}

	@Test
	public void admobBannerTakesTheLargestStandardSizeThatFits() throws Exception {
		bootWith("{'admob':{}," + bannerEnvars("admob:bannerAd(ca-app-pub-1/3)") + "}");
		bannerSize = new Dimension(480, 70);
		loadBanner();
		// From a 480x70 request the plugin takes the 468-wide size; at 100x40 no standard size
		// fits and no banner arrives.
		assertEquals(468, banner.getMinimumWidth());
		assertEquals(1, banner.getChildCount());
		banner = null;
		bannerSize = new Dimension(100, 40);
		loadBanner();
		assertNull(banner);
	}

	@Test
	public void amazonRegistersItsAppKeyAndServesBannersAndInterstitials() throws Exception {
		bootWith("{'amazonads':{'appKey':'key1','autoSize':false}," + bannerEnvars("amazonads") + "}");
		loadBanner();
		// With autoSize false a fixed size is used, and the default 320x50 request gives width
		// 320.
		assertEquals(320, banner.getMinimumWidth());
		assertEquals(1, banner.getChildCount());
		assertEquals(List.of("load", "dismiss", "end"), takeover("amazonads", null, false));
	}

	@Test
	public void amazonFailsABannerNoFixedSizeFits() throws Exception {
		bootWith("{'amazonads':{'appKey':'key1','autoSize':false}," + bannerEnvars("amazonads") + "}");
		bannerSize = new Dimension(100, 40);
		loadBanner();
		assertNull(banner);
		assertEquals("No best fit dimension found", failedBanner.getExceptions().get(0).getMessage());
	}

	@Test
	public void amazonLetsGoOfTheBannersOfADestroyedScreen() throws Exception {
		bootWith("{'amazonads':{'appKey':'key1','autoSize':false}," + bannerEnvars("amazonads") + "}");
		loadBanner();
		nextScreen();
		// proxies is private to AmazonadsPlugin, so it is read by reflection, and destroying the
		// screen must leave it empty.
		Field proxies = AmazonadsPlugin.class.getDeclaredField("proxies");
		proxies.setAccessible(true);
		assertEquals(0, ((Map<?, ?>) proxies.get(Galnofen.getInstance().getPluginManager().getPlugin("amazonads"))).size());
	}

	@Test
	public void chartboostShowsInterstitialsAndCreditsRewardedVideos() throws Exception {
		bootWith("{'chartboost':{'appId':'a','appSecret':'s','featureParams':{'takeover':{'main':{'cache':true}}},"
				+ "'rewards':{'rewardedVideo':{'defaultProductId':'coins'}}}}");
		// nextScreen runs before loading so that the plugin, loaded after boot, sees the activity
		// lifecycle.
		nextScreen();
		assertEquals(List.of("load", "dismiss", "end"), takeover("chartboost", "takeover(main)", false));
		assertEquals(List.of("load", "dismiss", "end"), takeover("chartboost", "video(level1)", false));
		// The rewardedVideo reward falls back to defaultProductId coins, and the video is expected
		// to credit 10.
		await(() -> credits.contains("chartboost coins 10"));
		// Without a location in parentheses, the request fails without loading.
		assertEquals(List.of("fail", "end"), takeover("chartboost", "takeover", false));
	}

	@Test
	public void flurryServesTakeoversAndBannersFromAdSpacesAndSendsCreditsAsCookies() throws Exception {
		bootWith("{'flurry':{'apiKey':'k','rewards':{'appCircle':{'points':150}}}," + bannerEnvars("flurry:bannerAd(space2)") + "}");
		nextScreen();
		assertEquals(List.of("load", "dismiss", "end"), takeover("flurry", "takeover(space1)", false));
		loadBanner();
		assertEquals(1, banner.getChildCount());
		// The appCircle points are not sent as a product message; they are logged under FlurryAds
		// as credits=150.
		assertTrue(logged("FlurryAds", "credits=150"));
	}

	@Test
	public void tapjoyOfferwallPointsAreSpentAndCreditedAndEventsShowTheirContent() throws Exception {
		bootWith("{'tapjoy':{'appId':'a','appSecret':'s','rewards':{'offerwall':{'defaultProductId':'gems'}},'events':{'mappings':{'_':'tj_menu'}}}}");
		// Gives the plugin's start-up work time to finish before loading.
		idleFor(300);
		seen.clear();
		Takeovers.loadTakeover("tapjoy", "offerwall", null, controller.get());
		await(() -> seen.contains("load"));
		visitTapjoy(true);
		// Tapping the offer earns points, which the plugin spends and credits as 30 gems.
		await(() -> seen.contains("end") && credits.contains("tapjoy gems 30"));
		assertEquals(List.of("load", "dismiss", "end"), seen);

		seen.clear();
		// A null feature opens the default content; leaving without tapping still gives load,
		// dismiss and end but no credit.
		Takeovers.loadTakeover("tapjoy", null, null, controller.get());
		await(() -> seen.contains("load"));
		visitTapjoy(false);
		await(() -> seen.contains("end"));
		assertEquals(List.of("load", "dismiss", "end"), seen);
	}

	@Test
	public void tapjoyEventTakeoverIsDismissedOnce() throws Exception {
		bootWith("{'tapjoy':{'appId':'a','appSecret':'s'}}");
		idleFor(300);
		seen.clear();
		CallbackCenter center = Galnofen.getInstance().getGalnofenServices().getCallbackCenter();
		// The request is built, given a channel and param by hand, and passed straight to the
		// plugin instead of through Takeovers.loadTakeover.
		TakeoverRequest request = new TakeoverRequest(center, null, "tapjoy", "takeover", null, controller.get());
		request.setChannel(center.getChannelManager().getDefaultChannel());
		request.setParam("tj_menu");
		((TapjoyPlugin) Galnofen.getInstance().getPluginManager().getPlugin("tapjoy")).loadTakeover(request);
		await(() -> seen.contains("load"));
		visitTapjoy(false);
		idleFor(100);
		// For this direct request, only one dismiss and no end are seen.
		assertEquals(List.of("load", "dismiss"), seen);
	}

	@Test
	public void tapjoyPreloadedEventWithNoContentFails() throws Exception {
		// With preload set to half, an event without content fails without opening a screen.
		bootWith("{'tapjoy':{'appId':'a','appSecret':'s','preload':'half'}}");
		idleFor(300);
		assertEquals(List.of("fail", "end"), takeover("tapjoy", "takeover(empty_menu)", false));
	}

	@Test
	public void trialpayOpensItsOfferwall() throws Exception {
		bootWith("{'trialpay':{'integrationCode':'ic1'}}");
		assertEquals(List.of("load", "dismiss", "end"), takeover("trialpay", null, false));
	}

	@Test
	public void w3iOfferwallCurrencyIsRedeemedOnResumeAndCredited() throws Exception {
		bootWith("{'w3i':{'appId':'a','rewards':{'offerwall':{'defaultProductId':'gems'}}}}");
		nextScreen();
		// The store_open takeover is clicked, and the currency is redeemed only when the game
		// activity resumes afterwards.
		assertEquals(List.of("load", "dismiss", "end"), takeover("w3i", "takeover(store_open)", true));
		// Pausing and then resuming triggers the redemption that credits 25 gems.
		controller.pause().resume();
		await(() -> credits.contains("w3i gems 25"));
	}

	@Test
	public void appEventsReachFlurryTapjoyW3iAndMobileAppTracking() throws Exception {
		bootWith("{'flurry':{'apiKey':'k'},'tapjoy':{'appId':'a','appSecret':'s','ppa':{'mappings':{'level_up':'tj-7'}}},"
				+ "'w3i':{'appId':'a','ppa':{'mappings':{'level_up':'17'}}},"
				+ "'mobileapptracking':{'advertiserId':'adv1','appKey':'k','ppa':{'mappings':{'level_up':'mat_level'}}}}");
		// One report reaches every plugin: flurry gets the event name and params, and the others
		// get the action id mapped for level_up under ppa.
		AppEventModule.getModule().report("level_up", Map.of("level", "3"), controller.get());
		awaitLog("FlurryAgent", "event level_up {level=3}");
		awaitLog("Tapjoy", "action tj-7");
		awaitLog("NativeX", "action 17");
		awaitLog("MobileAppTracker", "action mat_level");
	}

	@Test
	public void installReferralIsHandedOnToW3iAndMobileAppTracking() throws Exception {
		bootWith("{'w3i':{'appId':'a'},'mobileapptracking':{'advertiserId':'adv1','appKey':'k'}}");
		// The broadcast is sent after boot, so both plugins are loaded and receive the referrer.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage("galnofen.example").putExtra("referrer", "utm_source=friend"));
		awaitLog("NativeX", "referrer utm_source=friend");
		awaitLog("MobileAppTracker", "referrer utm_source=friend");
	}

	@Test
	public void mobileAppTrackingMeasuresTheSessionWithTheGoogleAdvertisingId() throws Exception {
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		// Installing the Play services package makes an advertising id available, so the session
		// log must show an id instead of null.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
		bootWith("{'mobileapptracking':{'advertiserId':'adv1','appKey':'k'}}");
		nextScreen();
		awaitLog("MobileAppTracker", "session adv1");
		assertFalse(logged("MobileAppTracker", "gaid null"));
		// The logged id must be the one the device id reports.
		assertTrue(logged("MobileAppTracker", "gaid " + Galnofen.getInstance().getGalnofenContext().getDeviceId().getGoogleAdId()));
	}
}
