package galnofen.android.bannerad;

import galnofen.android.bannerad.exception.BannerAdException;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.util.annotations.AsurClass;

/**
 * Events for one banner ad: init before it is displayed, load or fail, and dismiss. Each call
 * receives the same BannerAdEvent for that request.
 */
@AsurClass
public interface BannerAdCallback extends GalnofenCallback{
	
	/**
	 * Callback for when banner ad is loaded
	 * @param bannerAdEvent
	 * @param bannerAdResponse
	 */
	public void onBannerAdLoad(BannerAdEvent bannerAdEvent, BannerAdResponse bannerAdResponse);

	/**
	 * Callback for when banner ad is failed
	 * @param bannerAdEvent
	 * @param bannerAdException
	 */
	public void onBannerAdFail(BannerAdEvent bannerAdEvent, BannerAdException bannerAdException);
	
	/**
	 * Callback for before banner ad is displayed
	 * @param bannerAdEvent
	 */
	public void onBannerAdInit(BannerAdEvent bannerAdEvent);
	
	/**
	 * Callback for when the banner ad is dismissed
	 * @param bannerAdEvent
	 */
	public void onBannerAdDismiss(BannerAdEvent bannerAdEvent);

}
