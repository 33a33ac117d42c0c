package com.google.ads.mediation.flurry;

import com.google.ads.mediation.flurry.impl.log.Logger;
import com.google.ads.mediation.flurry.impl.provider.InterstitialProvider;
import com.google.ads.mediation.flurry.impl.provider.InterstitialProviderListener;
import com.google.ads.mediation.flurry.impl.request.ProviderError;

/**
 * {@link InterstitialEventListener} implements the
 * {@link InterstitialProviderListener} and forwards the interstitial events
 * sent from Flurry to the interstitial listener of the {@link FlurryAdapter}.
 * 
 */
final class InterstitialEventListener implements InterstitialProviderListener {
	/**
	 * Adapter fields are read when each event arrives, so events that arrive after destroy() see
	 * null fields and are dropped.
	 */
	final FlurryAdapter adapter;

	/**
	 * Construct the listener.
	 * 
	 * @param adapter
	 *            The instance of {@link FlurryAdapter} which produced the
	 *            interstitials for which events are listened.
	 */
	InterstitialEventListener(final FlurryAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onInterstitialAdReceived(InterstitialProvider interstitial) {
		// Called when an ad content is ready for display.
		Logger.debug(FlurryAdapter.logTag,
				"onInterstitialAdReceived received");
		if (adapter.interstitialListener != null) {
			// This only reports that the ad is ready. Display happens when the adapter's
			// showInterstitial() is called.
			adapter.interstitialListener.onReceivedAd(adapter);
		}
	}

	@Override
	public void onInterstitialAdContentFailedToReceive(InterstitialProvider interstitial, ProviderError error) {
		// An interstitial failed to receive the ad data.
		Logger.debug(FlurryAdapter.logTag,
				"onInterstitialAdContentFailedToReceive received");
		// The listener is notified before destroy() clears it. destroy() also releases any banner
		// provider and container.
		if (adapter.interstitialListener != null) {
			adapter.interstitialListener.onFailedToReceiveAd(adapter,
					adapter.errorMapper.mapError(error));
		}
		// No further execution possible.
		adapter.destroy();
	}

	@Override
	public void onInterstitialAdApplicationExited(InterstitialProvider interstitial) {
		// The user left the application through the ad.
		Logger.debug(FlurryAdapter.logTag,
				"onInterstitialAdApplicationExited received");
		if (adapter.interstitialListener != null) {
			adapter.interstitialListener.onLeaveApplication(adapter);
		}
	}

	@Override
	public void onInterstitialAdScreenOpened(InterstitialProvider interstitial) {
		// Interstitial ad screen opened.
		Logger.debug(FlurryAdapter.logTag,
				"onInterstitialAdScreenOpened received");
		if (adapter.interstitialListener != null) {
			adapter.interstitialListener.onPresentScreen(adapter);
		}
	}

	@Override
	public void onInterstitialAdScreenClosed(InterstitialProvider interstitial) {
		// Interstitial ad screen closed.
		Logger.debug(FlurryAdapter.logTag,
				"onInterstitialAdScreenClosed received");
		if (adapter.interstitialListener != null) {
			adapter.interstitialListener.onDismissScreen(adapter);
		}
	}
}
