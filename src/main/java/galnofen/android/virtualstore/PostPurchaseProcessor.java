package galnofen.android.virtualstore;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenException;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.extensions.VirtualStoreModule;
import galnofen.android.util.Logger;
import galnofen.android.virtualstore.exception.VirtualStoreBadReceiptException;
import galnofen.android.virtualstore.exception.VirtualStoreException;
import galnofen.android.virtualstore.impl.api.IapApiHelper;
import galnofen.android.virtualstore.impl.callback.IapApiCallback;
import galnofen.android.virtualstore.impl.data.IapTransaction;

public class PostPurchaseProcessor implements CallbackChangeCallback, IapApiCallback {

	private VirtualStoreModule virtualStoreModule;
	private GalnofenServices galnofenServices;
	
	/**
	 * Maps transaction id to transaction so API responses can find their transaction. Transactions
	 * without an id are never indexed, so no response can match them.
	 */
	private ConcurrentHashMap<String, IapTransaction> iapTransactions = new ConcurrentHashMap<String, IapTransaction>();
	/**
	 * Transactions still to be driven; entries leave it only through remove.
	 */
	private CopyOnWriteArrayList<IapTransaction> todoList = new CopyOnWriteArrayList<IapTransaction>();
	private CopyOnWriteArrayList<IapTransaction> runningList = new CopyOnWriteArrayList<IapTransaction>();
	private Logger logger = new Logger(PostPurchaseProcessor.class);
	
	public PostPurchaseProcessor(VirtualStoreModule virtualStoreModule, GalnofenServices galnofenServices) {
		this.virtualStoreModule = virtualStoreModule;
		this.galnofenServices = galnofenServices;
		
	}
	
	public void resume() {
		loadTransactions();
		run();
		
	}
	
	/**
	 * synchronized together with remove, so run's contains-then-add check does not interleave with
	 * removal. Nested calls reach run again on the same thread through goToNextState; monitors are
	 * reentrant, so this does not deadlock. Iteration works on a snapshot of the list, so changes
	 * made during the loop do not disturb it.
	 */
	public synchronized void run() {
		for( IapTransaction iapTransaction : todoList) {
			if(!runningList.contains(iapTransaction)) {
				runningList.add(iapTransaction);
				processIapTransaction(iapTransaction);
			}
		}
	}
	
	public void processIapTransaction(IapTransaction iapTransaction) {
		logger.i(iapTransaction.toString());
		
		try {	
			
			switch(iapTransaction.getTransactionState()) {
			case PendingVerify:
			case PendingFail:
			case PendingCancel:
				// The transaction stays in runningList after this request, so run will not send it
				// again until a handler advances it or removes it.
				galnofenServices.getApiManager().execute("iapEndTx", IapApiHelper.toApiParams(iapTransaction));
				break;
			case Verified:
			case Failed:
			case Canceled:
				galnofenServices.getApiManager().execute("iapAckEndTx", IapApiHelper.toApiParams(iapTransaction));
				break;
			
			case PendingSuccessCallback:
				if(this.galnofenServices.getCallbackCenter().hasCallback(PurchaseStatusCallback.class) == true) {
					virtualStoreModule.purchaseSuccess(iapTransaction);
					virtualStoreModule.comfirmIapPurchase(iapTransaction);
					// Follows stateRoutes from PendingSuccessCallback to Complete. The nested run
					// then removes the transaction and its store record.
					goToNextState(iapTransaction, null);
				}
				else {
					runningList.remove(iapTransaction);
				}
				break;				
				
			case Complete:
				// Complete transactions are removed from both lists and from the IAP store.
				remove(iapTransaction, true);
				break;
			// States with no case here, such as Init or Checkout, stay in runningList, so run
			// skips them from then on.
			default:
				break;
			}
		} catch(Exception e) {
			// A failed request leaves the transaction in runningList.
			logger.w(e);
		}
		
	}

	/**
	 * Transitions that goToNextState uses when no explicit state is given. PendingVerify goes to
	 * Verified, then PendingSuccessCallback, then Complete. PendingFail goes to Failed, then
	 * Complete, and PendingCancel goes to Canceled, then Complete. Complete has no entry, so
	 * advancing it drops it from the lists but keeps its store record.
	 */
	private static final HashMap<IapTransaction.TransactionState, IapTransaction.TransactionState> stateRoutes = new HashMap<IapTransaction.TransactionState, IapTransaction.TransactionState>() {
		{
			put(IapTransaction.TransactionState.PendingCancel,
					IapTransaction.TransactionState.Canceled);

			put(IapTransaction.TransactionState.PendingFail,
					IapTransaction.TransactionState.Failed);

			put(IapTransaction.TransactionState.PendingVerify,
					IapTransaction.TransactionState.Verified);

			put(IapTransaction.TransactionState.Verified,
					IapTransaction.TransactionState.PendingSuccessCallback);

			put(IapTransaction.TransactionState.Canceled,
					IapTransaction.TransactionState.Complete);

			put(IapTransaction.TransactionState.Failed,
					IapTransaction.TransactionState.Complete);
			
			put(IapTransaction.TransactionState.PendingSuccessCallback,
					IapTransaction.TransactionState.Complete);
		}
	};		

