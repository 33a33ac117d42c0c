package galnofen.android.core.api.handlers;

import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.ApiRequest;

import org.json.JSONObject;

/**
 * Basic API Handler
 * Mimics the behavior of the BaseApiHandler except it will have only 1 try attempt when making the API Call.
 */
public abstract class BasicApiHandler extends BaseApiHandler {

    @Override
    public ApiRequest createRequest(JSONObject params) {
        ApiRequest request = super.createRequest(params);
        // This runs after the base defaults, so only the attempt count drops to one; the id,
        // method and params are kept.
        request.getApiPayload().setAttemptsRemaining(1);
        return request;
    }

    @Override
    public ApiRequest handleRetry(ApiPayload retryApiPayload) {
        // Retries behave exactly as in BaseApiHandler.
        return super.handleRetry(retryApiPayload);
    }
}
