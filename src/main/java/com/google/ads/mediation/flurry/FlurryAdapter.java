package com.google.ads.mediation.flurry;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.MediationBannerAdapter;
import com.google.ads.mediation.MediationBannerListener;
import com.google.ads.mediation.MediationInterstitialAdapter;
import com.google.ads.mediation.MediationInterstitialListener;
import com.google.ads.mediation.flurry.impl.AdSizeMapper;
import com.google.ads.mediation.flurry.impl.ErrorMapper;
import com.google.ads.mediation.flurry.impl.GenderMapper;
import com.google.ads.mediation.flurry.impl.log.Logger;
import com.google.ads.mediation.flurry.impl.provider.BannerProvider;
import com.google.ads.mediation.flurry.impl.provider.InterstitialProvider;
import com.google.ads.mediation.flurry.impl.request.ProviderAdRequest;

/**
 * <p>
 * {@link FlurryAdapter} is a mediation adapter which connects the Google
 * Mobile Ads SDK with the Flurry Ads SDK in order to load ads from Flurry.
 * </p>
 * 
 */
public final class FlurryAdapter implements
		MediationBannerAdapter<FlurryAdapterExtras, FlurryAdapterServerParameters>,
		MediationInterstitialAdapter<FlurryAdapterExtras, FlurryAdapterServerParameters> {
	/**
	 * Tag for logging.
	 */
	static final String logTag = FlurryAdapter.class.getSimpleName();

	/**
	 * This mapper is used to map the values of a gender representation found in
	 * the {@link MediationAdRequest} to the values of a
	 * {@link ProviderAdRequest} gender representation.
	 */
	private final GenderMapper genderMapper;

	/**
	 * The error mapper is used to map a provider error to the values of a
	 * {@link AdRequest.ErrorCode} representation.
	 */
	final ErrorMapper errorMapper;

	/**
	 * {@link ViewGroup} to hold a banner from the provider.
	 */
	ViewGroup bannerContainer;

	/**
	 * {@link MediationBannerListener} which is notified of the banner ad
	 * events.
	 */
	MediationBannerListener bannerListener;

	/**
	 * {@link BannerProvider} to use to request an ad for banner.
	 */
	BannerProvider bannerProvider;

	/**
	 * {@link MediationInterstitialListener} which is notified of the
	 * interstitial ad events.
	 */
	MediationInterstitialListener interstitialListener;

	/**
	 * {@link InterstitialProvider} to use to request an ad for interstitial.
	 */
	private InterstitialProvider interstitialProvider;

	/**
	 * Constructs a {@link FlurryAdapter}.
	 */
	public FlurryAdapter() {
		// The mappers are created once and destroy() does not reset them, so they last across
		// repeated requests on the same adapter.
		genderMapper = new GenderMapper();
		errorMapper = new ErrorMapper();
	}

	/**
	 * Create a new {@link ViewGroup} to hold a banner from the provider.
	 * 
	 * @param context
	 *            The context of the view created.
	 * @param size
	 *            The size of the view created.
	 * @return The view created.
	 */
	private ViewGroup createBannerContainer(final Context context,
			final AdSize size) {
		final int width;
		final int height;
		int gravity;
		// A full-width size fills the parent instead of taking a fixed pixel width.
		if (size.isFullWidth()) {
			width = LayoutParams.MATCH_PARENT;
		} else {
			width = size.getWidthInPixels(context);
		}
		// An auto-height size wraps its content instead of taking a fixed pixel height.
		if (size.isAutoHeight()) {
			height = LayoutParams.WRAP_CONTENT;
		} else {
			height = size.getHeightInPixels(context);
		}
		// The container is centred horizontally, so a fixed-width banner narrower than its parent
		// sits in the middle.
		gravity = Gravity.CENTER_HORIZONTAL;
		final ViewGroup result = new FrameLayout(context);
		final LayoutParams layoutParams = new LayoutParams(width, height,
				gravity);
		result.setLayoutParams(layoutParams);
		Logger.debug(logTag, "banner view is created for {" + "width = "
				+ width + "px, " + "height = " + height + "px" + "}");
		return result;
	}

	/**
	 * Build a {@link ProviderAdRequest} to request a provider for ads based on
	 * parameters of a {@link MediationAdRequest}, {@link FlurryAdapterExtras}.
	 * 
	 * @param adSpace
	 *            The ad space of the ad request.
	 * @param interstitial
	 *            If true, the ad request is for interstitial. Otherwise, it is
	 *            for banner.
	 * @param adRequest
	 *            The {@link MediationAdRequest} whose parameters are used to
	 *            build the provider ad request.
	 * @param adapterExtras
	 *            The {@link FlurryAdapterExtras} whose parameters are used to
	 *            build the provider ad request.
	 * @return An instance of {@link ProviderAdRequest}.
	 */
	private ProviderAdRequest buildAdRequest(final String adSpace,
			final boolean interstitial, final MediationAdRequest adRequest,
			final FlurryAdapterExtras adapterExtras) {
		final ProviderAdRequest result = new ProviderAdRequest(adSpace, interstitial);
		result.setAge(adRequest.getAgeInYears());
		result.setGender(genderMapper.mapGender(adRequest.getGender()));
		result.setLocation(adRequest.getLocation());
		result.setKeywords(adRequest.getKeywords());
		result.setTesting(adRequest.isTesting());
		// Extras are optional, and null extras leave provider logging off.
		result.setLogEnabled(adapterExtras != null && adapterExtras.isLogEnabled());
		return result;
	}

	/**
	 * Resolve an explicit ad space from the {@link FlurryAdapterExtras} or the
	 * {@link FlurryAdapterServerParameters}.
	 * 
	 * @param activity
	 *            The activity for the ad request.
	 * @param serverParameters
	 *            The {@link FlurryAdapterServerParameters} of the Google Mobile
	 *            Ads SDK request.
	 * @param adRequest
	 *            The {@link MediationAdRequest} of the Google Mobile Ads SDK
	 *            request.
	 * @param adapterExtras
	 *            The {@link FlurryAdapterExtras} of Google Mobile Ads SDK
	 *            typical request.
	 * @return The explicit ad space that was resolved from
	 *         {@link FlurryAdapterServerParameters}, {@link FlurryAdapterExtras}
	 *         of a typical Google Mobile Ads SDK request. If no explicit ad
	 *         space was defined, null is returned.
	 */
	private String resolveAdSpace(final Activity activity,
			final FlurryAdapterServerParameters serverParameters,
			final MediationAdRequest adRequest,
			final FlurryAdapterExtras adapterExtras) {
		/*
		 * Ad space can be defined at different places in order of priority: 1.
		 * FlurryAdapterExtras. 2. FlurryAdapterServerParameters.
		 */
		final String result;
		// Extras take priority only when they hold a non-null ad space. Otherwise the server
		// parameters' ad space is used, and that value may itself be null.
		if (adapterExtras != null && adapterExtras.getAdSpace() != null) {
			result = adapterExtras.getAdSpace();
		} else if (serverParameters != null) {
			result = serverParameters.adSpaceName;
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Sets the log level depending on whether logging is enabled in the
	 * {@link FlurryAdapterExtras}.
	 * 
	 * @param adRequest
	 *            The {@link MediationAdRequest} of the Google Mobile Ads SDK
	 *            request.
	 * @param adapterExtras
	 *            The {@link FlurryAdapterExtras} of Google Mobile Ads SDK
	 *            typical request.
	 */
	private void configureLogging(final MediationAdRequest adRequest,
			final FlurryAdapterExtras adapterExtras) {
		final boolean isLogEnabled;
		if (adapterExtras != null && adapterExtras.isLogEnabled()) {
			isLogEnabled = true;
		} else {
			isLogEnabled = false;
		}
		// The first level applies only when the extras enable logging. The second applies
		// otherwise, including when the extras are null.
		Logger.setLogLevel(isLogEnabled ? 4 : 8);
	}

	@Override
	public void destroy() {
		// Each provider is stopped, then destroyed, then nulled. A second call to destroy()
		// therefore skips it, and a banner display task that runs later finds no provider.
		if (bannerProvider != null) {
			Logger.debug(logTag,
					"destroy provider for banner ad request");
			bannerProvider.stop();
			bannerProvider.destroy();
			bannerProvider = null;
		}
		if (interstitialProvider != null) {
			Logger.debug(logTag,
					"destroy provider for interstitial ad request");
			interstitialProvider.stop();
			interstitialProvider.destroy();
			interstitialProvider = null;
		}
		// Reset any (non-static) stateful members.
		bannerContainer = null;
		// Event listeners check these fields for null before forwarding, so events that arrive
		// after destroy() are dropped.
		bannerListener = null;
		interstitialListener = null;
	}

	@Override
	protected void finalize() throws Throwable {
		// Releases any providers still held if the adapter is collected without destroy() having
		// been called.
		destroy();
		super.finalize();
	}

	@Override
	public Class<FlurryAdapterExtras> getAdditionalParametersType() {
		return FlurryAdapterExtras.class;
	}

	@Override
	public View getBannerView() {
		Logger.debug(logTag, "get banner view");
		// Null until a banner request passes every check, and null again after destroy().
		return bannerContainer;
	}

	@Override
	public Class<FlurryAdapterServerParameters> getServerParametersType() {
		return FlurryAdapterServerParameters.class;
	}

	@Override
	public void requestBannerAd(final MediationBannerListener listener,
			final Activity activity,
			final FlurryAdapterServerParameters serverParameters,
			final AdSize adSize, final MediationAdRequest adRequest,
			final FlurryAdapterExtras adapterExtras) {
		/*
		 * destroy is a part of request for banner because the provider for
		 * previous request may still live and for current request we need new
		 * provider.
		 */
		destroy();
		// Logging is configured before validation, so the messages below follow the extras'
		// setting.
		configureLogging(adRequest, adapterExtras);
		Logger.debug(logTag, "request banner ad");
		// Missing inputs are reported as INVALID_REQUEST. NO_FILL is kept for sizes or ad spaces
		// the network cannot serve.
		if ((activity == null || serverParameters == null || adSize == null
				|| adRequest == null) && listener != null) {
			Logger.error(logTag,
					"invalide parameters for banner ad request");
			listener.onFailedToReceiveAd(this,
					AdRequest.ErrorCode.INVALID_REQUEST);
			return;
		}
		Logger.debug(logTag, "request has explicit ad size: " + adSize);
		/*
		 * Find a preferred ad size for the 'adSize' specified in the request
		 * and, if no explicit ad space is given, an ad space for that size. If
		 * nothing is found, the request fails.
		 */
		final AdSizeMapper sizeMapper = new AdSizeMapper(activity);
		// The requested size is mapped to a size the network supports. A null result means the
		// size is unsupported.
		final AdSize preferredAdSize = sizeMapper.findPreferredAdSize(adSize);
		String adSpace;
		if (preferredAdSize != null) {
			Logger.debug(logTag, "request ad size: " + adSize
					+ " is mapped to preferred ad size: " + preferredAdSize);
			// An explicit ad space wins. An ad space derived from the preferred size is looked up
			// only when neither the extras nor the server parameters give one.
			adSpace = resolveAdSpace(activity, serverParameters, adRequest,
					adapterExtras);
			if (adSpace != null) {
				Logger.debug(logTag, "request has explicit ad space: " + adSpace);
			} else {
				Logger.debug(logTag,
						"request has no explicit ad space, try to find best ad size and ad space based on explicit ad size");
				final String resultAdSpace = sizeMapper
						.findAdSpace(preferredAdSize);
				if (resultAdSpace != null) {
					Logger.debug(logTag, "preferred ad size: "
							+ preferredAdSize
							+ " is mapped to preferred ad space: "
							+ resultAdSpace);
					adSpace = resultAdSpace;
				} else {
					Logger.error(
							logTag,
							"preferred ad size: " + preferredAdSize
									+ " for banner ad is not supported by ad network");
					listener.onFailedToReceiveAd(this,
							AdRequest.ErrorCode.NO_FILL);
					return;
				}
			}
		} else {
			Logger.error(logTag, "request size: " + adSize
					+ " for banner ad is not supported by ad network");
			listener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
			return;
		}
		/*
		 * It needs to create a provider request based on the incoming context
		 * Google Mobile Ads SDK request.
		 */
		final ProviderAdRequest providerRequest = buildAdRequest(adSpace, false, adRequest,
				adapterExtras);
		if (providerRequest == null && listener != null) {
			Logger.error(
					logTag,
					"request parameters for banner ad are not supported by ad network");
			listener.onFailedToReceiveAd(this,
					AdRequest.ErrorCode.NO_FILL);
			return;
		}
		// The container takes the preferred size, not the requested one, so its dimensions match
		// the ad being served.
		final ViewGroup resultView = createBannerContainer(activity,
				preferredAdSize);
		if (resultView == null && listener != null) {
			Logger.error(logTag,
					"request size for banner ad is not supported by ad network");
			listener.onFailedToReceiveAd(this,
					AdRequest.ErrorCode.NO_FILL);
			return;
		}
		// Once all parameters are good to try to start requesting new ad.
		this.bannerListener = listener;
		this.bannerContainer = resultView;
		// The provider renders into the container stored just above. It reports through a
		// BannerEventListener that reads this adapter's fields when each event arrives.
		this.bannerProvider = new BannerProvider(activity,
				serverParameters.projectApiKey, providerRequest, bannerContainer,
				new BannerEventListener(this));
		Logger.debug(logTag, "start provider for banner ad request");
		// start() runs last, so any callback it triggers finds the listener, container and
		// provider already set.
		bannerProvider.start();
	}

	@Override
	public void requestInterstitialAd(
			final MediationInterstitialListener listener,
			final Activity activity,
			final FlurryAdapterServerParameters serverParameters,
			final MediationAdRequest adRequest,
			final FlurryAdapterExtras adapterExtras) {
		/*
		 * destroy is a part of request for interstitial and banner because the
		 * provider for previous request may still live and for current request
		 * we need new provider.
		 */
		destroy();
		configureLogging(adRequest, adapterExtras);
		Logger.debug(logTag, "request interstitial ad");
		// The same checks as for banners, minus the ad size, which interstitials do not take.
		if ((activity == null || serverParameters == null || adRequest == null)
				&& listener != null) {
			Logger.error(logTag,
					"invalide parameters for interstitial ad request");
			listener.onFailedToReceiveAd(this,
					AdRequest.ErrorCode.INVALID_REQUEST);
			return;
		}
		/*
		 * Interstitial ads default to the full screen ad space.
		 */
		String adSpace = resolveAdSpace(activity, serverParameters, adRequest,
				adapterExtras);
		// An interstitial request therefore never fails for lack of an ad space.
		if (adSpace != null) {
			Logger.debug(logTag, "request has explicit ad space: " + adSpace);
		} else {
			adSpace = "FULL_SCREEN_ANDROID";
			Logger.debug(logTag,
					"request has no explicit ad space, preferred ad space: "
							+ adSpace + " will be used");
		}
		// true marks the provider request as an interstitial.
		final ProviderAdRequest providerRequest = buildAdRequest(adSpace, true,
				adRequest, adapterExtras);
		if (providerRequest == null && listener != null) {
			Logger.error(
					logTag,
					"request parameters for interstitial ad are not supported by ad network");
			listener.onFailedToReceiveAd(this,
					AdRequest.ErrorCode.NO_FILL);
			return;
		}
		// Once all parameters are good to try to start requesting new ad.
		this.interstitialListener = listener;
		// Unlike the banner provider, the interstitial provider is given no container view.
		this.interstitialProvider = new InterstitialProvider(activity,
				serverParameters.projectApiKey, providerRequest,
				new InterstitialEventListener(this));
		Logger.debug(logTag,
				"start provider for interstitial ad request");
		// start() runs after the listener is stored, so callbacks can reach it.
		interstitialProvider.start();
	}

	@Override
	public void showInterstitial() {
		// Does nothing when no request succeeded or the adapter was destroyed. This includes after
		// a load failure, since the failure callbacks call destroy().
		if (interstitialProvider != null) {
			Logger.debug(logTag, "show interstitial");
			interstitialProvider.show();
		}
	}
}
