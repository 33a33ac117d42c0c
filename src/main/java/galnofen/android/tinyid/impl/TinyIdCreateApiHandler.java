/*
 * Reports results of the "tinyIdCreate" API call to onTinyIdCreate on the TinyIdModule's callback.
 * On a response, the "tinyId" param is passed on with a null exception. If reading it throws
 * JSONException, a null id and an "Internal error" exception are passed instead. On failure, the
 * payload is turned into a TinyIdException through transformFrom.
 */
package galnofen.android.tinyid.impl;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.extensions.TinyIdModule;
import galnofen.android.tinyid.exception.TinyIdException;

import org.json.JSONException;

public class TinyIdCreateApiHandler extends BaseApiHandler implements ApiHandler {

    private final TinyIdModule module;

    public TinyIdCreateApiHandler(TinyIdModule tinyIdModule) {
        module = tinyIdModule;
    }

    @Override
    public String getApiMethod() {
        return "tinyIdCreate";
    }

    @Override
    public void handleResponse(Api api, ApiPayload apiPayload) {
        try {
            // getString throws JSONException when the key is absent, which sends control to the
            // error report below.
            String tinyId = apiPayload.getApiParams().getParams().getString("tinyId");
            module.getCallback().onTinyIdCreate(tinyId, null);
        } catch (JSONException e) {
            module.getCallback().onTinyIdCreate(null, new TinyIdException("Internal error"));
        }

    }

    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {
        module.getCallback().onTinyIdCreate(null, TinyIdException.transformFrom(apiPayload));
    }

}
