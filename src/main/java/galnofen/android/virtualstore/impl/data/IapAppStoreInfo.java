package galnofen.android.virtualstore.impl.data;

import galnofen.android.virtualstore.AppStoreInfo;

import org.json.JSONObject;

/**
 * Wraps store-supplied product JSON; every getter here falls back to a default rather than
 * throwing when a key is absent.
 */
public class IapAppStoreInfo extends AppStoreInfo {

    public IapAppStoreInfo(JSONObject jsonObjectInfo) {
        super(jsonObjectInfo);
    }
    
    public String getCurrency() {
        // Empty string, not null, when there is no info object or no "currency" key.
        String rv = "";
        if (info != null) {
            rv = info.optString("currency");
        }
        return rv;
    }
    
    public double getPrice() {
        double rv = 0.0;
        
        // The has() check makes a missing key give 0.0; a present but non-numeric value still
        // reaches optDouble and yields NaN, while a numeric string such as "1.99" gives 1.99.
        if (info != null && info.has("price")) {
            rv = info.optDouble("price");
        }
        return rv;
    }

    /**
     * Returns the quantity of virtual currency to credit to this user for
     * completing the purchase.
     * 
     * @return The quantity of virtual currency to credit to the user.
     */
	public int getVirtualQuantity() {		
		// optInt coerces, so "100" gives 100 and 2.7 truncates to 2; a missing key gives 0.
		return info.optInt("virtualQty", 0);
	}
}
