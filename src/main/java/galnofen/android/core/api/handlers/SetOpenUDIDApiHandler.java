/*
 * Handles the setOpenUdid call: requests are built by the base class from the caller's params, and
 * both the reply and a failure are ignored, so the call changes no local state.
 */
package galnofen.android.core.api.handlers;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.util.Logger;

/**
 * Api Handler for setting the OpenUDID with the server Api Call
 */
public class SetOpenUDIDApiHandler extends BaseApiHandler implements ApiHandler {

    private static final Logger log = Logger.getLogger(SetOpenUDIDApiHandler.class, "SetOpenUDIDApi");

    @Override
    public String getApiMethod() {
        return "setOpenUdid";
    }

    @Override
    public void handleResponse(Api api, ApiPayload apiPayload) {

    }

    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {

    }

}
