// Stand-in for the Galnofen back end's virtual store methods (IAP transactions, receipts, restore, redeem, subscriptions); not the real service.
package stubs.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The store methods over the app's catalogue (envars "virtualstore" products/packages, the IAP
 * plugin's "sku.mappings") and its stored transactions (app state "iap": txs, used purchase tokens).
 * A receipt is good when its signed purchase data names the package's store SKU, is purchased
 * (purchaseState 0) and carries a signature. Every reply echoes the ids the SDK matches on.
 */
final class StoreMethods {

	private StoreMethods() {
	}

	static void register(BackendServer server) {
		server.register("iapBeginTx", StoreMethods::beginTx);
		server.register("iapEndTx", StoreMethods::endTx);
		server.register("iapAckEndTx", StoreMethods::ackEndTx);
		server.register("iapReportRestore", c -> report(c, "restoreResponses", "appSku", "nc"));
		server.register("iapReportRedeem", c -> report(c, "redeemResponses", "packageId", null));
		server.register("checkSubscriptions", c -> report(c, "checkResponses", "appSku", "s"));
	}

	private static JSONObject beginTx(BackendServer.Call c) throws Exception {
		String appSku = c.params.optString("appSku");
		if (pkg(c, appSku) == null)
			throw new BackendServer.Error("INVALID_PARAMS", "UNKNOWN_PACKAGE", false);
		String txId = UUID.randomUUID().toString(), plugin = c.params.optString("plugin");
		String storeSku = storeSku(c, plugin, appSku);
		txs(c).put(txId, new JSONObject().put("appSku", appSku).put("appStoreSku", storeSku == null ? JSONObject.NULL : storeSku)
				.put("plugin", plugin).put("installId", String.valueOf(c.installId)).put("state", "BEGUN"));
		return new JSONObject().put("iapPurchaseId", c.params.opt("iapPurchaseId")).put("txId", txId).put("appSku", appSku)
				.put("appStoreSku", storeSku);
	}

	private static JSONObject endTx(BackendServer.Call c) throws Exception {
		JSONObject tx = tx(c);
		String status = c.params.optString("purchaseStatus");
		JSONObject reply = new JSONObject().put("txId", c.params.optString("txId")).put("appSku", tx.optString("appSku"));
		if ("COMPLETED".equals(status)) {
			JSONObject receipt = receipt(c, c.params.optJSONObject("purchaseResponse"), tx.optString("appStoreSku"));
			if (receipt == null) {
				tx.put("state", "BAD_RECEIPT");
				throw new BackendServer.Error("IAP_ERROR", "BAD_RECEIPT", false);
			}
			tx.put("state", "VERIFIED");
			JSONObject used = child(iap(c), "usedTokens"); // goods once per purchase token
			if (used.has(token(receipt)))
				return reply.put("messages", new JSONArray());
			used.put(token(receipt), tx.optString("appSku"));
			return reply.put("messages", new JSONArray().put(goods(c, tx.optString("appSku"))));
		}
		tx.put("state", status.isEmpty() ? "CLOSED" : status);
		return reply;
	}

	private static JSONObject ackEndTx(BackendServer.Call c) throws Exception {
		JSONObject tx = tx(c).put("acked", true);
		return new JSONObject().put("txId", c.params.optString("txId")).put("appSku", tx.optString("appSku"));
	}

	/**
	 * Restore, redeem and subscription check: the entries with a good receipt whose package is of
	 * the type asked (null: any). Redeem also delivers goods once per purchase token.
	 */
	private static JSONObject report(BackendServer.Call c, String key, String idKey, String type) throws Exception {
		String plugin = c.params.optString("plugin");
		JSONArray in = c.params.optJSONArray(key), out = new JSONArray(), messages = new JSONArray();
		JSONObject used = child(iap(c), "usedTokens");
		for (int i = 0; in != null && i < in.length(); i++) {
			JSONObject e = in.optJSONObject(i);
			String appSku = e == null ? null : e.optString(idKey, null);
			JSONObject pkg = appSku == null ? null : pkg(c, appSku);
			Object pr = e == null ? null : e.opt("purchaseResponse");
			JSONObject receipt = pkg == null ? null
					: receipt(c, pr instanceof String ? new JSONObject((String) pr) : (JSONObject) pr, storeSku(c, plugin, appSku));
			if (receipt == null || (type != null && !type.equals(productType(c, pkg))))
				continue;
			if ("iapReportRedeem".equals(c.method)) {
				if (used.has(token(receipt)))
					continue;
				used.put(token(receipt), appSku);
				messages.put(goods(c, appSku));
			}
			out.put(new JSONObject(e.toString()));
		}
		return new JSONObject().put("plugin", plugin).put(key, out).put("messages", messages);
	}

