/*
 * Connects the virtual store to the in-app billing helper by creating one IabHelper per activity
 * and keeping it with a readiness flag in a shared map; purchases, restores, subscription checks,
 * SKU caching and consumption each look up the current or given activity's helper and proceed only
 * once its flag is set. When setup finishes, the helper may cache SKU details, registers a
 * purchase-update receiver, and queries inventory. That query completes checkout transactions that
 * are still pending and reports owned in-app items as redeemed. Purchase results come back through
 * onActivityResult into proxy listeners. Consume passes are queued behind an atomic flag that
 * consumeSuccess or consumeFail must release.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.iap.google.impl.util.IabBroadcastReceiver;
import galnofen.android.iap.google.impl.util.IabException;
import galnofen.android.iap.google.impl.util.IabHelper;
import galnofen.android.iap.google.impl.util.IabResult;
import galnofen.android.iap.google.impl.util.Inventory;
import galnofen.android.iap.google.impl.util.Purchase;
import galnofen.android.iap.google.impl.util.SkuDetails;
import galnofen.android.util.Logger;
import galnofen.android.virtualstore.ProductPackage;
import galnofen.android.virtualstore.ProductPackageBundle;
import galnofen.android.virtualstore.ProductType;
import galnofen.android.virtualstore.exception.VirtualStoreException;
import galnofen.android.virtualstore.exception.VirtualStoreProductPackageNotFoundException;
import galnofen.android.virtualstore.exception.VirtualStoreRestoreException;
import galnofen.android.virtualstore.impl.data.IapAppStoreInfo;
import galnofen.android.virtualstore.impl.data.IapPurchase;
import galnofen.android.virtualstore.impl.data.IapRedeem;
import galnofen.android.virtualstore.impl.data.IapRestore;
import galnofen.android.virtualstore.impl.data.IapSubscriptionCheck;
import galnofen.android.virtualstore.impl.data.IapTransaction;
import galnofen.android.virtualstore.impl.plugin.BaseIapPlugin;
import galnofen.android.virtualstore.impl.plugin.interfaces.IapPlugin;
import galnofen.android.virtualstore.impl.plugin.interfaces.IapRedeemCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as a lifecycle callback, so onCreate builds a helper for each new activity and
 * onDestroy disposes it; every public store operation reports failure through its listener or
 * callback when no ready helper exists.
 */
@Plugin(preload = true, version = "2.3")
public class GoogleiapPlugin extends BaseIapPlugin implements IapPlugin, galnofen.android.core.plugin.interfaces.Plugin, ActivityLifecycleCallback{

	/** Logger **/
	private Logger LOGGER = new Logger(GoogleiapPlugin.class);
	/**
	 * Keyed by activity. Pair is immutable, so the ready flag is changed by putting a new pair.
	 * The flag turns true once the setup callback runs, whether setup succeeded or not.
	 */
	private ConcurrentHashMap<Activity, Pair<IabHelper, Boolean>> iapHelpers = new ConcurrentHashMap<Activity, Pair<IabHelper, Boolean>>();
	private boolean billingSupported = false;
	private CopyOnWriteArrayList<IapRestore> restoreRequests = new CopyOnWriteArrayList<IapRestore>();
	/**
	 * In-memory store of SkuDetails keyed by store SKU, filled by updateSkuDetails and read for
	 * local prices and store info.
	 */
	private IapProducts iapProducts = new IapProducts();
	/**
	 * Holds the queue and lock that keep consume passes from overlapping when they are started
	 * through it.
	 */
	private PackageConsumeManager packageConsumeManager = new PackageConsumeManager();
	/**
	 * Envars flag read with a default of true, so promo-code redeeming is on unless explicitly
	 * disabled.
	 */
	private String KEY_IS_PROMO_CODE_SUPPORT = "isPromoCodeSupport";
	/** Android returns a result only to a request code within 0..0xFFFF. */
	private static final int PURCHASE_REQUEST_CODE = 10001;
	@Override
	public void init() {
		// Base setup runs first so the envars, services and SKU mappings used by initIabHelper are
		// in place.
		super.init();
		// The current activity may be null here; initIabHelper then only loads stored purchases
		// and creates no helper.
		initIabHelper(getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity());
	}
	
