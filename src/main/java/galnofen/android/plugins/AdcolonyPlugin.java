/*
 * Shows rewarded video ads through the AdColony SDK as the "video" takeover feature. init reads
 * the required appId, a store name and the zones marked "cache" in the video feature params, then
 * configures the SDK at once if an activity is current; otherwise configuration waits for onCreate
 * or the first loadTakeover. initAdcolony configures the SDK only on its first call and sets
 * isAdcolonyReady, which isAvailable also checks. loadTakeover reports the load, shows the ad for
 * the zone given as the request param, and turns the SDK's result into a fail or dismiss callback.
 * Activity resume and pause are passed on to the SDK.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.os.Bundle;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.takeover.TakeoverAvailability;
import galnofen.android.takeover.exception.TakeoverException;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import org.json.JSONObject;

/**
 * AdcolonyPlugin -- Plugin for Adcolony integration
 * <p>
 * adcolony (version 2.6)
 * <p>
 * ###Envars Example
 * <pre>
 * ...
 * "envars": {
 *     "appId": "YOUR_APP_ID",
 *     "store": "google"
 * }
 * </pre>
 * <ul>
 * <li>Envars
 *  <pre>
 *      "appId": [required] App id provided from adcolony
 *      "store":"google"
 *  </pre>
 * </li>
 * <p>
 * ###Feature
 * <li>video</li>
 * <p>
 * ###Feature Params
 * <pre>
 * "video": {
 *     zone id provided from adcolony as key, zones with "cache": true are configured at init
 *     "YOUR_ZONE_ID": { "cache": true }
 * }
 * </pre>
 *
 */

@Plugin(version = "2.6",
        preload = true,
        ensureExist = "com.jirbo.adcolony.AdColony")
public class AdcolonyPlugin extends BasePlugin implements TakeoverPlugin, galnofen.android.core.plugin.interfaces.Plugin, ActivityLifecycleCallback {
    private static Logger log = new Logger(AdcolonyPlugin.class);

    /**
     * Required: init throws when it is missing or empty.
     */
    private String appid;
    private String store;
    /**
     * Zones passed to AdColony.configure; only zones whose params set "cache" to true.
     */
    private ArrayList<String> zoneids = new ArrayList<String>();

    /**
     * False until the first initAdcolony call; it guards one-time configuration and gates
     * isAvailable.
     */
    private AtomicBoolean isAdcolonyReady = new AtomicBoolean(false);

    /**
     * Replaced each time a video is shown.
     */
    private AdColonyV4VCAd adColonyVideoAd;

    @Override
    public void init() {
        appid = getEnvars().optString("appId");
        // optString gives "" for a missing key, so an absent appId and an empty one both throw.
        if (appid.equals("")) {
            throw new RuntimeException("[AdcolonyPlugin]Parse Envars Error");
        }

        // Defaults to "google"; added to the SDK config string when non-empty.
        store = getEnvars().optString("store", "google");

        JSONObject params = this.getFeatureParams("video");
        if (params != null) {
            // Cleared so running init again does not add the same zones twice.
            zoneids.clear();

            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String adUnitId = keys.next();
                // With params {"z1":{"cache":true},"z2":{}}, only z1 is collected, since a missing
                // cache flag reads as false.
                boolean cache = JsonHelper.traverse(params, adUnitId, "cache").asBoolean(false);

                if (cache) zoneids.add(adUnitId);
            }
        }

