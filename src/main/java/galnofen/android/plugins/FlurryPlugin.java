/*
 * Connects a plugin framework to the Flurry analytics and ads SDK. At init it configures
 * FlurryAgent from envars, then starts and ends sessions with the activity lifecycle, forwards app
 * events, and serves banner ads and full-screen takeovers. Pending banner and takeover requests
 * live in two maps keyed by ad space name. The load methods either display a cached ad or start a
 * fetch, and Flurry listener callbacks look the request up again through onAdResponse to report
 * load, failure or dismissal. The isAdReady flag turns true only after onStart begins a session,
 * and it gates the availability checks.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.appevent.AppEventCallback;
import galnofen.android.bannerad.BannerAdEvent;
import galnofen.android.bannerad.BannerAdResponse;
import galnofen.android.bannerad.exception.BannerAdException;
import galnofen.android.bannerad.impl.plugin.interfaces.AdPlugin;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.takeover.TakeoverAvailability;
import galnofen.android.takeover.exception.TakeoverException;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;
import galnofen.android.util.Logger;

import org.json.JSONObject;

/**
 * Besides the plugin contracts, the class is the SDK's ad listener once init registers it, so
 * every Flurry ad callback below arrives here.
 */
@Plugin(preload = true, version = "2.6")
public class FlurryPlugin extends BasePlugin implements TakeoverPlugin, AdPlugin, AppEventCallback, galnofen.android.core.plugin.interfaces.Plugin, ActivityLifecycleCallback, FlurryAdListener, EnvarsLifecycleCallback {

    /**
     * Lets each listener callback pass onAdResponse one handler for a banner and one for a
     * takeover on the same ad space.
     */
    private interface Action<T> {
        public void run(T t);
    }

    private static final String KEY_APPCIRCLE = "appCircle";
    private static final String KEY_EXTRAPARAMS = "extraParams";
    private static final String KEY_APIKEY = "apiKey";
    private static final String KEY_REWARDS = "rewards";
    private static final Logger log = new Logger(FlurryPlugin.class);

    /**
     * A second loadAd for the same ad space replaces the earlier entry. Entries are never removed;
     * a finished request instead has its fields cleared.
     */
    private ConcurrentHashMap<String, FlurryBannerAd> flurryBannerAds = new ConcurrentHashMap<String, FlurryBannerAd>();
    /**
     * Entries are removed on failure, on dismissal, or when shouldDisplayAd refuses a takeover
     * whose response did not ask for the built-in view.
     */
    private ConcurrentHashMap<String, TakeoverRequest> takeovers = new ConcurrentHashMap<String, TakeoverRequest>();

    /**
     * Only onStart sets this true; no shown code resets it, so it stays true after onStop.
     */
    private AtomicBoolean isAdReady = new AtomicBoolean(false);

    @Override
    public void onEnvarsUpdate() {
        // Both envars routes end in onEnvarsChanged, which only rebuilds the user cookies.
        onEnvarsLoad();
    }

    @Override
    public void onEnvarsLoad() {
        onEnvarsChanged();
    }

    private void onEnvarsChanged() {
        setUserCookies();
    }

    @Override
    public void init() {
        // A missing key makes init fail outright; onStart checks the key again and skips the
        // session if it is absent.
        if (!getEnvars().has(KEY_APIKEY)) {
            throw new RuntimeException("Api key not found.");
        }

        // The default 0 means the SDK's own continue-session setting is left alone.
        long continueSessionMillis = getEnvars().optLong("continueSessionMillis", 0);
        if (continueSessionMillis != 0) {
            FlurryAgent.setContinueSessionMillis(continueSessionMillis);
        }

        boolean reportLocation = getEnvars().optBoolean("reportLocation", false);
        FlurryAgent.setReportLocation(reportLocation);

        boolean shouldCaptureUncaughtExceptions = getEnvars().optBoolean("shouldCaptureUncaughtExceptions", false);
        FlurryAgent.setCaptureUncaughtExceptions(shouldCaptureUncaughtExceptions);

        // HTTPS stays on unless the envar secureTransport is explicitly false.
        FlurryAgent.setUseHttps(getEnvars().optBoolean("secureTransport", true));

        // A false debug value does not call setLogEnabled(false); it just leaves the SDK's logging
        // setting as it is.
        if (getEnvars().optBoolean("debug", false)) {
            FlurryAgent.setLogEnabled(true);
        }

        FlurryAds.setAdListener(this);

        setUserCookies();
    }

