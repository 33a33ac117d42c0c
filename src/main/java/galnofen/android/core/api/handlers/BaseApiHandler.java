/*
 * Gives concrete handlers a shared way to build an ApiRequest. A new call gets a fresh secure
 * UUID, the handler's method name, the caller's params wrapped in ApiParams and a fixed attempt
 * budget, while a retried call reuses the payload it is given. Subclasses supply the method name
 * and what to do with a reply or a failure.
 */
package galnofen.android.core.api.handlers;

import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiParams;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.ApiRequest;
import galnofen.android.util.Logger;
import galnofen.android.util.UUIDGenerator;

import org.json.JSONObject;

/**
 * Implements the ApiHandler 
 * Default implementation for creating and handling the response or failure from the Api call.
 */
public abstract class BaseApiHandler implements ApiHandler {

    protected Logger logger;

    /**
     * Constructor.
     */
    public BaseApiHandler() {
        logger = new Logger(getClass());
    }

    @Override
    public ApiRequest.ApiRequestType getApiRequestType() {
        return ApiRequest.ApiRequestType.Default;
    }

    @Override
    public ApiRequest createRequest(JSONObject params) {
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setType(getApiRequestType());
        apiRequest.getApiPayload().setApiId(UUIDGenerator.generateSecureUUID());
        apiRequest.getApiPayload().setApiMethod(getApiMethod());
        apiRequest.getApiPayload().setApiParams(new ApiParams(params));
        // New requests start with three attempts; BasicApiHandler calls this method and then
        // lowers the count to one.
        apiRequest.getApiPayload().setAttemptsRemaining(3);
        apiRequest.getApiPayload().setNextAttempt(3L);
        return apiRequest;
    }

    @Override
    public boolean isSameCall(JSONObject params, JSONObject runningParams) {
        // By default no two calls count as the same, whatever their params.
        return false;
    }

    @Override
    public ApiRequest handleRetry(ApiPayload retryApiPayload) {
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setType(getApiRequestType());

        // Only a payload without an id gets a new one, so a retried call keeps the id of its first
        // request.
        if (retryApiPayload.getApiId() == null) {
            retryApiPayload.setApiId(UUIDGenerator.generateSecureUUID());
        }

        apiRequest.setApiPayload(retryApiPayload);
        return apiRequest;
    }
}