	/**
	 * Shared error path for the end and ack requests. It logs each API exception and reports each
	 * one as a purchase failure before deciding the transaction's fate.
	 */
	private void handleShouldRetry(Api api, ApiPayload apiPayload) {
		IapTransaction iapTransaction = getTransactionWithApiPayload(apiPayload);
		
		if (iapTransaction != null) {
			// log api errors
			for(GalnofenException e : api.getExceptions()) {
				logger.d(e);
			}
			
			// report each api error as a purchase failure
			for(Exception e : api.getExceptions()) {
				virtualStoreModule.purchaseFail(new VirtualStoreException(e), iapTransaction);
			}
			
			// update transaction
			if (apiPayload.shouldRetry() == true) {
				// A retryable error drops the transaction from both lists but keeps its store
				// record. The next loadTransactions then picks it up again.
				remove(iapTransaction, false);
			} else {						
				// A final failure during verification becomes Failed, which leads to an ack and
				// then Complete. In any other state the transaction and its store record are
				// removed at once.
				if (iapTransaction.getTransactionState() == IapTransaction.TransactionState.PendingVerify) {
					// Error type used when the payload carries no API error.
					String error = "SERVER_ERROR";
					
					if(apiPayload.getApiError() != null) {
						error = apiPayload.getApiError().getType();
					}
					
					// if purchase failed, will not retry.
					if (apiPayload.getApiError() != null && apiPayload.getApiError().getSubtype() != null
							&& apiPayload.getApiError().getSubtype().equals("BAD_RECEIPT")) {
						virtualStoreModule.purchaseFail(new VirtualStoreBadReceiptException("Bad receipt"), iapTransaction);
					}
					else {
						virtualStoreModule.purchaseFail(new VirtualStoreException(error), iapTransaction);
					}
					// Saves Failed and reruns, so the Failed case sends the ack request next.
					goToNextState(iapTransaction, IapTransaction.TransactionState.Failed);
				} else {
					remove(iapTransaction, true);
				}	
			}		
		} else {
			logger.w("[error] handle iap api response, iap record not found");
		}
	}		
	
	@Override
	public void onIapEndTxSuccess(Api api, ApiPayload apiPayload) {
		
		IapTransaction iapTransaction = getTransactionWithApiPayload(apiPayload);
		
		if (iapTransaction != null) {		
			// Advances along stateRoutes, for example PendingVerify to Verified, which triggers
			// the ack request.
			goToNextState(iapTransaction);
			
		} else {
			logger.w("onIapEndTxSuccess, iap record not found");
		}
		
		// handle messages returned by iapEndTx
		try {
			// Runs even when no transaction matched, so messages returned with the end response
			// are still handled.
			galnofenServices.getApiHandlerRegistry().getApiHandler("readMessages").handleResponse(api, apiPayload);
		} catch (ApiException e) {
			logger.d(e);
		} 

		
	}

	@Override
	public void onIapEndTxFail(Api api, ApiPayload apiPayload) {
		handleShouldRetry(api, apiPayload);		
	}

	@Override
	public void onIapAckTxSuccess(Api api, ApiPayload apiPayload) {
		IapTransaction iapTransaction = getTransactionWithApiPayload(apiPayload);
		
		if (iapTransaction != null) {		
			goToNextState(iapTransaction);			
		} else {
			logger.w("onIapEndTxSuccess, iap record not found");
		}		
		
	}

	@Override
	public void onIapAckTxFail(Api api, ApiPayload apiPayload) {
		handleShouldRetry(api, apiPayload);
	}

	@Override
	public void onIapReportRestoreSuccess(Api api, ApiPayload apiPayload) {
		
	}

	@Override
	public void onIapReportRestoreFail(Api api, ApiPayload apiPayload) {
		
	}

	@Override
	public void onIapReportRedeemSuccess(Api api, ApiPayload apiPayload) {
		
	}

	@Override
	public void onIapReportRedeemFail(Api api, ApiPayload apiPayload) {
		
	}
	
