/*
 * Parses a listing's JSON once and reads its fields on demand. Malformed text makes the
 * constructor throw JSONException. getSku, getPrice and getTitle return an empty string when their
 * field is missing. The original text is also kept, so it can be passed on unchanged.
 */
package galnofen.android.iap.google.impl.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store SKU's listing: the store's JSON (price, title, price_currency_code, price_amount_micros).
 */
public class SkuDetails {

	private final String itemType;
	private final String originalJson;
	private final JSONObject json;

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		this.itemType = itemType;
		this.originalJson = jsonSkuDetails;
		this.json = new JSONObject(jsonSkuDetails);
	}

	public String getItemType() {
		return itemType;
	}

	public String getSku() {
		return json.optString("productId");
	}

	/** The formatted local price, e.g. "$0.99". */
	public String getPrice() {
		return json.optString("price");
	}

	public String getTitle() {
		return json.optString("title");
	}

	/** The store's JSON text. */
	public String getOriginalJson() {
		return originalJson;
	}
}