        // Each step of the chain is null-checked; with no current activity, configuration waits
        // for onCreate or loadTakeover.
        if (getGalnofenServices() != null &&
                getGalnofenServices().getActivityLifecycleHandler() != null &&
                getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity() != null){
            initAdcolony(getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity());
        }
    }

    @Override
    public void loadTakeover(final TakeoverRequest request) {
        if (request.getFeature().equals("video")) {
            final String event = request.getTakeoverEvent().getEvent();
            Activity activity = request.getTakeoverEvent().getActivity();

            // Makes sure the SDK is configured with this activity before showing; after the first
            // configuration it does not configure again.
            initAdcolony(activity);

            // The load is reported before showBuiltInView is checked, so the receiver of
            // onTakeoverLoad can decide whether the built-in view is shown.
            request.getCallback().onTakeoverLoad(request.getTakeoverEvent(), request.getTakeoverResponse());
            if (request.getTakeoverResponse().isShowBuiltInView()) {
                // The request param is used as the zone id.
                if (request.getParam() != null) {

                    adColonyVideoAd = (new AdColonyV4VCAd(request.getParam())).withListener(new AdColonyAdListener() {

                        @Override
                        public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
                            log.d("onAdColonyAdAttemptFinished");
                            // No fill and not shown both fail the takeover; any other finished
                            // attempt is reported as a dismiss.
                            if(ad.noFill()){
                                TakeoverException exception = new TakeoverException("AdColony ad have no fill");
                                request.getTakeoverEvent().addException(exception);
                                request.getCallback().onTakeoverFail(request.getTakeoverEvent(), exception);
                            } else if(ad.notShown()){
                                TakeoverException exception = new TakeoverException("AdColony ad have not shown");
                                request.getTakeoverEvent().addException(exception);
                                request.getCallback().onTakeoverFail(request.getTakeoverEvent(), exception);
                            }else{
                                request.getCallback().onTakeoverDismiss(request.getTakeoverEvent());
                            }
                        }

                        @Override
                        public void onAdColonyAdStarted(AdColonyAd ad) {
                            log.d("onAdColonyAdStarted");
                        }
                    });

                    log.d("Available views: " + adColonyVideoAd.getAvailableViews());
                    adColonyVideoAd.show();
                } else {
                    // The message names the event, but this branch is reached when the zone param
                    // is missing.
                    String msg = "No event " + event;
                    log.w(msg);
                    TakeoverException exception = new TakeoverException(msg);
                    request.getTakeoverEvent().addException(exception);
                    request.getCallback().onTakeoverFail(request.getTakeoverEvent(), exception);
                }
            } else {
                // Reached when the response does not ask for the built-in view, which the receiver
                // of onTakeoverLoad sets.
                TakeoverException exception = new TakeoverException(String.format("Not showing %s takeover. Reason: [takeoverResponse showBuiltInView] not called", "AdColony"));
                request.getTakeoverEvent().addException(exception);
                request.getCallback().onTakeoverFail(request.getTakeoverEvent(), exception);
            }
        } else {
            // Any feature other than "video" fails and is recorded on the event.
            TakeoverException e = new TakeoverException(String.format("Feature %s is not supported", request.getFeature()));
            request.getTakeoverEvent().addException(e);
            request.getCallback().onTakeoverFail(request.getTakeoverEvent(), e);
        }
    }

    @Override
    public boolean isAvailable(TakeoverRequest request) {
        // Needs the "video" feature, an online device and a configured SDK; the zone's status is
        // not checked here.
        return request.getFeature().equals("video") && getGalnofenContext().isOnline() && isAdcolonyReady.get();
    }

    @Override
    public TakeoverRequest setDefaultValues(TakeoverRequest request) {

        if (request.getFeature() == null) {
            request.setFeature("video");
        }

        return request;
    }

    @Override
    public TakeoverAvailability getAvailability(TakeoverRequest takeoverRequest) {
        // The && chain is evaluated before ?:, so available is 1 only when online, enabled and the
        // zone is "active"; short-circuiting skips the zone lookup when offline or disabled.
        int available =
                getGalnofenContext().isOnline() &&
                        isEnabled() &&
                        AdColony.statusForZone(takeoverRequest.getParam()).equals("active") ? 1 : 0;
        return new TakeoverAvailability(available, true);
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstance) {
        // Configures the SDK before the base class handles onCreate.
        initAdcolony(activity);
        super.onCreate(activity, savedInstance);
    }

    private void initAdcolony(Activity activity){
        // Built from the current zone list on every call, though only the first configuration uses
        // it.
        String[] ids = zoneids.toArray(new String[zoneids.size()]);

        // With version name "1.2", store "google" and skippable true, the config string is
        // "version:1.2,store:google,skippable".
        if (!isAdcolonyReady.get()){
            // The install id is passed to the SDK as its custom id before configuration.
            AdColony.setCustomID(getGalnofenContext().getDeviceId().getInstallId());
            String config_str= "version:" + getGalnofenContext().getPackageVersionName();
            if(store != null && store.length() > 0) {
                config_str += ",store:" + store;
            }
            if(getEnvars().optBoolean("skippable")){
                config_str += ",skippable";
            }
            AdColony.configure(activity, config_str, appid, ids);

            // The reward listener only logs the result and amount.
            AdColony.addV4VCListener(new AdColonyV4VCListener() {
                @Override
                public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
                    log.d("success=" + reward.success() + " earned=" + reward.amount());
                }
            });
        }

        // From here on, later calls skip configuration and isAvailable can return true.
        isAdcolonyReady.set(true);
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        // Resume reaches the SDK after the base class handles it.
        AdColony.resume(activity);
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
        // The SDK is paused after the base class handles the pause.
        AdColony.pause();
    }
}
