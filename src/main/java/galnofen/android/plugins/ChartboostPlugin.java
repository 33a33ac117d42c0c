/*
 * Connects the Chartboost SDK to the plugin framework's takeover, activity-lifecycle and
 * purchase-tracking hooks. onCreate starts the SDK from envars and installs the delegate below.
 * Each lifecycle step is forwarded to the SDK, and onStart also pre-caches the locations flagged
 * for caching. loadTakeover keeps at most one pending request per feature, in the takeover or
 * video slot, and asks the SDK to show it. The delegate reports load, failure or dismissal to that
 * request's callback and clears the slot. Completed rewarded videos route a product message, and
 * completed purchases go to Chartboost analytics when envars enable it.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.chartboost.sdk.Tracking.CBAnalytics;

import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.appevent.impl.TrackIapCallback;
import galnofen.android.appevent.impl.TrackIapInfo;
import galnofen.android.core.messages.MessageRouter;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.takeover.TakeoverAvailability;
import galnofen.android.takeover.exception.TakeoverException;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;
import galnofen.android.virtualstore.impl.message.ProductMessageFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mutable state is the two AtomicReference slots below. loadTakeover, the delegate and the two
 * cache helpers all share them, so every SDK callback resolves against whichever request this
 * instance currently holds.
 */
@Plugin(version = "3.2", preload = true)
public class ChartboostPlugin extends BasePlugin implements TakeoverPlugin, galnofen.android.core.plugin.interfaces.Plugin, ActivityLifecycleCallback, TrackIapCallback {

    private static final String KEY_APPID = "appId";
    private static final String KEY_APPSECRET = "appSecret";
    private static final String KEY_CACHE = "cache";
    private static final String KEY_DEBUG = "debug";
    private static final String KEY_IAPTRACKING = "trackIap";
    private static Logger logger = new Logger(ChartboostPlugin.class);

    private String appId;
    private String appSecret;

    /**
     * Holds the pending interstitial request. It is set by loadTakeover and stays set until the
     * delegate reports a refused display, a load failure or a dismissal. While it is set, new
     * takeover requests fail at once and cacheInterstitial caches nothing.
     */
    private AtomicReference<TakeoverRequest> takeover = new AtomicReference<TakeoverRequest>();
    /**
     * Holds the pending rewarded-video request, with the same lifetime rules as the interstitial
     * slot. It is resolved by the rewarded-video delegate methods and checked by
     * cacheRewardedVideo.
     */
    private AtomicReference<TakeoverRequest> video = new AtomicReference<TakeoverRequest>();

