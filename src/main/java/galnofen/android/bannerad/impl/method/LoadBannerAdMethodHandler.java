/*
 * Handles the "loadBannerAd" method from web, push, server and event invocations, all funnelled
 * into one private handleInvoke. That method reads the mediation and cargo JSON strings from the
 * params and asks BannerAdModule to load against the current activity.
 */
package galnofen.android.bannerad.impl.method;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.method.MethodHandler;
import galnofen.android.extensions.BannerAdModule;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadBannerAdMethodHandler implements MethodHandler {

    private static final Logger log = new Logger(LoadBannerAdMethodHandler.class);

    private BannerAdModule module;
    private GalnofenServices galnofenServices;

    public LoadBannerAdMethodHandler(BannerAdModule module, GalnofenServices galnofenServices) {
        this.module = module;
        this.galnofenServices = galnofenServices;
    }

    @Override
    public String getMethod() {
        return "loadBannerAd";
    }

    @Override
    public void handleWebInvoke(JSONObject params, String widgetUid) {
        handleInvoke(params);
    }

    @Override
    public void handlePushInvoke(JSONObject params) {
        handleInvoke(params);
    }

    @Override
    public void handleServerInvoke(JSONObject params) {
        handleInvoke(params);
    }

    @Override
    public void handleEventInvoke(String event, JSONObject params) {
        handleInvoke(event, params);
    }

    @Override
    public void handleInvoke(JSONObject params) {
        // optString without a default yields an empty string, not null, when "eventName" is
        // absent.
        handleInvoke(params.optString("eventName"), params);
    }

    private void handleInvoke(String eventName, JSONObject params) {
        JSONObject cargo = null;
        try {
            if (params != null) {
                // No load happens without a "mediation" value; a malformed one throws
                // JSONException, which is caught below, so nothing loads then either.
                String value = params.optString("mediation", null);
                JSONObject mediation;
                if (value != null) {
                    mediation = new JSONObject(value);
                    value = params.optString("cargo", null);
                    if (value != null) {
                        try {
                            // A malformed cargo is only logged; the load still goes ahead with
                            // cargo null.
                            cargo = new JSONObject(value);
                        } catch (JSONException e) {
                            log.d(e);
                        }
                    }
                    // The current activity may be null if none has been created or resumed yet.
                    module.loadBannerAd(eventName, cargo, mediation,
                            this.galnofenServices.getActivityLifecycleHandler().getCurrentActivity());
                }
            }
        } catch (JSONException e) {
            log.d(e);
        }
    }
}
