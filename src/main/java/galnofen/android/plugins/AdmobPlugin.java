/*
 * Serves banner ads and interstitial takeovers through the Google Mobile Ads SDK for the plugin
 * framework. loadAd and loadTakeover each create a listener proxy, and its constructor builds the
 * ad object and starts the load right away. The SDK then calls the proxy back, and the proxy
 * passes the outcome to the callback held by the banner event or takeover request. The plugin
 * keeps no proxy; each one is only handed to its ad object as the listener. Takeovers support only
 * the "featured" feature, which setDefaultValues fills in when it is null, so it must run before
 * isAvailable and loadTakeover call equals on the feature.
 */
package galnofen.android.plugins;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import galnofen.android.bannerad.BannerAdEvent;
import galnofen.android.bannerad.BannerAdResponse;
import galnofen.android.bannerad.exception.BannerAdException;
import galnofen.android.bannerad.impl.plugin.interfaces.AdPlugin;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.ui.Dimension;
import galnofen.android.core.ui.DimensionComparator;
import galnofen.android.takeover.TakeoverAvailability;
import galnofen.android.takeover.exception.TakeoverException;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;
import galnofen.android.util.Logger;

@Plugin(version = "2.0")
public class AdmobPlugin extends BasePlugin implements galnofen.android.core.plugin.interfaces.Plugin, AdPlugin,
		TakeoverPlugin {

	private static Logger log = new Logger(AdmobPlugin.class);
	/**
	 * Ad unit id used for banners in place of the event's param when the "debug" envar is true.
	 */
	private static final String DEBUG_ID = "/6253334/dfp_example_ad";

	@Override
	public void init() {

	}

	@Override
	public void loadAd(BannerAdEvent bannerAdEvent) {
		// Read on every load, so a change to the envars takes effect with the next banner.
		boolean debug = getEnvars().optBoolean("debug");
		// The proxy is not stored; the result reaches the framework only through the event's
		// callback, from the listener methods.
		new AdmobAdProxy(bannerAdEvent, debug);

	}

	@Override
	public boolean isAvailable(BannerAdEvent bannerAdEvent) {
		// Banner availability depends only on connectivity; isEnabled is checked only in
		// getAvailability.
		return getGalnofenContext().isOnline();
	}
	

	/**
	 * One instance per banner event. It holds the event, the response and the view so the SDK
	 * listener methods can report back to that event's callback.
	 */
	class AdmobAdProxy extends AdListener {

		private BannerAdEvent bannerAdEvent;
		private BannerAdResponse bannerAdResponse;
		private AdView adView;
		
		AdmobAdProxy(BannerAdEvent bannerAdEvent, boolean debug) {
			this.bannerAdEvent = bannerAdEvent;
			this.bannerAdResponse = new BannerAdResponse();
			// The event's param is the ad unit id unless debug replaces it below.
			String adUnitId = bannerAdEvent.getParam();
			Dimension bestFitDimension = getAdContentSize(bannerAdEvent);
			
			// With no fitting size, no view is built and no load starts, so this failure is the
			// only callback the event gets and adView stays null.
			if(bestFitDimension == null) {
				bannerAdEvent.getCallback().onBannerAdFail(bannerAdEvent, new BannerAdException("No best fit dimension found"));
			}else{

				AdSize adSize = new AdSize(bestFitDimension.getWidth(), bestFitDimension.getHeight());
			
				//create admob ad view
				adView = new AdView(bannerAdEvent.getActivity());
				adView.setAdSize(adSize);
				if(debug) {
					adView.setAdUnitId(DEBUG_ID);
				}else{
					adView.setAdUnitId(adUnitId);
				}
		
				// Registered before loadAd so that every load outcome reaches this proxy.
				adView.setAdListener(this);
		
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			}

		}
		
		 /**
		  * Offers five standard AdMob sizes as candidates and lets DimensionComparator pick the
		  * one for the event's requested size. A null result means none fits, and the constructor
		  * turns that into a failure.
		  */
		 private Dimension getAdContentSize(BannerAdEvent bannerAdEvent) {
		    	Dimension GADAdSizeBanner = new Dimension(AdSize.BANNER.getWidth(), AdSize.BANNER.getHeight());
		    	Dimension GADAdSizeMediumRectangle = new Dimension(AdSize.MEDIUM_RECTANGLE.getWidth(), AdSize.MEDIUM_RECTANGLE.getHeight());
		    	Dimension GADAdSizeFullBanner = new Dimension(AdSize.FULL_BANNER.getWidth(), AdSize.FULL_BANNER.getHeight());
		    	Dimension GADAdSizeLeaderboard = new Dimension(AdSize.LEADERBOARD.getWidth(), AdSize.LEADERBOARD.getHeight());
		    	Dimension GADAdSizeSkyscraper = new Dimension(AdSize.WIDE_SKYSCRAPER.getWidth(), AdSize.WIDE_SKYSCRAPER.getHeight());

		    	ArrayList<Dimension> dimensions = new ArrayList<Dimension>();
				dimensions.add(GADAdSizeBanner);
				dimensions.add(GADAdSizeMediumRectangle);
				dimensions.add(GADAdSizeFullBanner);
				dimensions.add(GADAdSizeLeaderboard);
				dimensions.add(GADAdSizeSkyscraper);

				DimensionComparator comparator = new DimensionComparator(dimensions);
				
				// The event must supply a non-null banner size, or the next line throws a
				// NullPointerException.
				Dimension bannerAdSize = bannerAdEvent.getBannerSizeDimension();
				return comparator.getBestFitDimension(bannerAdSize.getWidth(), bannerAdSize.getHeight());
		    }
		 
			@Override
			public void onAdClosed() {
				// Closing is not reported to the framework; only the base class handles it.
				super.onAdClosed();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				// A code other than the four known ones leaves the description blank, so the
				// numeric code does not appear in the message.
				String errorDescription = "";
				switch (errorCode) {
	     		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
	     			errorDescription = "ERROR_CODE_INTERNAL_ERROR";
	     			break;
	     		case AdRequest.ERROR_CODE_INVALID_REQUEST:
	     			errorDescription = "ERROR_CODE_INVALID_REQUEST";
	     			break;
	     		case AdRequest.ERROR_CODE_NETWORK_ERROR:
	     			errorDescription = "ERROR_CODE_NETWORK_ERROR";
	     			break;
	     		case AdRequest.ERROR_CODE_NO_FILL:
	     			errorDescription = "ERROR_CODE_NO_FILL";
	     			break;
	     		default:
	     			break;
	     		}
				BannerAdException e = new BannerAdException("Admob failed " + errorDescription);
				// Recorded on the event before the callback runs, so the callback can already see
				// it among the event's exceptions.
				bannerAdEvent.addException(e);
				bannerAdEvent.getCallback().onBannerAdFail(bannerAdEvent, e);
			}

			@Override
			public void onAdOpened() {
				// The ad opening is reported to the framework as a dismiss of the banner.
				bannerAdEvent.getCallback().onBannerAdDismiss(bannerAdEvent);
			}

			@Override
			public void onAdLoaded() {
				// The view is placed in the response only once it has loaded, so onBannerAdLoad
				// always gets a view that has content.
				bannerAdResponse.setBannerAdView(adView);
				bannerAdEvent.getCallback().onBannerAdLoad(
						bannerAdEvent, bannerAdResponse);
			}
		
	}

	/**
	 * Loads one interstitial for a takeover request. In debug mode it asks for emulator test ads
	 * but keeps the request's own ad unit id.
	 */
	class AdmobInterstitialProxy extends AdListener {

		private TakeoverRequest takeoverRequest;
		private InterstitialAd interstitialAd;

		AdmobInterstitialProxy(TakeoverRequest takeoverRequest, boolean debug) {
			String adUnitId = takeoverRequest.getParam();
			this.takeoverRequest = takeoverRequest;

			interstitialAd = new InterstitialAd(takeoverRequest
					.getTakeoverEvent().getActivity());
			interstitialAd.setAdUnitId(adUnitId);

			interstitialAd.setAdListener(this);

			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			// Debug here only marks the emulator as a test device, unlike banners, which swap in
			// DEBUG_ID.
			if(debug) {
				// Request test ads on the emulator.
				adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
			}
			AdRequest adRequest = adRequestBuilder.build();
			interstitialAd.loadAd(adRequest);
		}
		
		 @Override
		  public void onAdClosed() {
			 takeoverRequest.getCallback().onTakeoverDismiss(takeoverRequest.getTakeoverEvent());
		  }
		 
		 @Override
		 public void onAdFailedToLoad(int errorCode) {
			 String errorDescription = "";
			 switch (errorCode) {
		     case AdRequest.ERROR_CODE_INTERNAL_ERROR:
		            errorDescription = "ERROR_CODE_INTERNAL_ERROR";
		     	break;
		     case AdRequest.ERROR_CODE_INVALID_REQUEST:
		            errorDescription = "ERROR_CODE_INVALID_REQUEST";
		     	break;
		     case AdRequest.ERROR_CODE_NETWORK_ERROR:
		            errorDescription = "ERROR_CODE_NETWORK_ERROR";
		     	break;
		     case AdRequest.ERROR_CODE_NO_FILL:
		            errorDescription = "ERROR_CODE_NO_FILL";
		     	break;
		     default:
		     	break;
		     }
			 TakeoverException e = new TakeoverException("Admob failed " + errorDescription);
			 takeoverRequest.getTakeoverEvent().addException(e);
			 takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
		 }
		 
		 @Override
		public void onAdLoaded() {
		 	// onTakeoverLoad runs before the flag is read, which gives the callback a chance to
		 	// ask for the built-in view. If it does not, the same request then gets onTakeoverFail
		 	// as well, after already being reported loaded.
		 	takeoverRequest.getCallback().onTakeoverLoad(takeoverRequest.getTakeoverEvent(), takeoverRequest.getTakeoverResponse());
			if (takeoverRequest.getTakeoverResponse()
					.isShowBuiltInView()) {
				interstitialAd.show();
			}else{
				TakeoverException e = new TakeoverException(
						String.format("Not showing %s takeover. Reason: [takeoverResponse showBuiltInView] not called", "AdMob"));
				takeoverRequest.getTakeoverEvent() 
						.addException(e);
				takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
			}
		}
	}


	@Override
	public boolean isAvailable(TakeoverRequest takeoverRequest) {
		// A feature other than "featured" returns false without checking connectivity. A null
		// feature throws, so defaults must be applied first.
		return (takeoverRequest.getFeature().equals("featured")) ? getGalnofenContext()
				.isOnline() : false;
	}

	@Override
	public void loadTakeover(TakeoverRequest takeoverRequest) {
		if (takeoverRequest.getFeature().equals("featured")) {
			
			boolean debug = getEnvars().optBoolean("debug");
			new AdmobInterstitialProxy(takeoverRequest, debug);
		} else {
			// An unsupported feature fails at once, and no SDK object is created.
			TakeoverException e = new TakeoverException(
					String.format("Feature %s is not supported", takeoverRequest.getFeature()));
			takeoverRequest.getTakeoverEvent().addException(e);
			takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
		}
	}

	@Override
	public TakeoverRequest setDefaultValues(TakeoverRequest takeoverRequest) {
		// Only a null feature is replaced; any other value, supported or not, is kept.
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

}
