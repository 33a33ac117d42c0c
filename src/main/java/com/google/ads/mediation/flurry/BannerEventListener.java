package com.google.ads.mediation.flurry;

import com.google.ads.mediation.flurry.impl.log.Logger;
import com.google.ads.mediation.flurry.impl.provider.BannerProvider;
import com.google.ads.mediation.flurry.impl.provider.BannerProviderListener;
import com.google.ads.mediation.flurry.impl.request.ProviderError;

/**
 * {@link BannerEventListener} implements the {@link BannerProviderListener}
 * and forwards the banner events sent from Flurry to the banner listener of
 * the {@link FlurryAdapter}.
 * 
 */
final class BannerEventListener implements BannerProviderListener {
	/**
	 * Adapter fields are read when each event arrives rather than captured here. Events that
	 * arrive after destroy() therefore find null fields and are dropped.
	 */
	final FlurryAdapter adapter;

	/**
	 * Construct the listener.
	 * 
	 * @param adapter
	 *            The instance of {@link FlurryAdapter} which produced the
	 *            banner views for which events are listened.
	 */
	BannerEventListener(final FlurryAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onBannerAdClicked(BannerProvider banner) {
		// A banner ad was clicked by the user.
		Logger.debug(FlurryAdapter.logTag,
				"onBannerAdClicked received");
		if (adapter.bannerListener != null) {
			adapter.bannerListener.onClick(adapter);
		}
	}

	@Override
	public void onBannerAdContentFailedToReceive(BannerProvider banner, ProviderError error) {
		// A banner ad failed to receive the ad data.
		Logger.debug(FlurryAdapter.logTag,
				"onBannerAdContentFailedToReceive received with error " + error);
		// The listener is notified before destroy() clears it, so the failure report is not lost.
		// destroy() clears interstitial state as well as banner state.
		if (adapter.bannerListener != null) {
			adapter.bannerListener.onFailedToReceiveAd(adapter,
					adapter.errorMapper.mapError(error));
		}
		// No further execution possible.
		adapter.destroy();
	}

	@Override
	public void onBannerAdReceived(BannerProvider banner) {
		// Called when an ad content is ready for display.
		Logger.debug(FlurryAdapter.logTag,
				"onBannerAdReceived received");
		// Let the adapter to display banner when it is ready.
		if (adapter.bannerProvider != null && adapter.bannerContainer != null) {
			// Showing is posted to the container's message queue rather than done here, so it runs
			// on the UI thread after this callback returns.
			adapter.bannerContainer.post(new BannerDisplayTask(this));
		}
		if (adapter.bannerListener != null) {
			// onReceivedAd is called straight away, before the posted task has shown the banner.
			adapter.bannerListener.onReceivedAd(adapter);
		}
	}

	@Override
	public void onBannerAdApplicationExited(BannerProvider banner) {
		// The user left the application through the ad.
		Logger.debug(FlurryAdapter.logTag,
				"onBannerAdApplicationExited received");
		if (adapter.bannerListener != null) {
			adapter.bannerListener.onLeaveApplication(adapter);
		}
	}

	@Override
	public void onBannerAdScreenOpened(BannerProvider banner) {
		// Banner ad screen opened.
		Logger.debug(FlurryAdapter.logTag, "onBannerAdScreenOpened received");
		if (adapter.bannerListener != null) {
			adapter.bannerListener.onPresentScreen(adapter);
		}
	}

	@Override
	public void onBannerAdScreenClosed(BannerProvider banner) {
		// Banner ad screen closed.
		Logger.debug(FlurryAdapter.logTag, "onBannerAdScreenClosed received");
		if (adapter.bannerListener != null) {
			adapter.bannerListener.onDismissScreen(adapter);
		}
	}
}
