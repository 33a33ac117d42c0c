/*
 * Builds the "optOut" API request by merging the current opt-out state from the services into the
 * caller's params, then reports the outcome to OptOutManager: the response payload on success, a
 * bare failure signal otherwise.
 */
package galnofen.android.core.optout;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.ApiRequest;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.util.JsonHelper;

import org.json.JSONObject;

public class OptOutApiHandler extends BaseApiHandler {

    private GalnofenServices services;
    private OptOutManager optOutManager;

    public OptOutApiHandler(GalnofenServices services,
            OptOutManager optOutManager) {
        super();
        this.services = services;
        this.optOutManager = optOutManager;
    }

    @Override
    public ApiRequest createRequest(JSONObject params) {
        // A null params object becomes empty so the merge always has a base.
        if (params == null) {
            params = new JSONObject();
        }
        JSONObject optOutParams = services.getOptOut().toJson();
        // When toJson returns null the caller's params go through unchanged.
        if (optOutParams != null) {
            params = JsonHelper.mergeJSONObject(params, optOutParams);
        }
        return super.createRequest(params);
    }

    @Override
    public String getApiMethod() {
        return "optOut";
    }

    @Override
    public void handleResponse(Api api, ApiPayload apiPayload) {
        // The manager reads "ts" from this payload to decide whether another send is needed.
        optOutManager.onApiSuccess(apiPayload.getPayload());
    }

    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {
        optOutManager.onApiFail();
    }

}
