/*
 * Shared fixture for the store tests. Before each test it resets Play's test state and merges
 * CATALOGUE into the example app's envars on the fake server, so boot() sees the store setup.
 * Tests listen through proxies that record each call into calls and args at the same index. They
 * then wait on those lists or on server requests.
 */
package galnofen.android.virtualstore;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenTestBase;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.extensions.VirtualStoreModule;
import galnofen.android.iap.google.impl.util.IabHelper;

/** Boots the example with the store plugins and a small catalogue in envars, Play holding nothing. */
public abstract class StoreTestBase extends GalnofenTestBase {

	/**
	 * Three products of types c, nc and s, each sold by one package mapped to a Play SKU. Prices
	 * come both as a string and as an object; "order" sets the listing order.
	 */
	static final String CATALOGUE = "{'virtualstore': {"
			+ "'products': {'gold': {'ty': 'c', 'name': 'Gold'}, 'vip': {'ty': 'nc', 'name': 'VIP'}, 'club': {'ty': 's', 'name': 'Club'}},"
			+ "'packages': {'gold_100': {'bundle': {'gold': {'qty': 100}}, 'name': '100 Gold', 'price': '$0.99 USD', 'order': 2},"
			+ " 'vip_pass': {'bundle': {'vip': {'qty': 1}}, 'name': 'VIP pass', 'price': {'value': '4.99', 'ccy': 'USD'}, 'order': 1, 'section': 'perks'},"
			+ " 'club_month': {'bundle': {'club': {'qty': 1}}, 'name': 'Club', 'price': '$2.99 USD', 'order': 3}}},"
			+ "'googleiap': {'skProductCache': true, 'sku': {'mappings': {'gold_100': 'sku.gold', 'vip_pass': 'sku.vip', 'club_month': 'sku.club'}}}}";

	/** Every call the recorders saw, as "method [args]". */
	protected final List<String> calls = new CopyOnWriteArrayList<>();
	/**
	 * args.get(i) holds the arguments of calls.get(i); both grow together under the args lock.
	 */
	protected final List<Object[]> args = new CopyOnWriteArrayList<>();

	@Before
	public void catalogue() throws Exception {
		// Clears Play's test state before envars are set or anything boots.
		IabHelper.testReset();
		JSONObject envars = server.app("galnofen.example").getJSONObject("envars");
		JSONObject store = new JSONObject(CATALOGUE);
		// Top-level keys replace any envars of the same name, so virtualstore and googleiap come
		// wholly from CATALOGUE.
		for (String k : store.keySet())
			envars.put(k, store.get(k));
	}

	protected VirtualStoreModule store() throws Exception {
		return VirtualStoreModule.getModule();
	}

	/** Boots and waits until the store plugins are up and Play's setup and inventory query are done. */
	protected VirtualStoreModule bootStore() throws Exception {
		boot();
		await(() -> {
			try {
				// Ready once the catalogue has gold_100 and a single IAP plugin is named. Errors
				// during boot count as not ready.
				return store().getProductPackage("gold_100") != null && store().getTheOnlyIapPluginName() != null;
			} catch (Exception e) {
				return false;
			}
		});
		// Gives Play's setup and inventory query, which run on other threads, time to finish.
		idleFor(200);
		return store();
	}

	/** A callback object that records its calls and the arguments. */
	@SuppressWarnings("unchecked")
	protected <T> T recorder(Class<T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
			// Object methods answer from the proxy itself and are not recorded, so callback lists
			// can compare and hash it by identity.
			if (m.getDeclaringClass() == Object.class)
				return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : "recorder";
			synchronized (args) { // a call is listed once its arguments are
				// A call with no arguments comes with null; an empty array keeps the indexes
				// aligned.
				args.add(a == null ? new Object[0] : a);
				calls.add(m.getName() + " " + (a == null ? "[]" : Arrays.deepToString(a)));
			}
			// Every call returns null, which suits void callbacks; a primitive return type would
			// fail on unboxing.
			return null;
		});
	}

	protected <T extends GalnofenCallback> T listen(Class<T> type) {
		T r = recorder(type);
		Galnofen.addCallback(r);
		return r;
	}

	/** The arguments of the first recorded call of that method. */
	protected Object[] awaitCall(String method) {
		// Matching the name plus a space keeps one name from matching a longer one that shares its
		// prefix.
		await(() -> calls.stream().anyMatch(c -> c.startsWith(method + " ")));
		// The index found in calls picks the same entry in args.
		for (int i = 0; i < calls.size(); i++)
			if (calls.get(i).startsWith(method + " "))
				return args.get(i);
		return null;
	}

	/** The names of the app events the back end stored, over all installs. */
	protected String events() throws Exception {
		StringBuilder sb = new StringBuilder();
		JSONObject installs = server.state("galnofen.example").optJSONObject("installs");
		// With no installs stored yet, the result is empty.
		for (String id : installs == null ? new java.util.HashSet<String>() : installs.keySet())
			sb.append(installs.getJSONObject(id).optJSONArray("events"));
		return sb.toString();
	}

	/** Play's signed purchase data for a store SKU. */
	protected static String receipt(String sku, int state, String token) {
		// For example, receipt("sku.gold", 0, "t1") gives orderId "GPA.t1", purchaseToken "t1" and
		// purchaseTime 1.
		return "{\"orderId\":\"GPA." + token + "\",\"packageName\":\"galnofen.example\",\"productId\":\"" + sku
				+ "\",\"purchaseTime\":1,\"purchaseState\":" + state + ",\"purchaseToken\":\"" + token + "\"}";
	}
}
