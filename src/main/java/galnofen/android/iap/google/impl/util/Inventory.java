/*
 * Collects SKU details and purchases, each keyed by SKU, and answers lookups by SKU. The adders
 * are package-private, so only this package fills it, and a second item with the same SKU replaces
 * the first. getAllPurchases returns a new list, so changing that list leaves the map as it was.
 */
package galnofen.android.iap.google.impl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the SKU details a store query returned.
 */
public class Inventory {

	private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchaseMap.values());
	}

	void addSkuDetails(SkuDetails d) {
		skuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		purchaseMap.put(p.getSku(), p);
	}
}
