/*
 * Handles the iapEndTx API method by passing the Api and payload unchanged to IapApiCallback. A
 * response goes to onIapEndTxSuccess and a failure goes to onIapEndTxFail, with the callback
 * looked up again through the base class each time.
 */
package galnofen.android.virtualstore.impl.api;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;

/**
 * Handle IAP End Tx API response
 */
public class IapEndTxApiHandler extends BaseIapApiHandler implements ApiHandler {

	public IapEndTxApiHandler(GalnofenServices galnofenServices) {
		super(galnofenServices);
	}

	@Override
	public String getApiMethod() {
		return "iapEndTx";
	}

	@Override
	public void handleResponse(Api api, ApiPayload apiPayload) {
		this.getIapApiCallback().onIapEndTxSuccess(api, apiPayload);
	} 

	@Override
	public void handleFailure(Api api, ApiPayload apiPayload) {
		this.getIapApiCallback().onIapEndTxFail(api, apiPayload);
	}

}
