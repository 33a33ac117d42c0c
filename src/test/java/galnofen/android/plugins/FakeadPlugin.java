/*
 * Plays a takeover and banner ad network for tests. Each load adds the plugin's name to asked,
 * then reads "outcome" from its envars and either fails at once, parks the request in pending for
 * the test to finish later with answer, or answers straight away. The static fields are shared by
 * every instance and alias and are never reset here, so a test must clear them itself.
 */
package galnofen.android.plugins;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import galnofen.android.bannerad.BannerAdEvent;
import galnofen.android.bannerad.BannerAdResponse;
import galnofen.android.bannerad.exception.BannerAdException;
import galnofen.android.bannerad.impl.plugin.interfaces.AdPlugin;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.takeover.TakeoverAvailability;
import galnofen.android.takeover.TakeoverResponse;
import galnofen.android.takeover.exception.TakeoverException;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;

/**
 * Test-only ad network, found by discovery like a real plugin ("fakead" or "fakead:alias" in the
 * envars). Its envars "outcome" says what an ad does: "load" (shown ads close at once), "fail",
 * or "wait" (the test answers through {@link #pending}).
 */
@Plugin(version = "1.0")
public class FakeadPlugin extends BasePlugin implements TakeoverPlugin, AdPlugin {
	/** Names of the plugins asked for an ad, in order. */
	public static final List<String> asked = new ArrayList<>();
	/**
	 * Last request held by the "wait" outcome; a later wait overwrites it, and the test hands it
	 * to answer to finish the load.
	 */
	public static TakeoverRequest pending;
	/** Run by init(), so a test can hold a load part way. */
	public static Runnable onInit;

	@Override
	public void init() {
		if (onInit != null)
			onInit.run();
	}

	@Override
	public org.json.JSONObject getEnvars() {
		return super.getEnvars();
	}

	@Override
	public TakeoverRequest setDefaultValues(TakeoverRequest request) {
		return request;
	}

	@Override
	public boolean isAvailable(TakeoverRequest request) {
		return true;
	}

	@Override
	public TakeoverAvailability getAvailability(TakeoverRequest request) {
		// Reads "count" (default 1) and "precise" (default true) from envars, so with none set the
		// network reports one precise ad.
		return new TakeoverAvailability(getEnvars().optInt("count", 1), getEnvars().optBoolean("precise", true));
	}

	@Override
	public void loadTakeover(TakeoverRequest request) {
		asked.add(getName());
		// Any other value, or no key at all, falls through to an immediate answer.
		String outcome = getEnvars().optString("outcome", "load");
		if (outcome.equals("fail")) {
			request.getCallback().onTakeoverFail(request.getTakeoverEvent(), new TakeoverException(getName()));
		} else if (outcome.equals("wait")) {
			pending = request;
		} else {
			answer(request);
		}
	}

	/** What the network does once its ad is ready: offer it, then close it or report it unshown. */
	public static void answer(TakeoverRequest request) {
		TakeoverResponse response = request.getTakeoverResponse();
		response.setCustomView(new View(request.getTakeoverEvent().getActivity()));
		request.getCallback().onTakeoverLoad(request.getTakeoverEvent(), response);
		// The caller decides inside onTakeoverLoad. If it asked for the built-in view, the ad
		// counts as shown and is closed at once. A state other than WAITING is reported unshown.
		// WAITING leaves the request open with no further call.
		if (response.isShowBuiltInView()) {
			request.getCallback().onTakeoverDismiss(request.getTakeoverEvent());
		} else if (response.getTakeoverState() != TakeoverResponse.State.WAITING) {
			request.getCallback().onTakeoverFail(request.getTakeoverEvent(), new TakeoverException("not shown"));
		}
	}

	@Override
	public boolean isAvailable(BannerAdEvent event) {
		return true;
	}

	@Override
	public void loadAd(final BannerAdEvent event) {
		asked.add(getName());
		if (getEnvars().optString("outcome", "load").equals("fail")) {
			event.getCallback().onBannerAdFail(event, new BannerAdException(getName()));
			return;
		}
		BannerAdResponse response = new BannerAdResponse();
		View view = new View(event.getActivity());
		// The banner view is as wide as the requested banner size, and a click closes it.
		view.setMinimumWidth(event.getBannerSizeDimension().getWidth());
		view.setOnClickListener(v -> event.getCallback().onBannerAdDismiss(event));
		response.setBannerAdView(view);
		event.getCallback().onBannerAdLoad(event, response);
	}
}
