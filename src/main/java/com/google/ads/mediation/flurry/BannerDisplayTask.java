package com.google.ads.mediation.flurry;

/**
 * {@link BannerDisplayTask} is posted to the banner container to display a
 * banner that was loaded, as reported to {@link BannerEventListener}.
 * 
 */
class BannerDisplayTask implements Runnable {
	final BannerEventListener listener;

	/**
	 * Constructs a {@link BannerDisplayTask}.
	 * 
	 * @param listener
	 *            The {@link BannerEventListener} using this task.
	 */
	BannerDisplayTask(final BannerEventListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		// The provider is read again when the task runs, because destroy() may have cleared it
		// after the task was posted.
		if (listener.adapter.bannerProvider != null) {
			listener.adapter.bannerProvider.show();
		}
	}
}