    @Override
    public void onStart(Activity activity) {
        // If the plugin is disabled or has no key, no session or ad initialization happens,
        // isAdReady stays false, and both isAvailable methods return false.
        if (isEnabled() && getEnvars().has(KEY_APIKEY)) {
            FlurryAgent.onStartSession(activity, getEnvars().optString(KEY_APIKEY));

            // Test ads are switched on before initializeAds so that they take effect for this
            // initialization.
            if (getEnvars().optBoolean("enableTestAds", false)) {
                FlurryAds.enableTestAds(true);
            }

            FlurryAds.initializeAds(activity);

            setUserCookies();

            isAdReady.set(true);
        }
    }

    @Override
    public void onStop(Activity activity) {
        // Unlike onStart, this does not check for the API key before ending the session.
        if (isEnabled()) {
            FlurryAgent.onEndSession(activity);
        }
    }

    @Override
    public void onEvent(String eventName, Map<String, String> args, Activity activity) {
        if (isEnabled()) {
            // A null or empty argument map logs the event name alone.
            if (args != null && !args.isEmpty()) {
                FlurryAgent.logEvent(eventName, args);
            } else {
                FlurryAgent.logEvent(eventName);
            }
        }
    }

    @Override
    public void loadAd(final BannerAdEvent bannerAdEvent) {
        final String feature = bannerAdEvent.getFeature();
        // The check is a substring test, so a feature such as "bannerAd.top" passes. Only this
        // rejection records the exception on the event; the empty ad-space branch below reports
        // failure without adding it.
        if (feature == null || !feature.contains("bannerAd")) {
            BannerAdException e = new BannerAdException(String.format("Feature %s is not supported", bannerAdEvent.getFeature()));
            bannerAdEvent.addException(e);
            bannerAdEvent.getCallback().onBannerAdFail(bannerAdEvent, e);
        } else {
            final String adSpaceName = bannerAdEvent.getParam();
            if (adSpaceName == null || adSpaceName.length() <= 0) {
                bannerAdEvent.getCallback().onBannerAdFail(bannerAdEvent, new BannerAdException("no adSpace defined for event name:" + bannerAdEvent.getEvent()));
            } else {
                // The FrameLayout is held strongly until the ad is delivered or fails. The weak
                // reference lets the container still be reached afterwards without keeping it
                // alive.
                final FlurryBannerAd flurryBannerAd = new FlurryBannerAd();
                flurryBannerAd.bannerAdEvent = bannerAdEvent;
                flurryBannerAd.viewGroup = new FrameLayout(bannerAdEvent.getActivity());
                flurryBannerAd.viewGroupRef = new WeakReference<ViewGroup>(flurryBannerAd.viewGroup);

                // The request is stored before fetching so that spaceDidReceiveAd and
                // spaceDidFailToReceiveAd can find it by ad space name.
                flurryBannerAds.put(adSpaceName, flurryBannerAd);

                // An ad the SDK already holds is shown at once; otherwise the fetch result comes
                // back through the listener callbacks.
                if (FlurryAds.isAdReady(adSpaceName)) {
                    displayBannerAd(flurryBannerAd, adSpaceName);
                } else {
                    FlurryAds.fetchAd(bannerAdEvent.getActivity(), adSpaceName, flurryBannerAd.viewGroup, FlurryAdSize.BANNER_TOP);
                }
            }
        }
    }

