/*
 * Handles the iapReportRedeem API method by passing the Api and payload unchanged to
 * IapApiCallback. A response goes to onIapReportRedeemSuccess and a failure goes to
 * onIapReportRedeemFail, with the callback looked up again through the base class on each call.
 */
package galnofen.android.virtualstore.impl.api;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;

/**
 * Handle IAP report redeem API response
 */
public class IapReportRedeemApiHandler extends BaseIapApiHandler implements ApiHandler {

	public IapReportRedeemApiHandler(GalnofenServices galnofenServices) {
		super(galnofenServices);
	}

	@Override
	public String getApiMethod() {
		return "iapReportRedeem";
	}

	@Override
	public void handleResponse(Api api, ApiPayload apiPayload) {
		this.getIapApiCallback().onIapReportRedeemSuccess(api, apiPayload);
	} 

	@Override
	public void handleFailure(Api api, ApiPayload apiPayload) {
		this.getIapApiCallback().onIapReportRedeemFail(api, apiPayload);
	}

}
