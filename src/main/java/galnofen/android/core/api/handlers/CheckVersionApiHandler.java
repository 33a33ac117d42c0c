/*
 * Handles the app version check call: requests are built by the base class from the caller's
 * params, and both success and failure are only logged, with nothing read from the reply payload.
 */
package galnofen.android.core.api.handlers;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;

/**
 * Api Handler for the app version check Api Call
 */
public class CheckVersionApiHandler extends BaseApiHandler implements ApiHandler {

    @Override
    public String getApiMethod() {
        return "checkAppVersion";
    }

    @Override
    public void handleResponse(Api api, ApiPayload apiPayload) {
        logger.d("handle [%s] response : success", getApiMethod());
    }

    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {
        logger.d("handle [%s] response : fail", getApiMethod());
    }

}
