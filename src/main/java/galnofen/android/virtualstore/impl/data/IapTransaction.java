package galnofen.android.virtualstore.impl.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapTransaction {

    /**
     * Stored by name in toJson and read back with valueOf, so renaming a constant breaks
     * transactions already saved under the old name.
     */
    public static enum TransactionState {
        Init,
        /**
         * Player has initiate checkout
         */
        Checkout,
        /**
         * Player has finished checkout, initiate verification with server.
         */
        PendingVerify,
        /**
         * Server has verified the checkout, ready to award virtual goods.
         */
        Verified,
        /**
         * player has checkout with SUCCESS, pending for player to acknowledge
         * virtual or have not complete the success callback.
         */
        PendingSuccessCallback,
        /**
         * player has checkout with Purchase error, pending for player to
         * acknowledge error
         */
        PendingFail,
        /**
         * player has checkout with Purchase error and acknowledge error, or
         * have not complete the error callback.
         */
        Failed,
        /**
         * player has checkout with Purchase CANCEL, pending for player to
         * acknowledge cancellation
         */
        PendingCancel,
        /**
         * player has checkout with Purchase CANCEL and acknowledge cancellation,
         * or have not complete the cancel callback.
         */
        Canceled,

        /**
         * player has complete the success, error , or cancel callback
         */
        Complete;
    }

    /**
     * Also stored and restored by name. NO_ERROR means success, so an error is always set, even on
     * a good path.
     */
    public enum SDK_ERROR {
        UNDEFINED,
        OFFLINE,
        MISSING_PLUGIN,
        MISSING_SKU,
        MISSING_APPSTORE,
        IAP_NOT_AVAILABLE,
        NO_ERROR,
        UPDATE_PRODUCT_ERROR,
        REQUEST_PURCHASE_ERROR
    }

    private String transactionId;
    private String appSku;
    private String appStoreSku;
    private TransactionState transactionState;
    private String appStore;
    private String purchaseResponse;
    private SDK_ERROR sdkError;
    private JSONArray notificationIds;
    private IapAppStoreInfo iapAppStoreReceiptInfo;
    private String localPrice;

    public IapTransaction(String transactionId, String appSku, String appStoreSku,
            TransactionState transactionState, String appStore, String purchaseResponse,
            SDK_ERROR sdkError, JSONArray notificationIds) {

        this.transactionId = transactionId;
        this.appSku = appSku;
        this.appStoreSku = appStoreSku;
        this.transactionState = transactionState;
        this.appStore = appStore;
        this.purchaseResponse = purchaseResponse;
        this.sdkError = sdkError;
        this.notificationIds = notificationIds;
        // Replaces a null with an empty array, so toJson and toString can call
        // notificationIds.toString() without a check.
        if (this.notificationIds == null) {
            this.notificationIds = new JSONArray();
        }
        // Receipt info is never serialized; it exists only after setIapAppStoreReceiptInfo is
        // called on this instance.
        iapAppStoreReceiptInfo = null;
    }

    /**
     * Rebuilds a transaction written by toJson. It returns null when a required string is missing.
     * transactionId and appStoreSku may be null. localPrice is not read, so it is null after a
     * round trip.
     */
    public static IapTransaction getFromJson(JSONObject jsonObject) {
        IapTransaction rv = null;

        String transactionId = jsonObject.optString("transactionId", null);
        String appStore = jsonObject.optString("appStore", null);
        String transactionState = jsonObject.optString("transactionState", null);
        String appSku = jsonObject.optString("appSku", null);
        String appStoreSku = jsonObject.optString("appStoreSku", null);
        String purchaseResponse = jsonObject.optString("purchaseResponse", null);
        String sdkError = jsonObject.optString("sdkError", null);
        // toJson writes the ids as a JSON string, not as a nested array, so they are parsed back
        // from text.
        String notificationIdsStr = jsonObject.optString("notificationIds", null);
        JSONArray notificationIds = new JSONArray();
        try {
            // A value that fails to parse leaves the empty array from the line above.
            notificationIds = new JSONArray(notificationIdsStr);
        } catch (JSONException e) {
            // ignore
        }

        if (appStore != null && transactionState != null && appSku != null && appStore != null
                && purchaseResponse != null && sdkError != null) {
            // A stored name that matches no constant makes valueOf throw IllegalArgumentException,
            // which is not caught here.
            rv = new IapTransaction(transactionId, appSku, appStoreSku,
                    TransactionState.valueOf(transactionState), appStore, purchaseResponse,
                    SDK_ERROR.valueOf(sdkError), notificationIds);
        }
        return rv;
    }

    /**
     * The result is null, not partly filled, if any put fails. Null fields such as localPrice are
     * left out.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("transactionId", transactionId);
            jsonObject.put("appSku", appSku);
            jsonObject.put("appStoreSku", appStoreSku);
            jsonObject.put("transactionState", transactionState.toString());
            jsonObject.put("appStore", appStore);
            jsonObject.put("purchaseResponse", purchaseResponse);
            jsonObject.put("sdkError", sdkError.toString());
            // Written as a string to match the parse in getFromJson; writing an array would still
            // parse, but through its string form.
            jsonObject.put("notificationIds", notificationIds.toString());
            jsonObject.put("localPrice", localPrice);
        } catch (JSONException e) {
            jsonObject = null;
        }
        return jsonObject;
    }

    public SDK_ERROR getSdkError() {
        return sdkError;
    }

    public void setSdkError(SDK_ERROR sdkError) {
        this.sdkError = sdkError;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getAppSku() {
        return appSku;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setAppSku(String appSku) {
        this.appSku = appSku;
    }

    /**
     * @return the appStoreSku
     */
    public String getAppStoreSku() {
        return appStoreSku;
    }

    /**
     * @return the transactionState
     */
    public TransactionState getTransactionState() {
        return transactionState;
    }

    public String getAppStore() {
        return appStore;
    }

    /**
     * @return the purchaseResponse
     */
    public String getPurchaseResponse() {
        return purchaseResponse;
    }

    /**
     * @param appStore the appStore to set
     */
    public void setAppStore(String appStore) {
        this.appStore = appStore;
    }

    /**
     * @param state the transactionState to set
     */
    public void setTransactionState(TransactionState state) {
        this.transactionState = state;
    }

    /**
     * @param appStoreSku the appStoreSku to set
     */
    public void setAppStoreSku(String appStoreSku) {
        this.appStoreSku = appStoreSku;
    }

    /**
     * @param purchaseResponse the purchaseResponse to set
     */
    public void setPurchaseResponse(String purchaseResponse) {
        this.purchaseResponse = purchaseResponse;
    }

    /**
     * @return the notificationIds
     */
    public JSONArray getNotificationIds() {
        return notificationIds;
    }

    /**
     * @return the iapAppStoreReceiptInfo
     */
    public IapAppStoreInfo getIapAppStoreReceiptInfo() {
        return iapAppStoreReceiptInfo;
    }

    /**
     * @param iapAppStoreReceiptInfo the iapAppStoreReceiptInfo to set
     */
    public void setIapAppStoreReceiptInfo(IapAppStoreInfo iapAppStoreReceiptInfo) {
        this.iapAppStoreReceiptInfo = iapAppStoreReceiptInfo;
    }

    public void setLocalPrice(String localPrice) {
        this.localPrice = localPrice;
    }

    public String getLocalPrice() {
        return localPrice;
    }


    /**
     * Log output only. It calls name() on the state, so the state must be set.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("   TransactionId: ").append(getTransactionId());
        sb.append("   AppSku: ").append(getAppSku());
        sb.append("   AppStoreSku: ").append(getAppStoreSku());
        sb.append("   TransactionState: ").append(getTransactionState().name());
        sb.append("   SdkError: ").append(getSdkError());
        sb.append("   PurchaseResponse: ").append(getPurchaseResponse());
        sb.append("   NotificationIds: ").append(notificationIds.toString());
        sb.append("   localPrice: ").append(localPrice);
        return sb.toString();
    }
}
