/*
 * Turns the server's throttle flag into throttle state on the ApiRequestThrottle given at
 * construction. A reply with throttle set to true starts server throttling, and any other reply
 * stops it.
 */
package galnofen.android.core.api.handlers;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.ApiRequestThrottle;

/**
 * Api Handler for the server request throttle Api Call
 */
public class RequestThrottleApiHandler extends BaseApiHandler implements ApiHandler {

    private final ApiRequestThrottle throttle;

    /**
     * 
     * @param throttle
     */
    public RequestThrottleApiHandler(ApiRequestThrottle throttle) {
        this.throttle = throttle;
    }

    @Override
    public String getApiMethod() {
        return "throttle";
    }

    @Override
    public void handleResponse(Api api, ApiPayload apiPayload) {
        // A missing or unreadable flag reads as false, so a reply without it stops server
        // throttling.
        Boolean throttle = apiPayload.getApiParams().getParamTraverse("throttle").asBoolean(false);

        if (throttle) {
            this.throttle.startServerThrottle();
        } else {
            this.throttle.stopServerThrottle();
        }
    }

    /**
     * A failed call leaves the throttle in whatever state it was already in.
     */
    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {
    }

}
