/*
 * Handles the iapAckEndTx API method by passing the Api and payload unchanged to IapApiCallback. A
 * response goes to onIapAckTxSuccess and a failure goes to onIapAckTxFail, with the callback
 * looked up again through the base class each time.
 */
package galnofen.android.virtualstore.impl.api;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;

/**
 * Handle IAP ack end Tx API response
 */
public class IapAckEndTxApiHandler extends BaseIapApiHandler implements ApiHandler {

	public IapAckEndTxApiHandler(GalnofenServices galnofenServices) {
		super(galnofenServices);
	}

	@Override
	public String getApiMethod() {
		return "iapAckEndTx";
	}

	@Override
	public void handleResponse(Api api, ApiPayload apiPayload) {
		this.getIapApiCallback().onIapAckTxSuccess(api, apiPayload);
	} 

	@Override
	public void handleFailure(Api api, ApiPayload apiPayload) {
		this.getIapApiCallback().onIapAckTxFail(api, apiPayload);
	}

}
