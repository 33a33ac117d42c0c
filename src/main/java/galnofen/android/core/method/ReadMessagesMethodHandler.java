/*
 * Handles the "readMessages" method by starting the API call of that name, the same name
 * ReadMessagesApiHandler returns from getApiMethod, through whichever entry point it arrives; the
 * params, web view id and event name are ignored.
 */
package galnofen.android.core.method;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.util.Logger;

import org.json.JSONObject;

public class ReadMessagesMethodHandler implements MethodHandler {

    private static final Logger log = new Logger(ReadMessagesMethodHandler.class);
    private GalnofenServices galnofenServices;

    public ReadMessagesMethodHandler(GalnofenServices galnofenServices) {
        this.galnofenServices = galnofenServices;
    }

    @Override
    public String getMethod() {
        return "readMessages";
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
            // An ApiException is only logged at debug level, so the invoking router sees no
            // failure.
            galnofenServices.getApiManager().execute("readMessages", null);
        } catch (ApiException e) {
            log.d(e);
        }
    }
}