	//create new iabHelper if not exist for this activity
	private void initIabHelper(final Activity activity){
		
		// Runs on every call, even when this activity already has a helper, so stored purchases
		// are reloaded each time an activity is created.
		loadIapPurchases("google");
		
		// The containsKey check makes a repeated call for the same activity a no-op, so init and
		// onCreate for one activity create only one helper.
		if(activity != null && !iapHelpers.containsKey(activity)){
			try{
				final IabHelper mHelper = new IabHelper(getGalnofenContext().getContext());
				
				// The entry is stored with a false flag before setup starts, so other methods see
				// the activity as known but not ready, and a second call will not start a second
				// setup.
				iapHelpers.put(activity, new Pair<IabHelper, Boolean>(mHelper, false));
				
				// enable debug logging (for a production application, you should set this to false).
				mHelper.enableDebugLogging(getEnvars().optBoolean("debug", false));
				 
				LOGGER.d("Starting setup.");
				// Setup is asynchronous; everything below runs in the listener once the billing
				// service answers.
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						
						// The pair is replaced only if the entry still exists, so an activity
						// destroyed before setup finished is not put back into the map.
						Pair<IabHelper, Boolean> pair = iapHelpers.get(activity);
						if (pair != null) {
							iapHelpers.put(activity, new Pair<IabHelper, Boolean>(mHelper, true));
						}
						
						LOGGER.d("Setup finished.");

						if (!result.isSuccess()) {
							// Oh noes, there was a problem.
							LOGGER.w("Problem setting up in-app billing: " + result);
							// After a failed setup the flag is already true, so later calls still
							// reach the helper and may fail inside it with IllegalStateException,
							// which they catch.
							return;
						}
						LOGGER.d("Setup successful.");
						
						// SKU details are cached only when the envar is present and true;
						// optBoolean defaults to false.
						if(getEnvars().optBoolean("skProductCache")){
							updateSkuDetails();
						}
						
						if(getEnvars().optBoolean(KEY_IS_PROMO_CODE_SUPPORT, true)){
							registerRedeemReceiver(activity);
						}
						
						try{
							
							// This first inventory query does two things: it finishes interrupted
							// purchases, then it reports and consumes owned in-app items.
							mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
								public void onQueryInventoryFinished(IabResult result, Inventory inv) {
									if (result.isSuccess()) {
										
										//check transaction have restore purchase while in checkout state
										Map<String, IapPurchase> purchaseMap = getIapPurchaseMap();
										Collection<IapPurchase> iapPurchases = purchaseMap.values();
										for(IapPurchase iapPurchase : iapPurchases){
											// Only transactions still in Checkout are considered;
											// ones whose store SKU now appears as owned get price
											// details, the signed response and a success call,
											// which also completes restored earlier purchases.
											if(iapPurchase.getIapTransaction().getTransactionState() == IapTransaction.TransactionState.Checkout){
											//do nothing for query transaction which is neither checkout nor purchased
											//just query for Checkout too to make sure restore result get called for restore previous purchase
												try{
													// A null purchase means the SKU is not owned yet, so
													// the transaction is left in Checkout untouched.
													Purchase purchase = inv.getPurchase(iapPurchase.getIapTransaction().getAppStoreSku());
													if(purchase!=null){
														appendLocalPriceDetails(iapPurchase);
														iapPurchase.getIapTransaction().setPurchaseResponse(getPurchaseResponse(purchase.getOriginalJson(), purchase.getSignature()).toString());
														iapPurchase.getIapPurchaseListener().onIapSuccess(iapPurchase);
													}
												}catch(Exception e){
													LOGGER.d(e);
													// Any error while completing one transaction fails
													// only that transaction; the loop continues with the
													// rest.
													iapPurchase.getIapPurchaseListener().onIapFailed(iapPurchase, new VirtualStoreException(e));
												}
											}
										}
										
										ArrayList<Purchase> consumablePurchases = new ArrayList<Purchase>();
										
										IapRedeemCallback callback = getCallbackCenter().getCallback(IapRedeemCallback.class);
										IapRedeem iapRedeem = new IapRedeem("googleiap");
										for(Purchase purchase : inv.getAllPurchases()){
											// Subscriptions are skipped here; only items of type
											// inapp that map to a known package are redeemed or
											// consumed.
											if(purchase.getItemType().equals("inapp")){
												
												String appStoreSku = purchase.getSku();
												String appSku = getAppSku(appStoreSku);
												
												if (appSku != null){
													ProductPackage productPackage = getProductPackage(appSku);
													if(productPackage != null){
														
														// The product type of the first bundle decides
														// whether the purchase is consumed.
														if(productPackage.getProductPackageBundles().get(0).getProduct().getType() == ProductType.Consumable){
															consumablePurchases.add(purchase);
														}
														
														// Every mapped in-app item is added to the redeem,
														// consumable or not; consumption only happens
														// afterwards.
														iapRedeem.addSku(new IapRedeem.Sku(appSku, appStoreSku, getPurchaseResponse(purchase.getOriginalJson(), purchase.getSignature()))) ;
													}
												}
											}
										}
										
										if(getEnvars().optBoolean(KEY_IS_PROMO_CODE_SUPPORT, true) && iapRedeem.getSkus().size() > 0){
											callback.onIapRedeemSuccess(iapRedeem);
										}
										
										if(consumablePurchases.size() >0){
											// Consumption here calls the list overload directly
											// instead of queuing it through packageConsumeManager;
											// that overload still ends with consumeSuccess, which
											// clears the consume flag.
											consumePurchase(consumablePurchases);
										}
									}else{
										LOGGER.d("Query inv fail");
									}
								}
							});
						}catch(IllegalStateException e){
							LOGGER.d(e);
						}
					}
				});
			}catch(IllegalStateException e){
				LOGGER.d(e);
			}
		}
	}
	
	private void registerRedeemReceiver(final Activity activity){
		// The receiver re-queries the whole inventory whenever the store broadcasts purchase
		// updates, so purchases made outside the app, such as promo codes, reach the redeem
		// callback.
		IabBroadcastReceiver mBoardcastReceiver = new IabBroadcastReceiver(new IabBroadcastReceiver.IabBroadcastListener() {
			
			@Override
			public void receivedBroadcast() {
				LOGGER.d("receivedBroadcast PURCHASES_UPDATED");
				// If the helper was disposed or is still setting up, nothing is queried; the
				// setup-time inventory query will pick the items up later.
				if(iapHelpers.containsKey(activity) && iapHelpers.get(activity).second){
					iapHelpers.get(activity).first.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
						public void onQueryInventoryFinished(IabResult result, Inventory inv) {
							IapRedeemCallback callback = getCallbackCenter().getCallback(IapRedeemCallback.class);
							IapRedeem iapRedeem = new IapRedeem("googleiap");
							try{
								LOGGER.d("IabRedeemProxy query inventory finished");
								if (result.isSuccess()) {
									
									// Unlike the setup path, no item-type filter is applied, so
									// owned subscriptions that map to a package are also reported
									// as redeemed.
									for(Purchase purchase : inv.getAllPurchases()){
										
										String appStoreSku = purchase.getSku();
										String packageId = getAppSku(appStoreSku);
										
										if(packageId != null){
											ProductPackage productPackage = getProductPackage(packageId);
											if(productPackage != null){
												iapRedeem.addSku(new IapRedeem.Sku(packageId, appStoreSku , getPurchaseResponse(purchase.getOriginalJson(), purchase.getSignature()))) ;
											}
										}
									}
									
									// No callback fires when nothing mapped is owned; failure is
									// reported only for a failed query or an exception.
									if(iapRedeem.getSkus().size()>0){
										callback.onIapRedeemSuccess(iapRedeem);
									}
								}else{
									iapRedeem.setGalnofenException(new VirtualStoreRestoreException(result.getMessage()));
									callback.onIapRedeemFailed(iapRedeem);
								}
							}catch(Exception e){
								iapRedeem.setGalnofenException(new VirtualStoreRestoreException(result.getMessage()));
								callback.onIapRedeemFailed(iapRedeem);
							}
						}
					});
				}else{
					LOGGER.d("IabHelper is not ready. Items will be redeemed next time.");
				}
			}
		});
		
		IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
		// The receiver is bound to the given activity's context, the one whose helper it queries.
		activity.registerReceiver(mBoardcastReceiver, broadcastFilter);
		LOGGER.d("PURCHASES_UPDATED receiver registered");
	}

	@Override
	protected void updateSkuDetails() {
		
		Activity activity = getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity();
		
		// Without a ready helper for the current activity, the packages-update callback gets an
		// exception instead of a cache attempt.
		if(activity != null && iapHelpers.containsKey(activity) && iapHelpers.get(activity).second){
			ArrayList<String> inappList = new ArrayList<String>();
			ArrayList<String> subList = new ArrayList<String>();

			ArrayList<ProductPackage> productPackages = getAllProductPackages();
			
			for(ProductPackage productPackage : productPackages){
				String appStoreSku = getAppStoreSku(productPackage.getPackageId());
				// Consumable and non-consumable packages are queried as in-app SKUs; all others,
				// including packages without bundles, go to the subscription list. Packages
				// without a store SKU mapping are dropped.
				if(productPackage != null && productPackage.getProductPackageBundles().size() > 0
						&& (productPackage.getProductPackageBundles().get(0).getProduct().getType().equals(ProductType.Consumable) 
						|| productPackage.getProductPackageBundles().get(0).getProduct().getType().equals(ProductType.NonConsumable))){
					if(appStoreSku != null)
						inappList.add(appStoreSku);
				}else{
					if(appStoreSku != null){
						subList.add(appStoreSku);
					}
				}
			}
			
			
			// cache only schedules a blocking query on the thread pool, so the flag and the
			// success callback below run before the details are stored; a failed query later sends
			// a second update that carries the exception.
			iapProducts.cache(inappList, subList, iapHelpers.get(activity).first);
			this.isPackagesDetailsCached = true;
			getVirtualStorePackagesUpdateCallback().onPackagesUpdate(null);
			
		}else{
			LOGGER.d("setup not finished");
			getVirtualStorePackagesUpdateCallback().onPackagesUpdate(new VirtualStoreException("Store is currently not available"));
		}
	}

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);
		initIabHelper(activity);
	}

	@Override
	public void onDestroy(Activity activity) {
		// Destroy the IAP service
        LOGGER.d("Destroying helper.");
        // Disposing and removing the entry lets a later activity with a new helper start fresh;
        // the pending setup listener will not re-add this key.
        if (iapHelpers.containsKey(activity)) {
			iapHelpers.get(activity).first.dispose();
			iapHelpers.remove(activity);
        }
        super.onDestroy(activity);
	}
	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		LOGGER.d("onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass the activity result to the IAB util. If it handles the result, then
		// we don't need to do anything.
		if (!iapHelpers.containsKey(activity) || !iapHelpers.get(activity).second) {
			LOGGER.d("setup not finished");
		} else {
			IabHelper mHelper  = iapHelpers.get(activity).first;
			// The helper returns true when it consumed the result of a purchase flow it launched,
			// in which case the purchase proxy has already been called.
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				try{
					super.onActivityResult(activity, requestCode, resultCode, data);
					LOGGER.d("onActivityResult not handled by IABUtil.");
				}catch(IllegalStateException e){
					LOGGER.d(e);
				}
			} else {
				LOGGER.d("onActivityResult handled by IABUtil.");
			}
		}
	}

	@Override
	public void login(Activity activity) {
	}

	@Override
	public void logout(Activity activity) {
	}

	@Override
	public void requestPurchase(IapPurchase iapPurchase)
			throws VirtualStoreException {
		
		// The base class checks the request first; any VirtualStoreException it throws stops here
		// before anything is saved.
		super.requestPurchase(iapPurchase);
		
		appendLocalPriceDetails(iapPurchase);
		// The transaction is saved with price details before the flow starts, so a Checkout record
		// exists even if the app stops during the flow.
		iapPurchase.getManager().getIapStore().save(iapPurchase.getIapTransaction());
		
		try{
			if(iapPurchase.getActivity() != null && iapHelpers.containsKey(iapPurchase.getActivity()) && iapHelpers.get(iapPurchase.getActivity()).second){
				IabHelper mHelper = iapHelpers.get(iapPurchase.getActivity()).first;
				
				String requestId = iapPurchase.getIapTransaction().getTransactionId();
				ProductPackage productPackage = getProductPackage(iapPurchase.getIapTransaction().getAppSku());
				
				// A missing package or one with no bundles cannot be typed, so the purchase fails
				// with a not-found error.
				if (productPackage != null && productPackage.getProductPackageBundles().size()> 0) {
					
					// Consumable and non-consumable packages use the in-app flow; any other type
					// uses the subscription flow.
					if(productPackage.getProductPackageBundles().get(0).getProduct().getType().equals(ProductType.Consumable)
							|| productPackage.getProductPackageBundles().get(0).getProduct().getType().equals(ProductType.NonConsumable) ){
						// The transaction id goes as the request id.
						mHelper.launchPurchaseFlow(iapPurchase.getActivity(), iapPurchase.getIapTransaction().getAppStoreSku(), PURCHASE_REQUEST_CODE, new IabPurchaseProxy(iapPurchase), requestId);
					}else{
						mHelper.launchSubscriptionPurchaseFlow(iapPurchase.getActivity(), iapPurchase.getIapTransaction().getAppStoreSku(), PURCHASE_REQUEST_CODE, new IabPurchaseProxy(iapPurchase), requestId);
					}
				}else{
					throw new VirtualStoreProductPackageNotFoundException(String.format("Package %s not found", iapPurchase.getIapTransaction().getAppSku()));
				}
			}else{
				throw new VirtualStoreException("Store is currently not available");
			}
		}catch(IllegalStateException e){
			// The helper throws IllegalStateException when it is busy or not set up; it is
			// rethrown as a store exception for the caller.
			throw new VirtualStoreException(e);
		}
	}

	@Override
	public void restorePurchase(IapRestore iapRestore) {
		try{
			Activity activity = getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity();
			if(activity != null && iapHelpers.containsKey(activity) && iapHelpers.get(activity).second){
				IabHelper mHelper = iapHelpers.get(activity).first;
				// The result reaches the restore listener through IabRestoreProxy once the
				// asynchronous query completes.
				mHelper.queryInventoryAsync(new IabRestoreProxy(iapRestore));
				restoreRequests.add(iapRestore);
			}else{
				iapRestore.setGalnofenException(new VirtualStoreRestoreException("Store is currently not available"));
				iapRestore.getIapRestoreListener().onIapRestoreFailed(iapRestore);
			}
		}catch(IllegalStateException e){
			LOGGER.d(e);
			iapRestore.setGalnofenException(new VirtualStoreRestoreException(e));
			iapRestore.getIapRestoreListener().onIapRestoreFailed(iapRestore);
		}
	}
	
	/**
	 * The consume result is only logged; consumeSuccess is called on success and failure alike, so
	 * the consume lock is always released.
	 */
	private void consumePurchase(Purchase info){
		
		try{
			Activity activity = getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity();
			if(activity != null && iapHelpers.containsKey(activity) && iapHelpers.get(activity).second){
				IabHelper mHelper = iapHelpers.get(activity).first;

				mHelper.consumeAsync(info,new IabHelper.OnConsumeFinishedListener(){
					public void onConsumeFinished(Purchase purchase, IabResult result) {
						LOGGER.d("Consumption finished. Purchase: " + purchase + ", result: " + result);
						
						if (result.isSuccess()) {
							LOGGER.d("Consumption successful. Provisioning.");
				        } else {
				            LOGGER.e("Error while consuming: " + result);
				        }
						LOGGER.d("End consumption flow.");
						
						consumeSuccess();
					}
				});
			}else{
				LOGGER.d("Consume failed. IapHelper is not ready.");
				// A new full consume pass is queued, not this single purchase, so the retry
				// re-queries inventory and picks up whatever is still owned.
				consumeFail(new PackageConsumeRunnable());
			}
		}catch(IllegalStateException e){
			LOGGER.d("Consume failed. IapHelper is not ready.");
			consumeFail(new PackageConsumeRunnable());
		}	
	}
	
	private void consumePurchase(List<Purchase> infos){
		
		try{
			Activity activity = getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity();
			if(activity != null && iapHelpers.containsKey(activity) && iapHelpers.get(activity).second){
				IabHelper mHelper = iapHelpers.get(activity).first;

				mHelper.consumeAsync(infos,new IabHelper.OnConsumeMultiFinishedListener(){

					@Override
					public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
						// Results and purchases are paired by position, so the helper must return
						// them in the same order and count; the loop is driven by the results
						// list.
						Iterator<IabResult> rIterator = results.iterator();
						Iterator<Purchase> pIterator = purchases.iterator();
						
						while(rIterator.hasNext()){
							IabResult result = rIterator.next();
							Purchase purchase = pIterator.next();

							LOGGER.d("Consumption finished. Purchase: " + purchase + ", result: " + result);
							if (result.isSuccess()) {
								LOGGER.d("Consumption successful. Provisioning.");
					        } else {
					            LOGGER.e("Error while consuming: " + result);
					        }
							LOGGER.d("End consumption flow.");
						}
						// Called once after all items, whatever the individual outcomes, to end
						// the pass and start the next queued one.
						consumeSuccess();
					}
				});
			}else{
				LOGGER.d("Consume failed. IapHelper is not ready.");
				consumeFail(new PackageConsumeRunnable());
			}
		}catch(IllegalStateException e){
			LOGGER.d(e);
			consumeFail(new PackageConsumeRunnable());
		}
	}

	@Override
	public boolean isPurchaseReady() {
		// Readiness depends only on SKU mappings, not on the helper being set up; requestPurchase
		// still checks the helper.
		return super.isSkuMappingsAvailable();
	}

	@Override
	public IapAppStoreInfo getIapAppStoreInfo(String packageId) {

		IapAppStoreInfo appStoreInfo = null;
		try{
			// Returns null when the SKU details were never cached or any step throws.
			SkuDetails skuDetails = iapProducts.get(getAppStoreSku(packageId));
			if(skuDetails != null){
				JSONObject info = new JSONObject();
				info.put("localPrice", skuDetails.getPrice());
				info.put("productTitle", skuDetails.getTitle());
				
				JSONObject mJson = new JSONObject(skuDetails.getOriginalJson());
				if(mJson != null){
					info.put("currency", mJson.optString("price_currency_code"));
					// price_amount_micros holds the price in millionths, so 1990000 becomes 1.99.
					// A missing field gives an empty string, parseDouble throws, and the method
					// returns null.
					info.put("price", Double.parseDouble(mJson.optString("price_amount_micros")) / 1000000);
				}else{
					LOGGER.d("Original json of sku details is not found.");
				}
				
				appStoreInfo = new IapAppStoreInfo(info);
			}
		}catch(Exception e){
			LOGGER.d(e);
		}
		return appStoreInfo;
	}

	@Override
	public void checkSubscriptions(IapSubscriptionCheck iapSubscriptionCheck) {
		try{
			Activity activity = getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity();
			if(activity != null && iapHelpers.containsKey(activity) && iapHelpers.get(activity).second){
				IabHelper mHelper = iapHelpers.get(activity).first;
				// Results reach the subscription callback through SubscriptionCheckProxy.
				mHelper.queryInventoryAsync(new SubscriptionCheckProxy(iapSubscriptionCheck));
			}else{
				LOGGER.d("Check subscription fail. IABHelper is not ready");
				getSubscriptionCallback().onCheck(iapSubscriptionCheck, new VirtualStoreException("Store is currently not available"));
			}
		}catch(IllegalStateException e){
			LOGGER.d(e);
			getSubscriptionCallback().onCheck(iapSubscriptionCheck, new VirtualStoreException(e));
		}
	}
	
	@Override
	public void consumePackages() {
		packageConsumeManager.startConsumePackages();
	}
	
	@Override
	public void confirmRedeem(IapRedeem iapRedeem) {
		// Confirming a redeem starts a consume pass, so consumable items that were reported as
		// redeemed are consumed afterwards.
		packageConsumeManager.startConsumePackages();
	}
	
	/**
	 * Wraps the store's signed purchase JSON and its signature for the store's purchase response;
	 * a JSON error yields a partly filled object instead of an exception.
	 */
	private JSONObject getPurchaseResponse(String signedData, String signature){
		JSONObject jsonObject = new JSONObject();
		try{
			jsonObject.put("signedData", signedData);
			jsonObject.put("signature", signature);
		}catch(JSONException e){}
		return jsonObject;
	}
	
	/**
	 * Adapts the helper's purchase callback to the IapPurchase listener: a failure becomes cancel
	 * or fail, a success becomes a completed transaction.
	 */
	private class IabPurchaseProxy implements IabHelper.OnIabPurchaseFinishedListener{
		
		private IapPurchase iapPurchase;
		
		public IabPurchaseProxy(IapPurchase iapPurchase) {
			this.iapPurchase = iapPurchase;
		}

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			if(result.isFailure()){
				// -1005: purchase cancelled by the user
				if(result.getResponse() == -1005){
					iapPurchase.getIapPurchaseListener().onIapCanceled(iapPurchase);
				}else{
					iapPurchase.getIapPurchaseListener().onIapFailed(iapPurchase, new VirtualStoreException(result.getMessage()));
				}
			}else{
				appendLocalPriceDetails(iapPurchase);
				iapPurchase.getIapTransaction().setPurchaseResponse(getPurchaseResponse(info.getOriginalJson(), info.getSignature()).toString());
				// Success is reported only for transactions still in Checkout; a consume pass is
				// queued before the listener is told, so owned consumables are cleared for later
				// purchases.
				if(iapPurchase.getIapTransaction().getTransactionState() == IapTransaction.TransactionState.Checkout){
					packageConsumeManager.startConsumePackages();
					iapPurchase.getIapPurchaseListener().onIapSuccess(iapPurchase);
				}else{
					LOGGER.d("do not handle transaction state other than CHECKOUT");
				}
			}
		}
	}
	
	public void consumeSuccess(){
		// Releases the consume lock and starts the next queued pass, if any.
		packageConsumeManager.endConsumePackages();
	}
	
	public void consumeFail(Runnable runnable){
		// The task goes back on the queue and the lock is released; it runs again at the next
		// consume pass, not at once.
		packageConsumeManager.taskQueue.offer(runnable);
		packageConsumeManager.consumeInProgress.set(false);
	}

	private class IapProducts{
		
		/**
		 * Written from the thread pool by cache and read from other threads by get, without
		 * synchronization.
		 */
		private HashMap<String, SkuDetails> productList = new HashMap<String, SkuDetails>();
		
		public void cache(final List<String> inappSkus, final List<String> subSkus, final IabHelper mHelper){
			getGalnofenServices().getTaskrunner().getThreadpoolExecutor().execute(new Runnable() {
				
				public void run() {
					try {
						// A blocking query that includes details, which is why cache runs it on
						// the thread pool.
						Inventory inventory = mHelper.queryInventory(true, inappSkus, subSkus);
						// Only in-app SKU details are stored; subscription SKUs are queried but
						// their details are not cached.
						for(String sku : inappSkus){
							SkuDetails skuDetails = inventory.getSkuDetails(sku);
							if(skuDetails != null){
								cache(skuDetails);
							}
						}
					} catch (IabException e) {
						LOGGER.d(e);
						getVirtualStorePackagesUpdateCallback().onPackagesUpdate(new VirtualStoreException(e));
					} catch(IllegalStateException e){
						LOGGER.d(e);
						getVirtualStorePackagesUpdateCallback().onPackagesUpdate(new VirtualStoreException(e));
					}
				}
			});
		}
		
		private void cache(SkuDetails skuDetails){
			productList.put(skuDetails.getSku(), skuDetails);
		}
		
		public SkuDetails get(String appStoreSku){
			return productList.get(appStoreSku);
		}
	}
	
	private class SubscriptionCheckProxy implements IabHelper.QueryInventoryFinishedListener{
		
		private final IapSubscriptionCheck iapSubscriptionCheck;

		public SubscriptionCheckProxy(IapSubscriptionCheck iapSubscriptionCheck) {
			this.iapSubscriptionCheck = iapSubscriptionCheck;
		}

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			LOGGER.d("SubscriptionCheckProxy query inventory finished");
			if (result.isSuccess()) {
				for(Purchase purchase : inv.getAllPurchases()){
					// Only subscription purchases are added; getAppSku may return null for an
					// unmapped SKU, and the entry is added with that null app SKU.
					if(purchase.getItemType().equals("subs")){
						String appStoreSku = purchase.getSku();
						iapSubscriptionCheck.addSku(new IapSubscriptionCheck.Sku(getAppSku(appStoreSku), appStoreSku, getPurchaseResponse(purchase.getOriginalJson(), purchase.getSignature())));
					}
				}
				// A null exception marks a successful check, even when no subscriptions are owned.
				getSubscriptionCallback().onCheck(iapSubscriptionCheck, null);
			}else{
				getSubscriptionCallback().onCheck(iapSubscriptionCheck, new VirtualStoreException(result.getMessage()));
			}
		}
	}
	
	private class IabRestoreProxy implements IabHelper.QueryInventoryFinishedListener{
		
		private IapRestore iapRestore;

		public IabRestoreProxy(IapRestore iapRestore) {
			super();
			this.iapRestore = iapRestore;
		}

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			try {
    			
    			LOGGER.d("IabRestoreProxy query inventory finished");
    			if (result.isSuccess()) {
    				
    				//retrieve all owned sku information
    				for(Purchase purchase : inv.getAllPurchases()){
    					
    					String appStoreSku = purchase.getSku();
    					String packageId = getAppSku(appStoreSku);
    	
    					//update and return only restorable product not consumable and subscription
    					if(packageId !=null){
    						ProductPackage productPackage = getProductPackage(packageId);
    						if(productPackage!=null){
    							
    							ArrayList<ProductPackageBundle> bundles = productPackage.getProductPackageBundles();
    					        // The first bundle's product type decides whether the item can be
    					        // restored; packages without bundles are skipped.
    					        ProductType type = bundles.size() > 0 ? bundles.get(0).getProduct().getType() : null;
    					        
    					        // Only product types other than Consumable and Subscription are
    					        // restored, since consumables are used up and subscriptions go
    					        // through checkSubscriptions.
    					        if (bundles.size() > 0 && !ProductType.Consumable.equals(type) && !ProductType.Subscription.equals(type)) {
    					        	iapRestore.addSku(new IapRestore.Sku(packageId, appStoreSku, getPurchaseResponse(purchase.getOriginalJson(), purchase.getSignature())));
    					        }
    						}
    					}
    				}
    				
    				// Success is reported even when no SKU qualified, with an empty restore.
    				iapRestore.getIapRestoreListener().onIapRestoreSuccess(iapRestore);
    			}else{
    				iapRestore.setGalnofenException(new VirtualStoreRestoreException(result.getMessage()));
    				iapRestore.getIapRestoreListener().onIapRestoreFailed(iapRestore);
    			}
    		} catch (Exception e) {
    			// Any exception while building the restore fails it, using the query result's
    			// message rather than the exception's.
    			iapRestore.setGalnofenException(new VirtualStoreRestoreException(result.getMessage()));
    			iapRestore.getIapRestoreListener().onIapRestoreFailed(iapRestore);
    		}
		}
	}
	
	/**
	 * Runs consume passes one after another: a pass holds consumeInProgress from the moment it is
	 * taken off the queue until consumeSuccess or consumeFail clears it.
	 */
	private class PackageConsumeManager{

		private ConcurrentLinkedQueue<Runnable> taskQueue = new ConcurrentLinkedQueue<Runnable>();
		private AtomicBoolean consumeInProgress = new AtomicBoolean(false);
		
		private void startConsumePackages(){
			// Each call adds a new pass, so several start calls while one runs leave several
			// passes queued; each re-queries inventory.
			taskQueue.offer(new PackageConsumeRunnable());
			this.executeNext();
		}
		
		private void endConsumePackages(){
			consumeInProgress.set(false);
			LOGGER.d("end consume");
			this.executeNext();
		}
		
		/**
		 * Synchronized so two threads cannot both see the flag clear and start passes together;
		 * the runnable runs on the caller's thread, and its query finishes later.
		 */
		private synchronized void executeNext(){
			
			if(!consumeInProgress.get() && taskQueue.size() > 0){
				Runnable runnable = taskQueue.poll();
				if(runnable != null){
					consumeInProgress.set(true);
					runnable.run();
				}
			}
		}
	}
	
	private class PackageConsumeRunnable implements Runnable{

		@Override
		public void run() {
			LOGGER.d("start consume");
			final Activity activity = getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity();
			// Every failure branch below calls consumeFail with this same runnable, which puts it
			// back on the queue and clears the flag.
			if(activity != null && iapHelpers.containsKey(activity) && iapHelpers.get(activity).second){
				final IabHelper mHelper = iapHelpers.get(activity).first;
				
				try{
					mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
						
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inv) {
							LOGGER.d("consumePackages query inventory finished");
							if (result.isSuccess()) {
								ArrayList<Purchase> consumablePurchases = new ArrayList<Purchase>();
								for(Purchase purchase : inv.getAllPurchases()){
									if(purchase.getItemType().equals("inapp")){
										
										String appStoreSku = purchase.getSku();
										String appSku = getAppSku(appStoreSku);
										
										if (appSku != null){
											ProductPackage productPackage = getProductPackage(appSku);
											// Only mapped in-app purchases whose first bundle is
											// Consumable are consumed; unmapped SKUs are left
											// alone.
											if(productPackage != null && productPackage.getProductPackageBundles().get(0).getProduct().getType() == ProductType.Consumable){
												consumablePurchases.add(purchase);
											}
										}
									}
								}
								
								if(consumablePurchases.size() >0){
									consumePurchase(consumablePurchases);
								}else{
									// With nothing to consume, the pass ends at once so the flag
									// is released and the next pass can run.
									consumeSuccess();
								}
							}else{
								LOGGER.d("Query Failed. "+ result.getMessage());
								consumeFail(PackageConsumeRunnable.this);
							}
						}
					});
				}catch(IllegalStateException e){
					LOGGER.d("Query Failed. "+ e.getMessage());
					consumeFail(PackageConsumeRunnable.this);
				}
			}else{
				LOGGER.d("Query Failed. IapHelper is not ready");
				consumeFail(PackageConsumeRunnable.this);
			}
		}
	}
	
	private void appendLocalPriceDetails(IapPurchase iapPurchase){
		
		// Existing local price data is kept; details are added only when the field is empty.
		if(TextUtils.isEmpty(iapPurchase.getIapTransaction().getLocalPrice())){
			try{
				SkuDetails detail = iapProducts.get(iapPurchase.getIapTransaction().getAppStoreSku());
				if (detail != null){
					JSONObject localPrice = new JSONObject();
					if(!TextUtils.isEmpty(detail.getPrice())){
						// Everything except digits and dots is stripped, so a price string such as
						// "$1,299.00" becomes "1299.00".
						localPrice.put("value", detail.getPrice().replaceAll("[^\\d.]+", ""));
					}
					
					JSONObject mJson = new JSONObject(detail.getOriginalJson());
					if(mJson != null){
						if(!TextUtils.isEmpty(mJson.optString("price_currency_code"))){
							// Only letters of the currency code are kept, so "USD" stays "USD".
							localPrice.put("ccy", mJson.optString("price_currency_code").replaceAll("[^A-Za-z]+", ""));
						}
					}
					
					// The field stays empty when neither value was found, so a later call can try
					// again once SKU details are cached.
					if(localPrice.length() != 0){
						iapPurchase.getIapTransaction().setLocalPrice(localPrice.toString());
					}
				}
			}catch (JSONException e) {}
		}
	}
}
