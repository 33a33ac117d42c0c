/*
 * Handles the iapReportRestore API method. On a response or a failure it first logs a debug
 * message and then passes the Api and payload to onIapReportRestoreSuccess or
 * onIapReportRestoreFail on IapApiCallback, which the base class resolves anew each time.
 */
package galnofen.android.virtualstore.impl.api;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;

/**
 * Handle IAP report restore API response
 */
public class IapReportRestoreApiHandler extends BaseIapApiHandler implements ApiHandler {

	public IapReportRestoreApiHandler(GalnofenServices galnofenServices) {
		super(galnofenServices);
	}

	@Override
	public String getApiMethod() {
		return "iapReportRestore";
	}

	@Override
	public void handleResponse(Api api, ApiPayload apiPayload) {
		logger.d("api success");
		this.getIapApiCallback().onIapReportRestoreSuccess(api, apiPayload);
	} 

	@Override
	public void handleFailure(Api api, ApiPayload apiPayload) {
		logger.d("api fail");
		this.getIapApiCallback().onIapReportRestoreFail(api, apiPayload);
	}

}
