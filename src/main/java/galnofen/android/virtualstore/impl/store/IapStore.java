/*
 * Persists IAP transactions as JSON text in the services Store under their transaction id. It
 * reads them back by parsing every stored entry, passing this IapStore as the last argument of
 * every Store call.
 */
package galnofen.android.virtualstore.impl.store;

import java.util.ArrayList;
import java.util.List;

import galnofen.android.core.services.Store;
import galnofen.android.virtualstore.impl.data.IapTransaction;

import org.json.JSONObject;

/**
 * The stored IAP transactions, kept in the services store by transaction id.
 */
public class IapStore {

	private final Store store;

	public IapStore(Store store) {
		this.store = store;
	}

	public void save(IapTransaction iapTransaction) {
		store.save(iapTransaction.getTransactionId(), iapTransaction.toJson().toString(), this);
	}

	public void remove(IapTransaction iapTransaction) {
		store.remove(iapTransaction.getTransactionId(), this);
	}

	public List<IapTransaction> getAll() {
		List<IapTransaction> transactions = new ArrayList<IapTransaction>();
		for (String key : store.getKeys(this)) {
			try {
				IapTransaction tx = IapTransaction.getFromJson(new JSONObject((String) store.get(key, this)));
				if (tx != null) {
					transactions.add(tx);
				}
			} catch (Exception e) {
				// an unreadable record is skipped
			}
		}
		return transactions;
	}

	/**
	 * The transactions of one app store (e.g. "google").
	 */
	public List<IapTransaction> getTransactions(String appStore) {
		List<IapTransaction> transactions = new ArrayList<IapTransaction>();
		// Re-reads and parses every stored entry on each call. A null appStore throws once any
		// transaction is found, and transactions whose store is null never match.
		for (IapTransaction tx : getAll()) {
			if (appStore.equals(tx.getAppStore())) {
				transactions.add(tx);
			}
		}
		return transactions;
	}
}