    /**
     * The SDK calls these methods with the location name, and each one resolves against the
     * matching slot rather than the location. Only one request per feature can be pending, so the
     * slot alone identifies which request is meant.
     */
    private ChartboostDelegate proxy = new ChartboostDelegate() {
        @Override
        public boolean shouldRequestInterstitial(final String location) {
            logger.d("shouldRequestInterstitial " + location);
            return true;

        }

        @Override
        public boolean shouldDisplayInterstitial(final String location) {
            logger.d("shouldDisplayInterstitial " + location);

            // If no request is pending, the interstitial was not asked for through loadTakeover,
            // and returning false keeps the SDK from displaying it.
            if (takeover.get() == null) {
                return false;
            }
            // onTakeoverLoad runs before the flag is read, so the callback gets a chance to set
            // showBuiltInView on the takeover response. The flag is read immediately afterwards.
            takeover.get().getCallback().onTakeoverLoad(takeover.get().getTakeoverEvent(), takeover.get().getTakeoverResponse());
            Boolean shouldDisplay = takeover.get().getTakeoverResponse().isShowBuiltInView();
            // A refusal ends the request here. The callback gets a failure and the slot is cleared
            // so that a new takeover can be requested.
            if (!shouldDisplay) {
                takeover.get().getCallback().onTakeoverFail(takeover.get().getTakeoverEvent(), new TakeoverException(String.format("Not showing %s takeover. Reason: [takeoverResponse showBuiltInView] not called", "Chartboost")));
                takeover.set(null);
            }

            return shouldDisplay;
        }

        @Override
        public void didCacheInterstitial(final String location) {
            logger.d("didCacheInterstitial " + location);

        }

        @Override
        public void didFailToLoadInterstitial(final String location, final CBError.CBImpressionError cbImpressionError) {
            logger.d("didFailToLoadInterstitial " + location + " error " + cbImpressionError.name());

            // A failure is reported only while a request is pending. The SDK error name becomes
            // the exception message, and the exception is recorded on the event as well as passed
            // to onTakeoverFail.
            if (takeover.get() != null) {
                TakeoverException e = new TakeoverException(cbImpressionError.name());
                takeover.get().getTakeoverEvent().addException(e);
                takeover.get().getCallback().onTakeoverFail(takeover.get().getTakeoverEvent(), e);
                takeover.set(null);
            }
        }

        @Override
        public void didDismissInterstitial(final String location) {
            logger.d("didDismissInterstitial " + location);

            if (takeover.get() != null) {
                // A dismissal ends the request. The slot is cleared before cacheInterstitial runs
                // because that method caches nothing while a request is pending.
                takeover.get().getCallback().onTakeoverDismiss(takeover.get().getTakeoverEvent());
                takeover.set(null);
                // recache
                cacheInterstitial();
            }
        }

        @Override
        public void didCloseInterstitial(final String location) {
            logger.d("didCloseInterstitial " + location);

        }

        @Override
        public void didClickInterstitial(final String location) {
            logger.d("didClickInterstitial " + location);

        }

        // More Apps is never requested or shown.
        @Override
        public boolean shouldRequestMoreApps(final String location) {
            return false;
        }

        @Override
        public boolean shouldDisplayMoreApps(final String location) {
            return false;
        }

        @Override
        public boolean shouldDisplayRewardedVideo(final String location) {
            logger.d("shouldDisplayRewardedVideo " + location);
            // Works like shouldDisplayInterstitial, but for the video slot: with no pending
            // request the video is not shown, otherwise the load callback runs and then the
            // response flag decides.
            if (video.get() == null) {
                return false;
            }
            video.get().getCallback().onTakeoverLoad(video.get().getTakeoverEvent(), video.get().getTakeoverResponse());
            Boolean shouldDisplay = video.get().getTakeoverResponse().isShowBuiltInView();
            if (!shouldDisplay) {
                video.get().getCallback().onTakeoverFail(video.get().getTakeoverEvent(), new TakeoverException(String.format("Not showing %s takeover. Reason: [takeoverResponse showBuiltInView] not called", "Chartboost")));
                video.set(null);
            }
            return shouldDisplay;
        }

        @Override
        public void didCacheRewardedVideo(final String location) {
            logger.d("Chartboost didCacheRewardedVideo " + location);

        }

        @Override
        public void didFailToLoadRewardedVideo(final String location, final CBError.CBImpressionError error) {
            logger.d("didFailToLoadRewardedVideo " + location + " error " + error.name());

            // The slot is cleared before cacheRewardedVideo, which would otherwise skip every
            // location while the failed request still occupies the slot.
            if (video.get() != null) {
                TakeoverException e = new TakeoverException(error.name());
                video.get().getTakeoverEvent().addException(e);
                video.get().getCallback().onTakeoverFail(video.get().getTakeoverEvent(), e);
                video.set(null);
                // recache
                cacheRewardedVideo();
            }

        }

        @Override
        public void didDismissRewardedVideo(final String location) {
            logger.d("didDismissRewardedVideo " + location);
            // Ends the request the same way as the failure path, calling onTakeoverDismiss instead
            // of onTakeoverFail and then re-caching.
            if (video.get() != null) {
                video.get().getCallback().onTakeoverDismiss(video.get().getTakeoverEvent());
                video.set(null);
                cacheRewardedVideo();
            }

        }

        @Override
        public void didCloseRewardedVideo(final String location) {
            logger.d("didCloseRewardedVideo " + location);

        }

        @Override
        public void didClickRewardedVideo(final String location) {
            logger.d("didClickRewardedVideo " + location);

        }

        @Override
        public void didCompleteRewardedVideo(final String location, final int reward) {
            // A reward of zero or less routes nothing.
            if (reward > 0) {
                // route a product message for the configured default product
                logger.d("Chartboost rewarded video: adding %d ", reward);
                // Reads envars rewards.rewardedVideo.defaultProductId, with null as the fallback.
                // For example, a reward of 10 with defaultProductId "gems" builds a product
                // message for "gems" with 10 and the source "chartboost".
                String productId = JsonHelper.traverse(getEnvars(), "rewards", "rewardedVideo", "defaultProductId").asString(null);
                if (productId != null) {
                    JSONObject msgData = ProductMessageFactory.createProductMessageJson(productId, reward, null, "chartboost");
                    // The message is dispatched through the framework's message handler registry
                    // rather than being handled here.
                    MessageRouter.routeMessage(msgData, getGalnofenServices().getMessageHandlerRegistry());
                }else{
                    logger.d("Chartboost rewarded video: productId not found");
                }
            }

        }

    };

