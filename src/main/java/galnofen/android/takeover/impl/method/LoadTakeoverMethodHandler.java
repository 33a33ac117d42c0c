/*
 * Routes a "loadTakeover" call from web, push, server or event channels into one path that parses
 * the params and asks TakeoverModule to load a takeover on the current activity. "mediation" is
 * read as either a single JSON object, which is wrapped into a one-element array, or a JSON array.
 * "cargo" is optionally read as a JSON object, and "showSpinner" defaults to false. The module is
 * called only when the mediation string yields an array; otherwise the call is dropped, leaving
 * only debug logs.
 */
package galnofen.android.takeover.impl.method;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.method.MethodHandler;
import galnofen.android.extensions.TakeoverModule;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadTakeoverMethodHandler implements MethodHandler {
    
    private static final Logger log = new Logger(LoadTakeoverMethodHandler.class);
    private TakeoverModule module;
    private GalnofenServices galnofenServices;

    public LoadTakeoverMethodHandler(TakeoverModule takeoverModule, GalnofenServices galnofenServices) {
        module = takeoverModule;
        this.galnofenServices = galnofenServices;
    }

    @Override
    public String getMethod() {
        return "loadTakeover";
    }

    @Override
    public void handleWebInvoke(JSONObject params, String viewId) {
        // The web view id plays no part here; the event name is read from params instead.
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
    public void handleEventInvoke(String evenName, JSONObject params) {
        // The event name supplied by the event channel is used as given, in place of any
        // "eventName" inside params.
        handleInvoke(evenName, params);
    }

    @Override
    public void handleInvoke(JSONObject params) {
        // optString returns an empty string when "eventName" is absent, so the name passed on from
        // this path is never null.
        String event = params.optString("eventName");
        handleInvoke(event, params);
    }

    public void handleInvoke(String eventName, JSONObject params) {
        if (params != null) {
            // The null default separates a missing key from an empty string, and a missing key
            // ends the call without loading.
            String mediationString = params.optString("mediation", null);
            if (mediationString != null) {
                JSONArray mediationArray = null;
                try {
                    // The object form is tried first, so a string like {"id":1} becomes the array
                    // [{"id":1}].
                    final JSONObject mediationObj = new JSONObject(mediationString);
                    if (mediationObj != null) {
                        mediationArray = new JSONArray() {
                            {
                                put(mediationObj);
                            }
                        };
                    }
                } catch (JSONException e) {
                    log.d(e);
                    try {
                        // The array form is tried only after object parsing fails, e.g.
                        // "[{...},{...}]" is used as is; if both fail the array stays null and
                        // nothing is loaded.
                        mediationArray = new JSONArray(mediationString);
                    } catch (JSONException e1) {
                        log.d(e1);
                    }
                }
                boolean showSpinner = params.optBoolean("showSpinner", false);
                String cargoString = params.optString("cargo", null);
                JSONObject cargoObject = null;
                if (cargoString != null) {
                    try {
                        // Malformed cargo is only logged, so the takeover still loads with a null
                        // cargo object.
                        cargoObject = new JSONObject(cargoString);
                    } catch (JSONException e) {
                        log.d(e);
                    }
                }
                if (mediationArray != null) {
                    // The activity is looked up at call time from the lifecycle handler, so the
                    // takeover attaches to whichever activity is current when the call is handled.
                    module.loadTakeover(eventName, cargoObject, mediationArray, galnofenServices
                            .getActivityLifecycleHandler().getCurrentActivity(), showSpinner);
                }

            }
        }

    }

}
