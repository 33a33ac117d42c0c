/*
 * Reports results of the "tinyIdFind" API call to onTinyIdFind on the TinyIdModule's callback. A
 * response passes its "tinyId" param with a null exception, or a null id and "Internal error" when
 * reading it throws JSONException. A failure passes a null id with the exception built by
 * TinyIdException.transformFrom.
 */
package galnofen.android.tinyid.impl;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BasicApiHandler;
import galnofen.android.extensions.TinyIdModule;
import galnofen.android.tinyid.exception.TinyIdException;

import org.json.JSONException;

public class TinyIdFindApiHandler extends BasicApiHandler {

    private final TinyIdModule module;

    public TinyIdFindApiHandler(TinyIdModule tinyIdModule) {
        module = tinyIdModule;
    }

    @Override
    public String getApiMethod() {
        return "tinyIdFind";
    }

    @Override
    public void handleResponse(Api api, ApiPayload apiPayload) {
        try{
            String tinyId = apiPayload.getApiParams().getParams().getString("tinyId");
            module.getCallback().onTinyIdFind(tinyId, null);
        }catch (JSONException e){
            module.getCallback().onTinyIdFind(null, new TinyIdException("Internal error"));
        }
        
    }

    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {
        module.getCallback().onTinyIdFind(null, TinyIdException.transformFrom(apiPayload));
    }

}