	// ---- data ----

	private static JSONObject iap(BackendServer.Call c) throws Exception {
		return child(c.appState(), "iap");
	}

	private static JSONObject txs(BackendServer.Call c) throws Exception {
		return child(iap(c), "txs");
	}

	private static JSONObject tx(BackendServer.Call c) throws Exception {
		JSONObject tx = txs(c).optJSONObject(c.params.optString("txId"));
		if (tx == null)
			throw new BackendServer.Error("INVALID_PARAMS", "UNKNOWN_TX", false);
		return tx;
	}

	private static JSONObject child(JSONObject parent, String key) throws Exception {
		if (parent.optJSONObject(key) == null)
			parent.put(key, new JSONObject());
		return parent.optJSONObject(key);
	}

	private static JSONObject catalogue(BackendServer.Call c, String key) {
		JSONObject vs = c.app.optJSONObject("envars") == null ? null : c.app.optJSONObject("envars").optJSONObject("virtualstore");
		JSONObject o = vs == null ? null : vs.optJSONObject(key);
		return o == null ? new JSONObject() : o;
	}

	private static JSONObject pkg(BackendServer.Call c, String packageId) {
		return catalogue(c, "packages").optJSONObject(packageId);
	}

	/** The package's products as {productId: qty} (its "bundle", or the old productId + qty). */
	private static JSONObject products(JSONObject pkg) throws Exception {
		JSONObject bundle = pkg.optJSONObject("bundle"), out = new JSONObject();
		if (bundle == null && pkg.has("productId"))
			return out.put(pkg.optString("productId"), pkg.optInt("qty"));
		for (String id : keys(bundle))
			out.put(id, bundle.optJSONObject(id) == null ? 0 : bundle.optJSONObject(id).optInt("qty"));
		return out;
	}

	private static List<String> keys(JSONObject o) {
		List<String> keys = new ArrayList<>();
		if (o != null)
			o.keys().forEachRemaining(keys::add);
		return keys;
	}

	private static String productType(BackendServer.Call c, JSONObject pkg) throws Exception {
		JSONObject products = products(pkg), product = products.length() == 0 ? null
				: catalogue(c, "products").optJSONObject(products.keys().next());
		return product == null ? null : product.optString("ty");
	}

	/** A "c" product message delivering the package's products. */
	private static JSONObject goods(BackendServer.Call c, String appSku) throws Exception {
		JSONObject products = products(pkg(c, appSku));
		JSONArray list = new JSONArray();
		for (String id : keys(products))
			list.put(new JSONObject().put("productId", id).put("qty", products.optInt(id)));
		return new JSONObject().put("ty", "c").put("body", new JSONObject().put("packageId", appSku).put("products", list));
	}

	/** The store SKU the IAP plugin's envars map the package to ("_" is the default). */
	private static String storeSku(BackendServer.Call c, String plugin, String appSku) {
		JSONObject envars = c.app.optJSONObject("envars"), p = envars == null ? null : envars.optJSONObject(plugin);
		JSONObject m = p == null || p.optJSONObject("sku") == null ? null : p.optJSONObject("sku").optJSONObject("mappings");
		return m == null ? null : m.optString(appSku, m.optString("_", null));
	}

	/** The signed purchase data if the receipt is good for that store SKU, else null. */
	private static JSONObject receipt(BackendServer.Call c, JSONObject purchaseResponse, String storeSku) {
		try {
			JSONObject data = new JSONObject(purchaseResponse.getString("signedData"));
			boolean good = storeSku != null && storeSku.equals(data.optString("productId")) && data.has("purchaseState")
					&& data.optInt("purchaseState", -1) == 0 && !purchaseResponse.optString("signature").isEmpty()
					&& c.packageName().equals(data.optString("packageName", c.packageName()));
			return good ? data : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static String token(JSONObject receipt) {
		return receipt.optString("purchaseToken", receipt.optString("orderId"));
	}
}
