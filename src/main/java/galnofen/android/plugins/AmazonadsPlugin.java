/*
 * Serves banner ads and interstitial takeovers through the Amazon mobile ads SDK. Banner proxies
 * go into a map keyed by proxy, with the requesting activity as value, so onDestroy can destroy
 * their views when that activity goes; interstitial proxies are not kept. Envars load and update
 * both push the testing and logging switches into AdRegistration, and they register the app only
 * when an app key is present. Banners use automatic sizing unless "autoSize" is false, in which
 * case the best fit among six fixed sizes is chosen. Takeovers support only the "featured"
 * feature, which setDefaultValues supplies when it is null.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.widget.LinearLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import galnofen.android.bannerad.BannerAdEvent;
import galnofen.android.bannerad.BannerAdResponse;
import galnofen.android.bannerad.exception.BannerAdException;
import galnofen.android.bannerad.impl.plugin.interfaces.AdPlugin;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.core.ui.Dimension;
import galnofen.android.core.ui.DimensionComparator;
import galnofen.android.takeover.TakeoverAvailability;
import galnofen.android.takeover.exception.TakeoverException;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;
import galnofen.android.util.Logger;

@Plugin(version = "1.1", preload = true)
public class AmazonadsPlugin extends BasePlugin implements galnofen.android.core.plugin.interfaces.Plugin, AdPlugin,
		EnvarsLifecycleCallback, ActivityLifecycleCallback, TakeoverPlugin {

	private static Logger log = new Logger(AmazonadsPlugin.class);
	/**
	 * Gets an entry on every loadAd, including loads that failed early, and loses entries only in
	 * onDestroy for the matching activity. A proxy for an activity that is never destroyed stays
	 * in the map.
	 */
	private HashMap<AmazonAdProxy, Activity> proxies = new HashMap<AmazonAdProxy, Activity>();

	@Override
	public void init() {
		
	}

	@Override
	public void loadAd(BannerAdEvent bannerAdEvent) {
		// True unless the envars set it to false, so fixed sizing has to be turned on explicitly.
		boolean isAutoSize = getEnvars().optBoolean("autoSize", true);
		// The proxy is stored after its constructor has already started the load or reported the
		// failure; the map only serves later cleanup.
		AmazonAdProxy amazonAdProxy = new AmazonAdProxy(bannerAdEvent, isAutoSize);
		proxies.put(amazonAdProxy, bannerAdEvent.getActivity());
	}

	@Override
	public boolean isAvailable(BannerAdEvent bannerAdEvent) {
		// Availability depends only on connectivity here; isEnabled is checked only in
		// getAvailability.
		return getGalnofenContext().isOnline();
	}

	/**
	 * One instance per banner event. It keeps the event, the response and the AdLayout so listener
	 * methods can report to the event's callback and onDestroy can reach the view.
	 */
	class AmazonAdProxy implements AdListener {

		private BannerAdEvent bannerAdEvent;
		private BannerAdResponse bannerAdResponse;
		private AdLayout adView;

		AmazonAdProxy(BannerAdEvent bannerAdEvent, boolean isAutoSize) {
			this.bannerAdEvent = bannerAdEvent;
			this.bannerAdResponse = new BannerAdResponse();

			// set ad size
			AdSize adSize = AdSize.SIZE_AUTO;
			// A fixed size is chosen only when auto sizing is off; otherwise SIZE_AUTO stays.
			if(!isAutoSize) {
				Dimension bestFitDimension = getAdContentSize(bannerAdEvent);
				// With no fixed size that fits, no view is built and no load starts, so this
				// failure is the only callback the event gets.
				if (bestFitDimension == null) {
					BannerAdException e = new BannerAdException("No best fit dimension found");
					bannerAdEvent.addException(e);
					bannerAdEvent.getCallback().onBannerAdFail(bannerAdEvent, e);
					return;
				}
				adSize = new AdSize(bestFitDimension.getWidth(), bestFitDimension.getHeight());
			}
			// FILL_PARENT is the older name of MATCH_PARENT, so the layout takes all the space its
			// parent gives it.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT);
			adView = new AdLayout(bannerAdEvent.getActivity(), adSize);
			adView.setLayoutParams(lp);
			// Set before loadAd so that every load outcome reaches this proxy.
			adView.setListener(this);
			// The request uses default targeting options, with nothing set on them.
			adView.loadAd(new AdTargetingOptions());
		}
		    
	    /**
	     * Offers six fixed Amazon sizes as candidates and lets DimensionComparator choose one for
	     * the event's requested size. Null means none fits.
	     */
	    private Dimension getAdContentSize(BannerAdEvent bannerAdEvent) {
	    	Dimension SIZE_1024x50 = new Dimension(AdSize.SIZE_1024x50.getWidth(), AdSize.SIZE_1024x50.getHeight());
	    	Dimension SIZE_300x250 = new Dimension(AdSize.SIZE_300x250.getWidth(), AdSize.SIZE_300x250.getHeight());
	    	Dimension SIZE_300x50 = new Dimension(AdSize.SIZE_300x50.getWidth(), AdSize.SIZE_300x50.getHeight());
	    	Dimension SIZE_320x50 = new Dimension(AdSize.SIZE_320x50.getWidth(), AdSize.SIZE_320x50.getHeight());
	    	Dimension SIZE_600x90 = new Dimension(AdSize.SIZE_600x90.getWidth(), AdSize.SIZE_600x90.getHeight());
	    	Dimension SIZE_728x90 = new Dimension(AdSize.SIZE_728x90.getWidth(), AdSize.SIZE_728x90.getHeight());

	    	ArrayList<Dimension> dimensions = new ArrayList<Dimension>();
			dimensions.add(SIZE_1024x50);
			dimensions.add(SIZE_300x250);
			dimensions.add(SIZE_300x50);
			dimensions.add(SIZE_320x50);
			dimensions.add(SIZE_600x90);
			dimensions.add(SIZE_728x90);

			DimensionComparator comparator = new DimensionComparator(dimensions);
			
			// The event must supply a non-null banner size, or the next line throws a
			// NullPointerException.
			Dimension bannerAdSize = bannerAdEvent.getBannerSizeDimension();
			return comparator.getBestFitDimension(bannerAdSize.getWidth(), bannerAdSize.getHeight());
	    }

		@Override
		public void onAdLoaded(Ad ad, AdProperties adProperties) {
			// The view goes into the response only after a successful load, and onBannerAdLoad
			// receives it.
			bannerAdResponse.setBannerAdView(adView);
			bannerAdEvent.getCallback().onBannerAdLoad(
					bannerAdEvent, bannerAdResponse);
		}

		@Override
		public void onAdExpanded(Ad ad) {

		}

		@Override
		public void onAdCollapsed(Ad ad) {
			// A collapse is the only banner event that the framework sees as a dismiss.
			bannerAdEvent.getCallback().onBannerAdDismiss(bannerAdEvent);
		}

		@Override
		public void onAdFailedToLoad(Ad ad, AdError error) {
			// The message carries both the SDK's error code and its text, so failures can be told
			// apart in the event's exception list.
			BannerAdException e = new BannerAdException("Amazon Ads Returned fail (" + error.getCode() + "):"+ error.getMessage()) ;
			bannerAdEvent.addException(e);
			bannerAdEvent.getCallback().onBannerAdFail(bannerAdEvent, e);
		}

		@Override
		public void onAdDismissed(Ad ad) {

		}

		/**
		 * Used by onDestroy; returns null for a proxy whose constructor found no fitting size.
		 */
		public AdLayout getAdView() {
			return adView;
		}
		
	}

	/**
	 * Loads one interstitial for a takeover request. No ad unit id or debug flag is passed here;
	 * app key and testing mode come from AdRegistration, set in onEnvarsUpdate.
	 */
	class AmazonadInterstitialProxy implements AdListener {

		private TakeoverRequest takeoverRequest;
		private InterstitialAd interstitialAd;
		
		AmazonadInterstitialProxy(TakeoverRequest takeoverRequest) {
			this.takeoverRequest = takeoverRequest;
			interstitialAd = new InterstitialAd(takeoverRequest.getTakeoverEvent().getActivity());
			// Set before loadAd so that every outcome reaches this proxy.
			interstitialAd.setListener(this);
			interstitialAd.loadAd();
		}

		@Override
		public void onAdLoaded(Ad ad, AdProperties adProperties) {
			// onTakeoverLoad runs before the flag is read, so the callback can ask for the
			// built-in view. If it does not, the same request then also gets onTakeoverFail.
			takeoverRequest.getCallback().onTakeoverLoad(takeoverRequest.getTakeoverEvent(), takeoverRequest.getTakeoverResponse());
			if (takeoverRequest.getTakeoverResponse()
					.isShowBuiltInView()) {
				interstitialAd.showAd();
			}else{
				TakeoverException e = new TakeoverException(
						String.format("Not showing %s takeover. Reason: [takeoverResponse showBuiltInView] not called", "AmazonAds"));
				takeoverRequest.getTakeoverEvent() 
						.addException(e);
				takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
			}
		}

		@Override
		public void onAdFailedToLoad(Ad ad, AdError adError) {
			TakeoverException e = new TakeoverException("Amazon Interstitial Ads Returned fail (" + adError.getCode() + "):"+ adError.getMessage()) ;
			takeoverRequest.getTakeoverEvent().addException(e);
			takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
		}

		@Override
		public void onAdExpanded(Ad ad) {
			//not applicable
			
		}

		@Override
		public void onAdCollapsed(Ad ad) {
			//not applicable
			
		}

		@Override
		public void onAdDismissed(Ad ad) {
			// For interstitials the dismiss is the event reported as onTakeoverDismiss, unlike
			// banners, which use collapse.
			takeoverRequest.getCallback().onTakeoverDismiss(takeoverRequest.getTakeoverEvent());
		}
		
	}

	

	@Override
	public boolean isAvailable(TakeoverRequest takeoverRequest) {
		// A non-"featured" feature gives false without a connectivity check. A null feature
		// throws, so defaults must be applied first.
		return (takeoverRequest.getFeature().equals("featured")) ? getGalnofenContext()
				.isOnline() : false;
	}

	@Override
	public void loadTakeover(TakeoverRequest takeoverRequest) {
		if (takeoverRequest.getFeature().equals("featured")) {
			// No envars are read here; testing mode was already set globally by onEnvarsUpdate.
			new AmazonadInterstitialProxy(takeoverRequest);
		} else {
			TakeoverException e = new TakeoverException(
					String.format("Feature %s is not supported", takeoverRequest.getFeature()));
			takeoverRequest.getTakeoverEvent().addException(e);
			takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
		}
	}

	@Override
	public TakeoverRequest setDefaultValues(TakeoverRequest takeoverRequest) {
		// Only a null feature is replaced; an unsupported value is kept and later fails in
		// loadTakeover.
		if(takeoverRequest.getFeature() == null) {
			takeoverRequest.setFeature("featured");
		}
		return takeoverRequest;
	}

	@Override
	public TakeoverAvailability getAvailability(TakeoverRequest takeoverRequest) {
		boolean isOnline = getGalnofenContext().isOnline();
		// The first argument is 1 only when the device is online and the plugin is enabled, and 0
		// otherwise.
		boolean isAvailable = isOnline && isEnabled();
		return new TakeoverAvailability(isAvailable ? 1 : 0, false);
	}

	@Override
	public void onEnvarsUpdate() {
		String appKey = getEnvars().optString("appKey");
		// toggle testing mode
		boolean debug = getEnvars().optBoolean("debug");  
	    // The testing and logging switches are applied on every update, even when no app key is
	    // set.
	    AdRegistration.enableTesting(debug);  
	    
	    // toggle external logging
	    boolean logging = getEnvars().optBoolean("logging");  
	    AdRegistration.enableLogging(logging);  
	    
	    // The null check comes first so isEmpty is never called on null. Registration runs again
	    // on each update that has a key.
	    if (appKey != null && !appKey.isEmpty()) {
	    	AdRegistration.setAppKey(appKey);  
	    	AdRegistration.registerApp(getGalnofenContext().getContext());  
	    }
	}

	@Override
	public void onEnvarsLoad() {
		// The first load goes through the same path as later updates, so both apply settings the
		// same way.
		onEnvarsUpdate();
	}

	@Override
	public void onDestroy(Activity activity) {
		// An explicit iterator is used because it.remove is the way to drop entries during the
		// loop; calling proxies.remove here would make the iteration throw a
		// ConcurrentModificationException.
		for (Iterator<Map.Entry<AmazonAdProxy, Activity>> it = proxies.entrySet().iterator(); it.hasNext();) {
		   Map.Entry<AmazonAdProxy, Activity> entry = it.next();
		   AmazonAdProxy amazonAdProxy = entry.getKey();
		   Activity proxyActivity = entry.getValue();
		   // Identity check. Only views created in the destroyed activity are destroyed, and only
		   // their proxies leave the map; proxies for other activities are left as they are. A
		   // proxy with no best fit has no view.
		   if(proxyActivity == activity) {
			   if (amazonAdProxy.getAdView() != null) {
				   // Destroying the view releases the SDK's resources for it before the proxy
				   // leaves the map.
				   amazonAdProxy.getAdView().destroy();
			   }
			   it.remove();
		   }
		}
		
	}

}
