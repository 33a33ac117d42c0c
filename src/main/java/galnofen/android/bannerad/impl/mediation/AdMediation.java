/*
 * Runs a banner ad request through the plugins the Mediation base class selects and reports the
 * outcome to the caller. The constructor opens a private channel named by a fresh secure UUID,
 * carries it in one shared BannerAdEvent, announces init on the external, default and system
 * channels, then registers itself on the private channel. Each plugin attempt that throws or
 * reports failure calls the inherited retryNext, while load and dismiss reports are passed on
 * through runOnHandler.
 */
package galnofen.android.bannerad.impl.mediation;

import android.app.Activity;

import galnofen.android.bannerad.BannerAdCallback;
import galnofen.android.bannerad.BannerAdEvent;
import galnofen.android.bannerad.BannerAdResponse;
import galnofen.android.bannerad.exception.BannerAdException;
import galnofen.android.bannerad.impl.plugin.interfaces.AdPlugin;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.Channel;
import galnofen.android.core.mediation.Mediation;
import galnofen.android.core.mediation.Selector;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.util.Logger;
import galnofen.android.util.UUIDGenerator;

import org.json.JSONObject;

public class AdMediation extends Mediation<AdPlugin> implements
		BannerAdCallback {

	private static final Logger log = new Logger(AdMediation.class);

	private CallbackCenter callbackCenter;

	private Channel extChannel;

	private Channel intChannel;

	private final String event;

	protected Activity activity;

    private BannerAdEvent bannerAdEvent;

	public AdMediation(CallbackCenter callbackCenter, PluginManager pluginManager,
			Selector selector, String event, Activity activity, JSONObject cargo) {
		super(pluginManager, selector);
		this.activity = activity;
		this.event = event;
		this.callbackCenter = callbackCenter;

		this.intChannel = callbackCenter.getChannel(UUIDGenerator
				.generateSecureUUID());
		// Without a non-blank event name extChannel stays null and reaches getCallback as a null
		// first entry.
		if (this.event != null && this.event.trim().length() > 0) {
			this.extChannel = callbackCenter.getChannel(event);
		}

		bannerAdEvent = new BannerAdEvent(this.callbackCenter, this.event, this.activity, cargo, this.intChannel);
		getCallback(extChannel).onBannerAdInit(bannerAdEvent);
		callbackCenter.addCallback(this, this.intChannel);
	}

	@Override
	protected void callPlugin(AdPlugin plugin, String feature, String param) {
		try {

			// The one bannerAdEvent is rewritten on every attempt, so it carries the feature and
			// param of the latest call.
			bannerAdEvent.setFeature(feature);
			bannerAdEvent.setParam(param);

			// A missing banner size or an unavailable plugin is thrown so it takes the same
			// catch-and-retry path as a plugin that throws.
			if (bannerAdEvent.getBannerSizeDimension() == null) {
				throw new BannerAdException("No banner size");
			}
			if (!plugin.isAvailable(bannerAdEvent)) {
				throw new BannerAdException(String.format(
						"Plugin %s is currently unavailable", plugin.getName()));
			}

			plugin.loadAd(bannerAdEvent);
		} catch (Throwable e) {
			log.d(e);
			retryNext();
		}
	}

	@Override
	protected void failedParentListener() {
		runOnHandler(new Runnable() {

			@Override
			public void run() {
				getCallback(extChannel).onBannerAdFail(bannerAdEvent,
						new BannerAdException(BannerAdException.LOADING_ERROR));
			}
		});
	}

	@Override
	public void onBannerAdInit(BannerAdEvent bannerAdEvent) {
	}

	@Override
	public void onBannerAdLoad(final BannerAdEvent bannerAdEvent,
			final BannerAdResponse bannerAdResponse) {

		runOnHandler(new Runnable() {

			@Override
			public void run() {
				getCallback(extChannel).onBannerAdLoad(bannerAdEvent,
						bannerAdResponse);
			}
		});
	}

	@Override
	public void onBannerAdDismiss(final BannerAdEvent bannerAdEvent) {
		runOnHandler(new Runnable() {

			@Override
			public void run() {
				getCallback(extChannel).onBannerAdDismiss(bannerAdEvent);
			}
		});
	}

	/**
	 * Plugin failures are logged and retried, not forwarded; the caller hears of failure only from
	 * failedParentListener.
	 */
	@Override
	public void onBannerAdFail(BannerAdEvent bannerAdEvent, BannerAdException e) {
		log.d(e.getMessage());
		this.retryNext();
	}

	private BannerAdCallback getCallback(Channel... channels) {
		// With the single extChannel the array holds [extChannel, default, system], so its length
		// is 1 + 2 = 3.
		Channel[] tempChannels = new Channel[channels.length + 2];
		int i;
		for (i = 0; i < channels.length; ++i) {
			tempChannels[i] = channels[i];
		}
		tempChannels[i++] = this.callbackCenter.getChannelManager()
				.getDefaultChannel();
		tempChannels[i++] = this.callbackCenter.getChannelManager()
				.getSystemChannel();

		return this.callbackCenter.getCallback(
				BannerAdCallback.class, tempChannels);
	}

}
