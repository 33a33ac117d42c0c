/*
 * Handles the iapBeginTx API method by passing the Api and payload unchanged to IapApiCallback. A
 * response goes to onIapBeginTxSuccess and a failure goes to onIapBeginFail, with the callback
 * looked up again through the base class each time.
 */
package galnofen.android.virtualstore.impl.api;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;

/**
 * Handle IAP begin Tx API response
 */
public class IapBeginTxApiHandler extends BaseIapApiHandler implements ApiHandler{

	public IapBeginTxApiHandler(GalnofenServices galnofenServices) {
		super(galnofenServices);
	}

	@Override
	public String getApiMethod() {
		return "iapBeginTx";
	}

	@Override
	public void handleResponse(Api api, ApiPayload apiPayload) {
		this.getIapApiCallback().onIapBeginTxSuccess(api, apiPayload);
	} 

	@Override
	public void handleFailure(Api api, ApiPayload apiPayload) {
		this.getIapApiCallback().onIapBeginFail(api, apiPayload);
	}

}
