/*
 * Builds the init call's params once, at construction, and acts on the server's reply. The
 * constructor gathers the discovered plugins with their versions, install details until the server
 * acknowledges them, upgrade details, opt-out state and device info under a header. createRequest
 * then ignores the caller's params and always sends this set. A reply can set the install
 * acknowledgement, replaces the API route config and starts the request throttle. Each retry adds
 * one attempt back to the payload, and every init call counts as the same call.
 */
package galnofen.android.core.api.handlers;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Iterator;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.ApiRequest;
import galnofen.android.core.plugin.GalnofenDiscovery;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.services.AppTracker;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Api Handler for passing the Init Params to the server API Call
 */
public class InitApiHandler extends BaseApiHandler implements ApiHandler {
    private final Logger log = Logger.getLogger(InitApiHandler.class);
    private final GalnofenContext context;
    private final PackageInfo packageInfo;
    private final GalnofenServices services;
    private final JSONObject defaultParams;

    /**
     * @param discovery
     * @param context
     * @param services
     */
    public InitApiHandler(final GalnofenDiscovery discovery, final GalnofenContext context, final GalnofenServices services) {
        this.context = context;
        // Read once here; its install and update times feed the params built below.
        this.packageInfo = context.getPackageInfo(PackageManager.GET_ACTIVITIES);
        this.services = services;

        JSONObject params = new JSONObject();
        JSONArray pluginsParams = new JSONArray();

        ArrayList<String> pluginNames = new ArrayList<String>(discovery.getPluginClasses().keySet());

        for (String pluginName : pluginNames) {
            try {
                // A plugin class without the Plugin annotation gives null here, and the exception
                // from ann.version() skips only that plugin, leaving the rest in the array.
                Plugin ann = discovery.getPluginClasses().get(pluginName).getAnnotation(Plugin.class);
                pluginsParams.put(new JSONObject().put("pluginName", pluginName).put("pluginVersion", ann.version()));
            } catch (Exception e) {
                Logger.getLogger(getClass()).e(e);
            }
        }
        // Add the discovered plugins and their versions
        try {
            params.put("plugins", pluginsParams);
        } catch (JSONException e) {
            log.e(e);
        }

        // Report the install info until the server acknowledges it
        AppTracker appTracker = services.getAppTracker();
        // The newInstall value sent here is what handleResponse compares with the server's echo
        // before setting the acknowledgement.
        if (!appTracker.isNewInstallAck()) {
            try {
                params.put("firstInstallTime", packageInfo.firstInstallTime);
                params.put("newInstall", context.getNewInstallTs());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Checked independently of the install check, so one init can carry both install and
        // upgrade fields.
        if (appTracker.isAppUpgrade()) {
            try {
                params.put("lastUpdateTime", packageInfo.lastUpdateTime);
                params.put("upgradeInstall", appTracker.getAppVersionHistory());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        if (services.getOptOut() != null) {
            try {
                params.put("optOut", services.getOptOut().toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Add the device info to the header
        JSONObject header = null;
        try {
            // params was just built and has no header yet, so a new header object is made; an
            // existing header would be extended rather than replaced.
            if (params.has("header")) {
                header = params.getJSONObject("header");
            }
            if (header == null) {
                header = new JSONObject();
            }
            header.put("device", context.getDeviceJson());
            params.put("header", header);
        } catch (JSONException e) {
            this.logger.d(e);
        }

        // Stored once, so plugin, install, upgrade and opt-out state is fixed at construction and
        // not refreshed for later init requests.
        this.defaultParams = params;
    }

    @Override
    public String getApiMethod() {
        return "init";
    }

    @Override
    public ApiRequest.ApiRequestType getApiRequestType() {
        return ApiRequest.ApiRequestType.InitApi;
    }

    @Override
    public ApiRequest createRequest(JSONObject params) {
        // Every init request carries this same defaultParams object, whatever the caller passes.
        return super.createRequest(this.defaultParams);
    }

    @Override
    public boolean isSameCall(JSONObject params, JSONObject runningParams) {
        // Disregard requests from the plugins and just return true
        return true;
    }

    @Override
    public void handleResponse(Api api, ApiPayload apiPayload) {
        AppTracker appTracker = services.getAppTracker();
        if (!appTracker.isNewInstallAck()) {
            // A missing newInstall reads as 0, which never acknowledges. For example, sending 5000
            // and getting 5000 back sets the acknowledgement, while getting 4999 back leaves it
            // unset, so the next init sends the install info again.
            long newInstallTs = apiPayload.getApiParams().getParamTraverse("newInstall").asLong(0); // Get from server
            if (newInstallTs != 0 && newInstallTs == context.getNewInstallTs()) {
                appTracker.setNewInstallAck(true);
            }
        }

        JSONObject apiurls = apiPayload.getApiParams().getParamTraverse("apiUrls").asJSONObject(null);

        JSONObject apiRoutes = apiPayload.getApiParams().getParamTraverse("apiRoutes").asJSONObject(null);

        // The apiUrls form is used only when it has a "_" key. Each key's URL array is wrapped, so
        // {"_":["a"]} becomes {"apis":{"_":{"urls":["a"]}}}. Otherwise a non-empty apiRoutes
        // object is passed on as it is, and with neither, the route config is left unchanged.
        if (apiurls != null && apiurls.length() > 0 && apiurls.has("_")) {
            JSONObject apis = new JSONObject();

            Iterator<String> keys = apiurls.keys();

            while (keys.hasNext()) {
                try {
                    String key = keys.next();
                    JSONObject json = new JSONObject();
                    // optJSONArray gives null for a value that is not an array, and putting null
                    // removes the key, so such an entry becomes an empty object.
                    json.put("urls", apiurls.optJSONArray(key));
                    apis.put(key, json);
                } catch (Exception e) {
                    this.logger.d("set api urls failed: %s", e);
                }
            }
            try {
                JSONObject routes = new JSONObject().put("apis", apis);
                services.getApiManager().updateApiRouteConfig(routes);
            } catch (JSONException e) {
                this.logger.d("set api urls failed: %s", e);
            }
        } else if (apiRoutes != null && apiRoutes.length() > 0) {
            services.getApiManager().updateApiRouteConfig(apiRoutes);
        }

        // Runs after every reply, whether or not the routes changed.
        services.getApiManager().startApiRequestThrottle();
    }

    /**
     * A failed init changes no state: the acknowledgement, the routes and the throttle stay as
     * they were.
     */
    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {
    }

    @Override
    public ApiRequest handleRetry(ApiPayload retryApiPayload) {
        // The base handling keeps the same payload object and fills in a missing id; the added
        // attempt then lands on that object, so a payload with 1 attempt left is returned with 2.
        ApiRequest apiRequest = super.handleRetry(retryApiPayload);
        apiRequest.setType(ApiRequest.ApiRequestType.InitApi);
        // Rectify retry count for InitApi
        retryApiPayload.incrementAttemptsRemaining(1);
        apiRequest.setApiPayload(retryApiPayload);
        return apiRequest;
    }
}