    @Override
    public void init() {

    }

    @Override
    public void onCreate(final Activity activity, final Bundle savedInstanceState) {
        super.onCreate(activity,savedInstanceState);
        // optString returns an empty string for a missing key, so the check below catches a
        // missing value as well as an empty one.
        appId = getEnvars().optString(KEY_APPID);
        appSecret = getEnvars().optString(KEY_APPSECRET);

        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecret)) {
            // Without both credentials, activity creation fails with an unchecked exception and
            // the SDK is never started.
            throw new RuntimeException("[ChartboostPlugin] Json Parse Error");
        }      
        
        // The SDK is started first, then the optional logging level and the delegate are set, and
        // then the SDK's onCreate is called. This puts the delegate in place before onStart issues
        // any cache requests.
        Chartboost.startWithAppId(activity, appId, appSecret);

        // Full SDK logging is turned on only when envars debug is true, and it defaults to off.
        if (getEnvars().optBoolean(KEY_DEBUG,false)) {
            Chartboost.setLoggingLevel(CBLogging.Level.ALL);
        }


        Chartboost.setDelegate(proxy);

        Chartboost.onCreate(activity);
    }

    @Override
    public void onStart(final Activity activity) {
        super.onStart(activity);
        // The SDK's onStart runs before pre-caching, and pre-caching repeats on every start. Each
        // helper skips locations the SDK already holds and does nothing while its slot is
        // occupied.
        Chartboost.onStart(activity);
        // cache interstitial
        cacheInterstitial();

        // cache video
        cacheRewardedVideo();
    }

    @Override
    public void onResume(final Activity activity) {
        super.onResume(activity);
        Chartboost.onResume(activity);
    }

    @Override
    public void onPause(final Activity activity) {
        super.onPause(activity);
        Chartboost.onPause(activity);
    }

    @Override
    public void onStop(final Activity activity) {
        super.onStop(activity);
        Chartboost.onStop(activity);
    }

    @Override
    public void onDestroy(final Activity activity) {
        super.onDestroy(activity);
        Chartboost.onDestroy(activity);
    }

    @Override
    public void loadTakeover(final TakeoverRequest takeoverRequest) {

        // The feature selects the slot: "takeover" uses the interstitial slot and "video" the
        // rewarded-video slot. The request's param is the SDK location name. Any other feature
        // fails immediately.
        if (takeoverRequest.getFeature().equals("takeover")) {
            // A second request while one is pending fails straight away instead of replacing the
            // first, so the delegate never resolves the wrong request.
            if (takeover.get() == null) {

                // With no location name, the request fails without touching the slot or the SDK.
                if (TextUtils.isEmpty(takeoverRequest.getParam())) {
                    TakeoverException e = new TakeoverException("Chartboost : locationID not provided for takeover");
                    takeoverRequest.getTakeoverEvent().addException(e);
                    takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
                }else{
                    // The slot is set before showInterstitial so that the delegate callbacks the
                    // SDK triggers can find the request.
                    takeover.set(takeoverRequest);
                    Chartboost.showInterstitial(takeoverRequest.getParam());
                }
            }else {
                TakeoverException e = new TakeoverException("Chartboost is loading interstitial");
                takeoverRequest.getTakeoverEvent().addException(e);
                takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
            }
        }else if (takeoverRequest.getFeature().equals("video")) {
            if (video.get() == null) {
                if (TextUtils.isEmpty(takeoverRequest.getParam())) {
                    TakeoverException e = new TakeoverException("Chartboost : locationID not provided for video");
                    takeoverRequest.getTakeoverEvent().addException(e);
                    takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
                }else{
                    // As with interstitials, the slot is filled before the SDK is asked to show
                    // the video.
                    video.set(takeoverRequest);
                    Chartboost.showRewardedVideo(takeoverRequest.getParam());   
                }
            }else {
                TakeoverException e = new TakeoverException("Chartboost is loading rewarded video");
                takeoverRequest.getTakeoverEvent().addException(e);
                takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
            }
        }else {
            TakeoverException e = new TakeoverException(String.format("Feature %s is not supported", takeoverRequest.getFeature()));
            takeoverRequest.getTakeoverEvent().addException(e);
            takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
        }

    }

    /**
     * Reads the "takeover" feature params, an object keyed by location name, and caches each
     * location whose entry has cache set to true and that the SDK does not already hold. For
     * example, {"Home":{"cache":true},"Level":{}} caches only "Home". The slot check inside the
     * loop means a pending request blocks all caching.
     */
    private void cacheInterstitial() {
        // cache interstitial
        JSONObject takeoverIds = getFeatureParams("takeover");
        if (takeoverIds != null) {
            Iterator<String> keys = takeoverIds.keys();
            while(keys.hasNext()) {
                String locationName = keys.next();
                if (locationName != null && takeover.get() == null && !Chartboost.hasInterstitial(locationName)) {
                    if (JsonHelper.traverse(takeoverIds, locationName, KEY_CACHE).asBoolean(false)) {
                        Chartboost.cacheInterstitial(locationName);
                    }
                }

            }
        }
    }
    /**
     * Does the same as cacheInterstitial over the "video" feature params, using the video slot and
     * the SDK's rewarded-video calls.
     */
    private void cacheRewardedVideo() {
        // cache video
        JSONObject videoIds = getFeatureParams("video");
        if (videoIds != null) {

            Iterator<String> keys = videoIds.keys();
            while(keys.hasNext()) {
                String locationName = keys.next();
                if (locationName != null && video.get() == null && !Chartboost.hasRewardedVideo(locationName)) {
                    if (JsonHelper.traverse(videoIds, locationName, KEY_CACHE).asBoolean(false)) {
                        Chartboost.cacheRewardedVideo(locationName);
                    }
                }
            }
        }

    }
    @Override
    public boolean isAvailable(final TakeoverRequest takeoverRequest) {

        // Only the two supported features can be available, and for them the context's online
        // state alone decides. Cache state is not consulted here.
        if (takeoverRequest.getFeature().equals("takeover") || takeoverRequest.getFeature().equals("video")) {
            return getGalnofenContext().isOnline();
        }
        return false; // this plugin does not support this feature
    }

    @Override
    public TakeoverRequest setDefaultValues(final TakeoverRequest takeoverRequest) {
        // A request with no feature is treated as an interstitial takeover.
        if (takeoverRequest.getFeature() == null) {
            takeoverRequest.setFeature("takeover");
        }

        return takeoverRequest;
    }

    @Override
    public TakeoverAvailability getAvailability(final TakeoverRequest takeoverRequest) {
        // Availability is 0 or 1 and is built as a product. Being online and enabled gives 1, and
        // a known feature then multiplies that by whether the SDK holds its location. For example,
        // online and enabled with an uncached video gives 1*0 = 0, while an unknown feature keeps
        // the first factor.
        int availability = 0;
        if(getGalnofenContext().isOnline() && isEnabled()) {
            availability = 1;
        }

        if (takeoverRequest.getFeature().equals("video")) {
            availability *= Chartboost.hasRewardedVideo(takeoverRequest.getParam()) ? 1 : 0;
        }else if (takeoverRequest.getFeature().equals("takeover")) {
            availability *= Chartboost.hasInterstitial(takeoverRequest.getParam()) ? 1 : 0;
        }

        return new TakeoverAvailability(availability, true);
    }

    // iap tracking
    @Override
    public void onPurchaseEventRequest(final TrackIapInfo iapInfo) {

    }

    @Override
    public void onPurchaseEventComplete(final TrackIapInfo iapInfo) {
        // Purchase tracking stays off unless envars trackIap is true.
        if(getEnvars().optBoolean(KEY_IAPTRACKING,false)) {
            // check currency
            try {
                // Currency.getInstance throws IllegalArgumentException for a code that is not an
                // ISO 4217 currency, and such an event is dropped.
                Currency.getInstance(iapInfo.getCurrency());
            }catch(IllegalArgumentException e) {
                logger.d("Chartboost : currency code not supported");
                return;
            }


            // check package ID
            if (TextUtils.isEmpty(iapInfo.getPackageId()) || TextUtils.isEmpty(iapInfo.getAppStore())) {
                // Events without a package ID or an app store are not tracked.
                return;
            }

            // The store name picks the analytics call. Exactly "google" sends signedData and
            // signature, any name containing "amazon" sends userId and receiptId, and other stores
            // are not tracked.
            if (iapInfo.getAppStore().equals("google")) {
                String purchaseData = null;
                String signature = null;

                // A null purchase response leaves both values null and the event is still sent.
                // Malformed JSON, or a missing field (getString throws), drops the event.
                try {
                    String purchaseResponse = iapInfo.getPurchaseResponse();
                    if (purchaseResponse != null) {
                        JSONObject pJson = new JSONObject(purchaseResponse);
                        purchaseData  = pJson.getString("signedData");
                        signature = pJson.getString("signature");
                    }

                } catch (JSONException e) {
                    logger.d(e);
                    return;
                }

                // The price is sent in its string form, and the currency is the code already
                // validated above.
                CBAnalytics.trackInAppGooglePlayPurchaseEvent(iapInfo.getAppStoreProductTitle(), iapInfo.getDescription(), String.valueOf(iapInfo.getPrice()), iapInfo.getCurrency(), iapInfo.getPackageId(), purchaseData, signature);

            }else if (iapInfo.getAppStore().contains("amazon")) {
                String userId = null;
                String token = null;

                // Parsing follows the Google branch, with userId and receiptId as the fields read.
                try {
                    String purchaseResponse = iapInfo.getPurchaseResponse();
                    if (purchaseResponse != null) {
                        JSONObject pJson = new JSONObject(purchaseResponse);
                        userId  = pJson.getString("userId");
                        token = pJson.getString("receiptId");
                    }

                } catch (JSONException e) {
                    logger.d(e);
                    return;
                }

                CBAnalytics.trackInAppAmazonStorePurchaseEvent(iapInfo.getAppStoreProductTitle(), iapInfo.getDescription(), String.valueOf(iapInfo.getPrice()), iapInfo.getCurrency(), iapInfo.getPackageId(), userId, token);
            }
        }

    }

    @Override
    public void onPurchaseEventCancel(final TrackIapInfo trackIapInfo) {
        // do nothing
    }

    @Override
    public void onPurchaseEventFail(final TrackIapInfo trackIapInfo, final HashMap<String, String> error) {
        // do nothing
    }

    @Override
    public void onRestoreEventRequest() {
        // do nothing
    }

    @Override
    public void onRestoreEventComplete(final HashMap<String, String> params) {
        // do nothing
    }

    @Override
    public void onRestoreEventFail(final HashMap<String, String> error) {
        // do nothing
    }
}