    /**
     * While a request is pending, viewGroup and bannerAdEvent are both non-null. Delivery or
     * failure clears the two together, which is what onAdResponse uses to ignore later callbacks.
     */
    private class FlurryBannerAd {
        public ViewGroup viewGroup;
        public BannerAdEvent bannerAdEvent;
        public WeakReference<ViewGroup> viewGroupRef;
    }

    /**
     * When one ad space name has both a banner and a takeover pending, both actions run. The
     * banner action is skipped once bannerAdEvent has been cleared, so each banner request gets at
     * most one load or fail callback.
     */
    private void onAdResponse(String adSpaceName, Action<FlurryBannerAd> bannerAction, Action<TakeoverRequest> takeoverAction) {
        FlurryBannerAd flurryBannerAd = flurryBannerAds.get(adSpaceName);
        if (flurryBannerAd != null && flurryBannerAd.bannerAdEvent != null) {
            bannerAction.run(flurryBannerAd);
        }

        TakeoverRequest takeoverRequest = takeovers.get(adSpaceName);
        if (takeoverRequest != null) {
            takeoverAction.run(takeoverRequest);
        }
    }

    @Override
    public boolean shouldDisplayAd(String adSpaceName, FlurryAdType flurryAdType) {
        // Banners are always allowed. A takeover type is allowed only if a request is pending, and
        // the caller is told onTakeoverLoad before the showBuiltInView check decides.
        boolean shouldDisplay = true;

        switch (flurryAdType) {
            case WEB_BANNER:
                break;
            case WEB_TAKEOVER:
            case VIDEO_TAKEOVER:
                if (takeovers.containsKey(adSpaceName)) {
                    TakeoverRequest takeoverRequest = takeovers.get(adSpaceName);
                    takeoverRequest.getCallback().onTakeoverLoad(takeoverRequest.getTakeoverEvent(), takeoverRequest.getTakeoverResponse());
                    // The caller must set showBuiltInView on the response inside onTakeoverLoad;
                    // if it does not, the takeover fails, is dropped, and Flurry is told not to
                    // display it.
                    if (!takeoverRequest.getTakeoverResponse().isShowBuiltInView()) {
                        TakeoverException e = new TakeoverException(String.format("Not showing %s takeover. Reason: [takeoverResponse showBuiltInView] not called", "Flurry"));
                        takeoverRequest.getTakeoverEvent().addException(e);
                        takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
                        takeovers.remove(adSpaceName);
                        shouldDisplay = false;
                    }
                    break;
                }
            // This is reached for unknown ad types, and by fall-through for takeover types with no
            // pending request, so such takeovers are refused.
            default:
                shouldDisplay = false;
        }

        return shouldDisplay;
    }

    @Override
    public void onAdClicked(String adSpaceName) {

    }

    @Override
    public void onAdClosed(final String adSpaceName) {
        // Closing a banner needs no action; closing a takeover reports the dismissal and forgets
        // the request.
        onAdResponse(adSpaceName, new Action<FlurryBannerAd>() {
            @Override
            public void run(FlurryBannerAd t) {

            }
        }, new Action<TakeoverRequest>() {
            @Override
            public void run(TakeoverRequest t) {
                t.getCallback().onTakeoverDismiss(t.getTakeoverEvent());
                takeovers.remove(adSpaceName);
            }
        });
    }

    @Override
    public void onAdOpened(String adSpaceName) {

    }

    @Override
    public void onApplicationExit(String adSpaceName) {

    }

    @Override
    public void onRendered(String adSpaceName) {

    }

