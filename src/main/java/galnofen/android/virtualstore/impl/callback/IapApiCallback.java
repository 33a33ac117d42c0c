/*
 * Declares success and failure notifications for five IAP transaction API calls: ack end, begin,
 * end, report redeem and report restore. Each receives the Api and ApiPayload exactly as the
 * matching handler in the api package received them, so implementations can inspect the raw server
 * reply.
 */
package galnofen.android.virtualstore.impl.callback;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.callback.GalnofenCallback;

/**
 * IAP Api Callback
 *
 */
public interface IapApiCallback extends GalnofenCallback {
	
	void onIapAckTxSuccess(Api api, ApiPayload apiPayload);
	
	void onIapAckTxFail(Api api, ApiPayload apiPayload);
	
	void onIapBeginTxSuccess(Api api, ApiPayload apiPayload);
	
	void onIapBeginFail(Api api, ApiPayload apiPayload);
	
	void onIapEndTxSuccess(Api api, ApiPayload apiPayload);
	
	void onIapEndTxFail(Api api, ApiPayload apiPayload);
	
	void onIapReportRedeemSuccess(Api api, ApiPayload apiPayload);
	
	void onIapReportRedeemFail(Api api, ApiPayload apiPayload);
	
	void onIapReportRestoreSuccess(Api api, ApiPayload apiPayload);
	
	void onIapReportRestoreFail(Api api, ApiPayload apiPayload);

}
