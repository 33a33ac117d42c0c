/*
 * Keeps a store purchase's JSON and signature as given, and pulls the SKU from the "productId"
 * field once, at construction. Malformed JSON makes the constructor throw JSONException. A missing
 * productId gives an empty SKU, and Inventory then uses that empty string as its key.
 */
package galnofen.android.iap.google.impl.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned store item: the store's signed purchase data and its signature.
 */
public class Purchase {

	private final String itemType;
	private final String originalJson;
	private final String signature;
	private final String sku;

	public Purchase(String itemType, String originalJson, String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = originalJson;
		this.signature = signature;
		this.sku = new JSONObject(originalJson).optString("productId");
	}

	/** "inapp" or "subs". */
	public String getItemType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + itemType + "):" + originalJson;
	}
}