    @Override
    public void onRenderFailed(final String adSpaceName) {
        onAdResponse(adSpaceName, new Action<FlurryBannerAd>() {
            @Override
            public void run(FlurryBannerAd t) {
                t.bannerAdEvent.getCallback().onBannerAdFail(t.bannerAdEvent, new BannerAdException("render failed"));
                // Clearing these fields makes any later callback for this ad space skip the banner
                // action.
                t.bannerAdEvent = null;
                t.viewGroup = null;
            }
        }, new Action<TakeoverRequest>() {
            @Override
            public void run(TakeoverRequest t) {
                TakeoverException e = new TakeoverException("render failed");
                t.getTakeoverEvent().addException(e);
                t.getCallback().onTakeoverFail(t.getTakeoverEvent(), e);
                takeovers.remove(adSpaceName);
            }
        });
    }

    private void displayBannerAd(FlurryBannerAd flurryBannerAd, String adSpaceName) {
        // On first delivery the ad is displayed into the held container, and the container is then
        // given to the caller as the banner view.
        if (flurryBannerAd.viewGroup != null) {
            FlurryAds.displayAd(flurryBannerAd.bannerAdEvent.getActivity(), adSpaceName, flurryBannerAd.viewGroup);

            // callback
            BannerAdResponse bannerAdResponse = new BannerAdResponse();
            bannerAdResponse.setBannerAdView(flurryBannerAd.viewGroup);
            flurryBannerAd.bannerAdEvent.getCallback().onBannerAdLoad(flurryBannerAd.bannerAdEvent, bannerAdResponse);

            // After the callback the strong references are dropped, so the caller's view hierarchy
            // decides how long the container lives; viewGroupRef still reaches it while it exists.
            flurryBannerAd.viewGroup = null;
            flurryBannerAd.bannerAdEvent = null;
        } else if (flurryBannerAd.viewGroupRef.get() != null) {
            FlurryAds.displayAd(flurryBannerAd.bannerAdEvent.getActivity(), adSpaceName, flurryBannerAd.viewGroupRef.get());
        }
    }

    @Override
    public void spaceDidReceiveAd(final String adSpaceName) {
        onAdResponse(adSpaceName, new Action<FlurryBannerAd>() {
            @Override
            public void run(FlurryBannerAd t) {
                displayBannerAd(t, adSpaceName);
            }
        }, new Action<TakeoverRequest>() {
            @Override
            public void run(TakeoverRequest t) {
                // The takeover is displayed into a fresh FrameLayout that is not kept. The
                // shouldDisplayAd check then decides whether it is actually shown.
                FlurryAds.displayAd(t.getTakeoverEvent().getActivity(), adSpaceName, new FrameLayout(t.getTakeoverEvent().getActivity()));
            }
        });
    }

    @Override
    public void spaceDidFailToReceiveAd(final String adSpaceName) {
        onAdResponse(adSpaceName, new Action<FlurryBannerAd>() {
            @Override
            public void run(FlurryBannerAd t) {
                t.bannerAdEvent.getCallback().onBannerAdFail(t.bannerAdEvent, new BannerAdException("failed to receive Ad"));
                t.bannerAdEvent = null;
                // As in onRenderFailed, clearing the fields ends this banner request, so later
                // callbacks ignore it.
                t.viewGroup = null;
            }
        }, new Action<TakeoverRequest>() {
            @Override
            public void run(TakeoverRequest t) {
                TakeoverException e = new TakeoverException("failed to receive Ad");
                t.getTakeoverEvent().addException(e);
                t.getCallback().onTakeoverFail(t.getTakeoverEvent(), e);
                takeovers.remove(adSpaceName);
            }
        });
    }

    @Override
    public void onVideoCompleted(String adSpaceName) {
    }

    @Override
    public boolean isAvailable(BannerAdEvent event) {
        // True only while the device is online and a Flurry session has been started.
        return getGalnofenContext().isOnline() && isAdReady.get();
    }

