/*
 * Gathers the subscription purchases found for one IAP plugin as Sku entries. Each entry ties the
 * app SKU and the store SKU to the raw purchase response. Unlike the redeem and restore results,
 * it has no status or error. It only collects entries and turns them into a JSON array.
 */
package galnofen.android.virtualstore.impl.data;

import java.util.ArrayList;

import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapSubscriptionCheck {


    /**
     * Each entry keeps the app SKU, the store SKU and the store's purchase response side by side.
     */
    public static class Sku {
        private String appSku;
        private String appStoreSku;
        private JSONObject purchaseResponse;

        public Sku(String appSku, String appStoreSku, JSONObject purchaseResponse) {
            this.appSku = appSku;
            this.appStoreSku = appStoreSku;
            this.purchaseResponse = purchaseResponse;
        }

        public String getAppSku() {
            return appSku;
        }

        public void setAppSku(String appSku) {
            this.appSku = appSku;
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
         * A null field is left out of the object. A JSONException is logged, and the partly built
         * object is returned.
         */
        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("purchaseResponse", purchaseResponse);
                jsonObject.put("appSku", appSku);
                jsonObject.put("appStoreSku", appStoreSku);
            } catch (JSONException e) {
                Logger.getLogger(IapRestore.class).d(e);
            }
            return jsonObject;
        }
    }

    /**
     * Final and built empty here, so addSku and callers of getSkus always work on the same list
     * instance.
     */
    private final ArrayList<Sku> skus = new ArrayList<IapSubscriptionCheck.Sku>();
    private final String iapPluginName;

    public IapSubscriptionCheck(String iapPluginName) {
        this.iapPluginName = iapPluginName;
    }


    public String getIapPluginName() {
        return iapPluginName;
    }

    public ArrayList<Sku> getSkus() {
        return skus;
    }

    public void addSku(Sku sku) {
        // Goes through getSkus, which is the same field, so entries appear in insertion order.
        getSkus().add(sku);
    }

    /**
     * Gives one object per Sku in list order, or an empty array when nothing was added.
     */
    public JSONArray getSkuJSONArray() {
        JSONArray jsonArray = new JSONArray();
        for (Sku sku : skus) {
            jsonArray.put(sku.toJson());
        }
        return jsonArray;
    }

}
