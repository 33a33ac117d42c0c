/*
 * Wraps store-supplied JSON and exposes the local price text and product title. Each getter
 * returns an empty string when the JSON is null or the key is missing.
 */
package galnofen.android.virtualstore;

import galnofen.android.util.annotations.AsurClass;

import org.json.JSONObject;

@AsurClass(iosName="GalnofenProductPackageAppStoreInfo")
public class AppStoreInfo {
	
	protected JSONObject info;
	
	public AppStoreInfo(JSONObject info){
		this.info = info;
	}
	
	
	public String getLocalPriceWithCurrency() {
		String price = "";
		if(info != null) price = info.optString("localPrice", "");
		return price;
	}

	public String getProductTitle(){
		String productTitle = "";
		if(info != null) productTitle = info.optString("productTitle", "");
		return productTitle;
	}
}
