/*
 * Gathers the result of a restore run for one IAP plugin. It holds the listener and the
 * VirtualStoreModule that the result goes back to. During the run the restored purchases pile up
 * as Sku entries and a COMPLETED or FAILED status is set. getParams then builds the map sent on,
 * and getSkuJSONArray gives a fuller JSON view of the same entries.
 */
package galnofen.android.virtualstore.impl.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import galnofen.android.GalnofenException;
import galnofen.android.extensions.VirtualStoreModule;
import galnofen.android.util.Logger;
import galnofen.android.virtualstore.impl.plugin.interfaces.IapRestoreListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapRestore {

    /**
     * One restored item: the app's own SKU, the store's SKU and the raw purchase response from the
     * store.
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
         * Any null field leaves its key out of the object. A JSONException is logged at debug
         * level, and whatever was already put is returned.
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

    public static enum RestoreStatus {
        COMPLETED,
        FAILED
    }

    private GalnofenException galnofenException;
    private RestoreStatus restoreStatus;
    /**
     * The listener and the manager are final, fixed at construction. Status, exception and skus
     * can change afterwards.
     */
    private final IapRestoreListener iapRestoreListener;
    private final VirtualStoreModule manager;
    private String iapPluginName;

    private List<Sku> skus = new ArrayList<IapRestore.Sku>();

    /**
     * The exception can be passed in up front and replaced later. The status stays null until
     * setRestoreStatus is called.
     */
    public IapRestore(IapRestoreListener iapRestoreListener,
            VirtualStoreModule manager,  GalnofenException galnofenException, String iapPlugin) {
        this.iapRestoreListener = iapRestoreListener;
        this.manager = manager;
        this.galnofenException = galnofenException;
        this.iapPluginName = iapPlugin;
    }

    public String getIapPluginName() {
        return iapPluginName;
    }

    public RestoreStatus getRestoreStatus() {
        return restoreStatus;
    }

    public void setRestoreStatus(RestoreStatus restoreStatus) {
        this.restoreStatus = restoreStatus;
    }

    public GalnofenException getGalnofenException() {
        return galnofenException;
    }

    public void setGalnofenException(GalnofenException galnofenException) {
        this.galnofenException = galnofenException;
    }

    public VirtualStoreModule getManager() {
        return manager;
    }

    public IapRestoreListener getIapRestoreListener() {
        return iapRestoreListener;
    }

    public void addSku(Sku sku) {
        skus.add(sku);
    }

    public List<Sku> getSkus() {
        return skus;
    }

    /**
     * Each entry carries all three Sku fields, unlike getParams, which keeps only the responses.
     */
    public JSONArray getSkuJSONArray() {
        JSONArray jsonArray = new JSONArray();
        for (Sku sku : skus) {
            jsonArray.put(sku.toJson());
        }
        return jsonArray;
    }

    /**
     * The status must be set before this call, or name() throws on null.
     */
    public HashMap<String, Object> getParams() {
        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("restoreStatus", getRestoreStatus().name());
        // For example, COMPLETED with one sku whose response is r gives {restoreStatus:
        // "COMPLETED", restoreResponses: [r]}. With no skus the array is empty.
        if (getRestoreStatus() == RestoreStatus.COMPLETED) {
            JSONArray purchaseResponses = new JSONArray();
            for (Sku sku : getSkus()) {
                purchaseResponses.put(sku.getPurchaseResponse());
            }
            params.put("restoreResponses", purchaseResponses);
        } else if (getRestoreStatus() == RestoreStatus.FAILED) {
            // FAILED relies on the exception being set, either at construction or through the
            // setter, because toString() is called on it directly.
            params.put("error", galnofenException.toString());
        }

        return params;
    }
}
