/*
 * Handles the "getEnvars" method by starting the API call of the same name through whichever entry
 * point it arrives; the params, web view id and event name are all ignored.
 */
package galnofen.android.core.method;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.util.Logger;

import org.json.JSONObject;

public class GetEnvarsMethodHandler implements MethodHandler {

    private static final Logger log = new Logger(GetEnvarsMethodHandler.class);
    private GalnofenServices galnofenServices;

    public GetEnvarsMethodHandler(GalnofenServices galnofenServices) {
        this.galnofenServices = galnofenServices;
    }

    @Override
    public String getMethod() {
        return "getEnvars";
    }

    @Override
    public void handleWebInvoke(JSONObject params, String webviewId) {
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
    public void handleEventInvoke(String string, JSONObject params) {
        handleInvoke(params);
    }

    @Override
    public void handleInvoke(JSONObject params) {
        try {
            // Passes null as the second argument; an ApiException is only logged at debug level,
            // so the router that invoked this never sees the failure.
            galnofenServices.getApiManager().execute("getEnvars", null);
        } catch (ApiException e) {
            log.d(e);
        }
    }
}
