/*
 * Handles the no-op call: requests are built by the base class from the caller's params, and
 * replies and failures are only logged.
 */
package galnofen.android.core.api.handlers;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.ApiRequest;

import org.json.JSONObject;

/**
 * Api Handler for the no-op server Api Call
 */
public class NopApiHandler extends BaseApiHandler implements ApiHandler {

    @Override
    public String getApiMethod() {
        return "nop";
    }

    /**
     * Only delegates, so nop requests get a fresh id, three attempts and the caller's params, as
     * in the base class.
     */
    @Override
    public ApiRequest createRequest(JSONObject params) {
        return super.createRequest(params);

    }

    @Override
    public void handleResponse(Api api, ApiPayload apiPayload) {
        logger.d("handle [%s] response : success", getApiMethod());
    }

    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {
        logger.d("handle [%s] response : fail", getApiMethod());
    }

    /**
     * Unlike the base default, every nop call counts as the same as a running one, whatever its
     * params.
     */
    @Override
    public boolean isSameCall(JSONObject params, JSONObject runningParams) {
        return true;
    }

}
