package com.google.ads.mediation.flurry;

import com.google.ads.mediation.NetworkExtras;

/**
 * <p>
 * {@link FlurryAdapterExtras} is network specific parameters for the
 * {@link FlurryAdapter} in order to request ads from Flurry.
 * </p>
 * 
 */
public final class FlurryAdapterExtras implements NetworkExtras {
	/**
	 * Whether logging is enabled for ad requests.
	 */
	private boolean logEnabled;
	
	/**
	 * A string representing an ad space that should be used when requesting
	 * an ad from the provider.
	 */
	private String adSpace;
	
	/**
	 * Constructs a {@link FlurryAdapterExtras}.
	 */
	public FlurryAdapterExtras() {
	}

	/**
	 * Clears an explicit ad space from {@link FlurryAdapterExtras}.
	 * 
	 * @return An instance of {@link FlurryAdapterExtras} where the explicit ad
	 *         space was cleared.
	 */
	public FlurryAdapterExtras clearAdSpace() {
		// Returns this instance, so the call chains like the setters.
		return setAdSpace(null);
	}
	
	/**
	 * Returns an explicit ad space of the {@link FlurryAdapterExtras}.
	 * 
	 * @return The ad space of the {@link FlurryAdapterExtras}.
	 */
	public String getAdSpace() {
		return adSpace;
	}

	/**
	 * Returns if log enabled for the {@link FlurryAdapterExtras}.
	 * 
	 * @return True if log enabled for the {@link FlurryAdapterExtras}.
	 *         Otherwise false.
	 */
	public boolean isLogEnabled() {
		return logEnabled;
	}
	
	/**
	 * Sets an explicit ad space to use for an ad request.
	 * 
	 * @param adSpace
	 *            The explicit ad space to set.
	 * @return The instance of {@link FlurryAdapterExtras} where the explicit
	 *         ad space was set.
	 */
	public FlurryAdapterExtras setAdSpace(final String adSpace) {
		// A null ad space is allowed. It makes ad space resolution fall back to the server
		// parameters.
		this.adSpace = adSpace;
		return this;
	}
	
	/**
	 * Enables log for an ad request.
	 * 
	 * @param enabled
	 *            If true, the log is enabled for the ad request. Othwerwise,
	 *            default log is used.
	 * @return The instance of {@link FlurryAdapterExtras} where the log
	 *         enablement was set.
	 */
	public FlurryAdapterExtras setLogEnabled(final boolean enabled) {
		// When false, the adapter picks its non-logging level on the next request.
		this.logEnabled = enabled;
		return this;
	}
}