    @Override
    public void loadTakeover(TakeoverRequest takeoverRequest) {
        final String feature = takeoverRequest.getFeature();
        // This is the same substring test as for banners, using "takeover".
        if (feature == null || !feature.contains("takeover")) {
            TakeoverException e = new TakeoverException(String.format("Feature %s is not supported", takeoverRequest.getFeature()));
            takeoverRequest.getTakeoverEvent().addException(e);
            takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
        } else {
            String adSpaceName = takeoverRequest.getParam();
            if (adSpaceName == null || adSpaceName.length() <= 0) {
                takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), new TakeoverException("no adSpace defined for event name:" + takeoverRequest.getTakeoverEvent().getEvent()));
            } else {
                // The request is stored before display or fetch so that shouldDisplayAd and the
                // listener callbacks can find it; it replaces any earlier request for the same ad
                // space.
                takeovers.put(adSpaceName, takeoverRequest);

                // For a cached ad, displayAd leads on to shouldDisplayAd. For a fetch,
                // spaceDidReceiveAd does the display later.
                if (FlurryAds.isAdReady(adSpaceName)) {
                    FlurryAds.displayAd(takeoverRequest.getTakeoverEvent().getActivity(), adSpaceName, new FrameLayout(takeoverRequest.getTakeoverEvent().getActivity()));
                } else {
                    FlurryAds.fetchAd(takeoverRequest.getTakeoverEvent().getActivity(), adSpaceName, new FrameLayout(takeoverRequest.getTakeoverEvent().getActivity()), FlurryAdSize.FULLSCREEN);
                }
            }
        }
    }

    /**
     * Builds the cookie map from the install id and the envars rewards.appCircle section. For
     * example, with {"rewards":{"appCircle":{"points":5,"extraParams":{"lvl":"3"}}}} the result is
     * device_id set to the install id, credits "5" and lvl "3". If anything throws, such as the
     * device id lookup, the exception is logged as a warning and no cookies are sent.
     */
    private void setUserCookies() {
        try {
            Map<String, String> userCookies = new HashMap<String, String>();
            userCookies.put("device_id", getGalnofenContext().getDeviceId().getInstallId());

            JSONObject rewardsObj = getEnvars().optJSONObject(KEY_REWARDS);
            if (rewardsObj != null) {
                JSONObject appCircleObj = rewardsObj.optJSONObject(KEY_APPCIRCLE);
                if (appCircleObj != null) {
                    // credits is set only when points is present; optString turns a numeric value
                    // into its text, so 5 becomes "5".
                    if (appCircleObj.has("points")) {
                        userCookies.put("credits", appCircleObj.optString("points", "0"));
                    }

                    JSONObject extraParamsObj = appCircleObj.optJSONObject(KEY_EXTRAPARAMS);
                    if (extraParamsObj != null) {
                        // extraParams are added after device_id and credits, so a key with either
                        // of those names overwrites them.
                        Iterator<String> itr = extraParamsObj.keys();
                        while (itr.hasNext()) {
                            String key = itr.next();
                            String value = extraParamsObj.optString(key);

                            if (value != null) {
                                userCookies.put(key, value);
                            }
                        }
                    }
                }
            }

            FlurryAds.setUserCookies(userCookies);
        } catch (Exception e) {
            log.w(e);
        }
    }

    @Override
    public boolean isAvailable(TakeoverRequest takeoverRequest) {
        return getGalnofenContext().isOnline() && isAdReady.get();
    }

    @Override
    public TakeoverRequest setDefaultValues(TakeoverRequest takeoverRequest) {
        return takeoverRequest;
    }

    @Override
    public TakeoverAvailability getAvailability(TakeoverRequest takeoverRequest) {
        // The count is 1 when the device is online, the plugin is enabled and the SDK already
        // holds an ad for the request's ad space, otherwise 0. Unlike isAvailable, this does not
        // check isAdReady.
        return new TakeoverAvailability(
                getGalnofenContext().isOnline() && isEnabled() && FlurryAds.isAdReady(takeoverRequest.getParam()) ? 1 : 0,
                true
        );
    }
}