	@Override
	public void onIapBeginTxSuccess(Api api, ApiPayload apiPayload) {
		
	}	
	
	@Override
	public void onIapBeginFail(Api api, ApiPayload apiPayload) {
		
	}	
	
	/**
	 * removeStoreRecord false keeps the persisted record, so a later loadTransactions can restore
	 * the transaction.
	 */
	private synchronized void remove(IapTransaction iapTransaction, boolean removeStoreRecord) {
		if( todoList.contains(iapTransaction) ) {
			todoList.remove(iapTransaction);
		}
		
		if( runningList.contains(iapTransaction) ){
			runningList.remove(iapTransaction);
		}
		
		if(removeStoreRecord) {
			virtualStoreModule.getIapStore().remove(iapTransaction);
		}
	}
	
	private void goToNextState(IapTransaction iapTransaction) {
		goToNextState(iapTransaction, null);
	}
	
	/**
	 * An explicit state overrides stateRoutes. For example, Verified with null becomes
	 * PendingSuccessCallback; it is saved, leaves runningList and is started by the nested run.
	 */
	private void goToNextState(IapTransaction iapTransaction, IapTransaction.TransactionState transactionState) {
		IapTransaction.TransactionState newState;
		if(transactionState == null)
			newState = stateRoutes.get(iapTransaction.getTransactionState());
		else
			newState = transactionState;
		
		if(newState == null) {
			remove(iapTransaction, false);
		} else {
			iapTransaction.setTransactionState(newState);
			virtualStoreModule.getIapStore().save(iapTransaction);
			// Must come after the state change: leaving runningList is what lets run start the
			// transaction again in its new state.
			runningList.remove(iapTransaction);
			run();
		}		
	}
	
	
	/**
	 * Frees the transaction from runningList and reruns, so its current step is attempted again.
	 */
	private void retry(IapTransaction iapTransaction) {
		runningList.remove(iapTransaction);
		run();
	}	

	/**
	 * Loads persisted transactions and queues them. Init transactions, and Checkout ones whose app
	 * store is not "google", switch to PendingCancel in memory only. goToNextState saves the state
	 * when a later step advances it.
	 */
	public void loadTransactions() {
		List<IapTransaction> iapTransactions = virtualStoreModule.getIapStore().getAll();
		for (IapTransaction iapTransaction : iapTransactions) {
			if( iapTransaction.getTransactionState() == IapTransaction.TransactionState.Init) {
				iapTransaction.setTransactionState(IapTransaction.TransactionState.PendingCancel);
			}
			
			if( iapTransaction.getTransactionState() == IapTransaction.TransactionState.Checkout) {
				if(iapTransaction.getAppStore().equals("google")) {
					// These keep Checkout, which processIapTransaction has no case for.
					continue;
				}
				iapTransaction.setTransactionState(IapTransaction.TransactionState.PendingCancel);
			}
		}
		
		this.addAll(iapTransactions);
	}
	
	private void addAll(List<IapTransaction> iapTransactions) {
		for (IapTransaction iapTransaction : iapTransactions) {
			this.add(iapTransaction);
		}
	}	
	
	/**
	 * Only queues the transaction; run or resume starts it. There is no duplicate check, and only
	 * a non-null, non-empty id is indexed for response lookup.
	 */
	public void add(IapTransaction iapTransaction) {
		logger.i("add transaction: " + iapTransaction.toString());
		
		todoList.add(iapTransaction);
		if(iapTransaction.getTransactionId() != null && iapTransaction.getTransactionId().equals("") == false) {
			iapTransactions.put(iapTransaction.getTransactionId(), iapTransaction);
		}		
	}	

	@Override
	public void onCallbackAdd(GalnofenCallback callback) {
		// Reruns only once Galnofen is ready and a PurchaseStatusCallback exists. That releases
		// transactions waiting in PendingSuccessCallback.
		if(Galnofen.isReady() && this.galnofenServices.getCallbackCenter().hasCallback(PurchaseStatusCallback.class) == true ) {
			run();
		}
		
	}

	@Override
	public void onCallbackRemove(GalnofenCallback callback) {

	}
	
	/**
	 * Returns null when the txId param is missing or was never indexed by add.
	 */
	private IapTransaction getTransactionWithApiPayload(ApiPayload apiPayload) {
		String transcationId = apiPayload.getApiParams().getParamAsString("txId");
		IapTransaction iapTransaction = null;
		if(transcationId != null) {
			iapTransaction = iapTransactions.get(transcationId);
		}
		
		return iapTransaction;		
	}


}
