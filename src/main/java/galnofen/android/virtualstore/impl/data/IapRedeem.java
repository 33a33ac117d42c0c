/*
 * Collects the outcome of a redeem run for one IAP plugin. The run adds one Sku per store
 * purchase, sets a COMPLETED or FAILED status, and on failure sets an exception. getSkuJSONArray
 * and getParams then turn that state into JSON or a parameter map.
 */
package galnofen.android.virtualstore.impl.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import galnofen.android.GalnofenException;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapRedeem {

    /**
     * Pairs a package id and a store SKU with the raw purchase response that the store returned
     * for them.
     */
    public static class Sku {
        private String packageId;
        private String appStoreSku;
        private JSONObject purchaseResponse;

        public Sku(String packageId, String appStoreSku, JSONObject purchaseResponse) {
            this.packageId = packageId;
            this.appStoreSku = appStoreSku;
            this.purchaseResponse = purchaseResponse;
        }

        public String getPackageId() {
            return packageId;
        }

        public void setPackageId(String packageId) {
            this.packageId = packageId;
        }

        public String getAppStoreSku() {
            return appStoreSku;
        }

        public void setAppStoreSku(String appStoreSku) {
            this.appStoreSku = appStoreSku;
        }

        public JSONObject getPurchaseResponse() {
            return purchaseResponse;
        }

        public void setPurchaseResponse(JSONObject purchaseResponse) {
            this.purchaseResponse = purchaseResponse;
        }

        /**
         * When a field is null, org.json drops its key rather than writing a null. If put throws,
         * the error is logged at debug level and the partly filled object is still returned.
         */
        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("purchaseResponse", purchaseResponse);
                jsonObject.put("packageId", packageId);
                jsonObject.put("appStoreSku", appStoreSku);
            } catch (JSONException e) {
                Logger.getLogger(IapRedeem.class).d(e);
            }
            return jsonObject;
        }
    }

    public static enum RedeemStatus {
        COMPLETED,
        FAILED
    }

    private GalnofenException galnofenException;
    private RedeemStatus redeemStatus;
    private String iapPluginName;

    /**
     * Starts empty and only grows through addSku. getSkus hands out this same list, not a copy.
     */
    private List<Sku> skus = new ArrayList<IapRedeem.Sku>();

    public IapRedeem(String iapPluginName) { 
        this.iapPluginName = iapPluginName;
    }

    public String getIapPluginName() {
        return iapPluginName;
    }

    public RedeemStatus getRedeemStatus() {
        return redeemStatus;
    }

    public void setRedeemStatus(RedeemStatus redeemStatus) {
        this.redeemStatus = redeemStatus;
    }

    public GalnofenException getGalnofenException() {
        return galnofenException;
    }

    public void setGalnofenException(GalnofenException galnofenException) {
        this.galnofenException = galnofenException;
    }

    public void addSku(Sku sku) {
        skus.add(sku);
    }

    public List<Sku> getSkus() {
        return skus;
    }

    /**
     * Gives one full JSON object per Sku, in the order they were added. With no skus it gives an
     * empty array.
     */
    public JSONArray getSkuJSONArray() {
        JSONArray jsonArray = new JSONArray();
        for (Sku sku : skus) {
            jsonArray.put(sku.toJson());
        }
        return jsonArray;
    }

    /**
     * The status must be set before this is called, since name() is called on it. A null status
     * would throw.
     */
    public HashMap<String, Object> getParams() {
        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("redeemStatus", getRedeemStatus().name());
        // For example, COMPLETED with two skus gives {redeemStatus: "COMPLETED", restoreResponses:
        // [r1, r2]}. Only the purchase responses are copied, not the SKUs.
        if (getRedeemStatus() == RedeemStatus.COMPLETED) {
            JSONArray purchaseResponses = new JSONArray();
            for (Sku sku : getSkus()) {
                purchaseResponses.put(sku.getPurchaseResponse());
            }
            params.put("restoreResponses", purchaseResponses);
        } else if (getRedeemStatus() == RedeemStatus.FAILED) {
            // A FAILED status needs an exception set first, because its toString() goes straight
            // into the map.
            params.put("error", galnofenException.toString());
        }

        return params;
    }
}
