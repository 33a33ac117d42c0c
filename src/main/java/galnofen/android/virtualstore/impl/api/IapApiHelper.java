/*
 * Turns an IapTransaction into the JSON parameter object for the IAP API and maps transaction
 * states to the API's purchase status names. toApiParams adds its optional keys only when their
 * source values are present, and it uses getApiPurchaseStatus to pick the purchaseStatus value.
 */
package galnofen.android.virtualstore.impl.api;

import galnofen.android.virtualstore.impl.data.IapTransaction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for IAP Api related conversion
 */
public class IapApiHelper {
    /**
     * Convert an IAP transaction to API params
     *
     * @param iapTransaction
     * @return JSONObject api params
     */
    public static JSONObject toApiParams(IapTransaction iapTransaction) {
        JSONObject apiParams = null;
        try {
            apiParams = new JSONObject();
            apiParams.put("txId", iapTransaction.getTransactionId());
            if (iapTransaction.getAppStore() != null) {
                // The plugin name is the app store value with "iap" appended, so a store of "foo"
                // becomes "fooiap".
                apiParams.put("plugin", iapTransaction.getAppStore() + "iap");
            }

            if (iapTransaction.getAppStoreSku() != null) {
                apiParams.put("appStoreSku", iapTransaction.getAppStoreSku());
            }

            apiParams.put("appSku", iapTransaction.getAppSku());

            // A purchase response that cannot be parsed as JSON is sent as an empty object, so the
            // whole conversion does not fail.
            try {
                apiParams.put("purchaseResponse", new JSONObject(iapTransaction.getPurchaseResponse()));
            } catch (JSONException e) {
                apiParams.put("purchaseResponse", new JSONObject());
            }

            // States with no mapped status give null, and then purchaseStatus is left out.
            if (getApiPurchaseStatus(iapTransaction.getTransactionState()) != null) {
                apiParams.put("purchaseStatus", getApiPurchaseStatus(iapTransaction.getTransactionState()));
            }

            // sdkError is sent by its enum constant name, and only when it differs from NO_ERROR.
            if (iapTransaction.getSdkError() != IapTransaction.SDK_ERROR.NO_ERROR) {
                apiParams.put("sdkError", iapTransaction.getSdkError().name());
            }

            if (iapTransaction.getLocalPrice() != null) {
                apiParams.put("localPrice", iapTransaction.getLocalPrice());
            }
        } catch (JSONException e) {
            // Any other JSONException while building throws away the partial object, so callers
            // receive null.
            apiParams = null;
        }

        return apiParams;
    }

    //
    // Local Helpers
    //

    public static String getApiPurchaseStatus(IapTransaction.TransactionState transactionState) {
        String status = null;
        // Several states fold into one status. For example, PendingVerify and Verified both give
        // "COMPLETED", and any state not listed here leaves the result null.
        switch (transactionState) {
            case PendingSuccessCallback:
            case PendingVerify:
            case Verified:
                status = API_PURCHASE_STATUS.COMPLETED.name();
                break;
            case Failed:
            case PendingFail:
                status = API_PURCHASE_STATUS.FAILED.name();
                break;
            case Canceled:
            case PendingCancel:
                status = API_PURCHASE_STATUS.CANCELED.name();
                break;
        }
        return status;
    }

    //
    // API Enums
    //
    public static enum API_PURCHASE_STATUS {
        COMPLETED, FAILED, CANCELED;
    }

}
