package galnofen.android.virtualstore.impl.plugin;

import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.core.exception.ModuleNotFoundException;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.extensions.VirtualStoreModule;
import galnofen.android.util.Logger;
import galnofen.android.util.Mappings;
import galnofen.android.virtualstore.ProductPackage;
import galnofen.android.virtualstore.exception.VirtualStoreAppStoreSkuNotAvailableException;
import galnofen.android.virtualstore.exception.VirtualStoreException;
import galnofen.android.virtualstore.exception.VirtualStorePaymentNotAllowedException;
import galnofen.android.virtualstore.impl.callback.SubscriptionCallback;
import galnofen.android.virtualstore.impl.callback.VirtualStorePackagesUpdateCallback;
import galnofen.android.virtualstore.impl.data.IapPurchase;
import galnofen.android.virtualstore.impl.data.IapRedeem;
import galnofen.android.virtualstore.impl.data.IapTransaction;
import galnofen.android.virtualstore.impl.plugin.interfaces.IapPlugin;

import org.json.JSONException;

/**
 * Shared base for app store plugins. It covers sku mapping from envars, pending purchases and
 * product detail refresh.
 */
public abstract class BaseIapPlugin extends BasePlugin implements IapPlugin {
	
	protected static final String KEY_QUERY_APPSTOREINFO = "queryAppStoreInfo";
	protected static final String KEY_CACHE = "skProductCache";
	
	private static final String KEY_SKU = "sku";
	private static final String KEY_SKU_MAPPINGS = "mappings";
	
	/**
	 * One map holds request ids from addIapRequest and transaction ids from loadIapPurchases. The
	 * map itself is never replaced, only mutated.
	 */
	private AtomicReference<HashMap<String, IapPurchase>> iapPurchases = new AtomicReference<HashMap<String, IapPurchase>>(new HashMap<String, IapPurchase>());
	private Logger logger = new Logger(BaseIapPlugin.class);
	
	/**
	 * This class only reads the flag, and only when skProductCache is enabled.
	 */
	protected boolean isPackagesDetailsCached = false;
	
	@Override
	public void init() {
		
	}
	
	protected synchronized void loadIapPurchases(String iapPluginName) {
		try {
			VirtualStoreModule virtualStoreModule = VirtualStoreModule.getModule();
			List<IapPurchase> iapReqs = virtualStoreModule.getIapPurchases(iapPluginName);
			for (IapPurchase iapRequest : iapReqs) {
				// An entry already stored under the same transaction id is replaced.
				iapPurchases.get().put(iapRequest.getIapTransaction().getTransactionId(), iapRequest);
			}
		} catch (ModuleNotFoundException e) {
			logger.d(e);
		}
	}
	
	public boolean hasSku(String sku) {
		return (getAppStoreSku(sku) != null);
	}
	
	protected void addIapRequest(String requestId, IapPurchase iapPurchase) {
		iapPurchases.get().put(requestId, iapPurchase);
	}
	
	protected void removeIapRequest(String requestId) {
		iapPurchases.get().remove(requestId);
	}
	
	protected IapPurchase getIapPurchase(String requestId) {
		return iapPurchases.get().get(requestId);
	}
	
	protected Map<String, IapPurchase> getIapPurchaseMap() {
		return iapPurchases.get();
	}
	
	/**
	 * Query the mappings for sku to the user-defined sku.  If no sku found, will return null.
	 * @param userSku - user-defined sku
	 * @return platform sku, if one is available
	 */
	public String getAppStoreSku(String userSku) {
		return new Mappings(getEnvars().optJSONObject(KEY_SKU), KEY_SKU_MAPPINGS).map(userSku);
	}
	
	/**
	 * reverse lookup of application's sku from app store sku
	 * @param appStoreSku
	 * @return sku of application, if one is available
	 */
	public String getAppSku(String appStoreSku) {
		// Several app skus may map to one app store sku. The first one returned is used.
		ArrayList<String> appSkus = new Mappings(getEnvars().optJSONObject(KEY_SKU), KEY_SKU_MAPPINGS).reverseMap(appStoreSku, new ArrayList<String>());
		return appSkus.size() > 0 ? appSkus.get(0) : null;
	}
	
	/**
	 * Lookup sku, using the app store sku of the transaction first, then looking up the app sku in the sku mappings.
	 * @param iapPurchase
	 * @return sku, if one is found in any of the steps
	 */
	protected String getAppStoreSku(IapPurchase iapPurchase) {
		IapTransaction tx = iapPurchase.getIapTransaction();
		String appStoreSku = tx.getAppStoreSku();
		String appSku = tx.getAppSku();
		
		// An empty store sku counts as missing, so the app sku is mapped through the envars
		// instead.
		if (appStoreSku == null || appStoreSku.equals("")) { 
			appStoreSku = getAppStoreSku(appSku);
		}
		
		return appStoreSku;
	}
	
	@Override
	public void requestPurchase(IapPurchase iapPurchase) throws VirtualStoreException {
		iapPurchase.getIapPurchaseListener();
		IapTransaction iapTx = iapPurchase.getIapTransaction();
		
		String appStoreSku = getAppStoreSku(iapPurchase);
		
		// The sku is resolved and saved before the readiness check, so a not-ready failure still
		// leaves the store sku on the transaction.
		if (appStoreSku == null) {
			iapTx.setSdkError(IapTransaction.SDK_ERROR.MISSING_SKU);
			throw new VirtualStoreAppStoreSkuNotAvailableException(String.format("SKU not found for package %s", iapPurchase.getIapTransaction().getAppSku()));
		}
		else {
			iapTx.setAppStoreSku(appStoreSku);
			iapPurchase.getManager().getIapStore().save(iapTx);
		}
		
		if (!isPurchaseReady()) {
			iapTx.setSdkError(IapTransaction.SDK_ERROR.IAP_NOT_AVAILABLE);
			throw new VirtualStorePaymentNotAllowedException("Payment is not allowed");
		}
		
		// Checkout is set only after both checks pass.
		iapPurchase.getIapTransaction().setTransactionState(IapTransaction.TransactionState.Checkout);
		iapPurchase.getManager().getIapStore().save(iapTx);
	}
	
	/**
	 * extracts price and currency out of the Android market price string
	 * @param priceAndCurrency
	 * @return array of currency and price, or null if no price could be parsed
	 */
	protected String[] getPriceAndCurrency(String priceAndCurrency) {
		if (priceAndCurrency != null) {
			try {
				// Example: "$1,234.50" becomes "$1234.50", giving price "1234.50" and currency
				// "$". A comma before the last one or two digits is the decimal separator:
				// "1.234,50 €" becomes "1234.50 €". Whitespace around the symbol stays in the
				// currency.
				priceAndCurrency = priceAndCurrency.matches(".*\\d,\\d{1,2}\\D*")
						? priceAndCurrency.replaceAll("(?<=\\d)\\.(?=\\d)", "").replace(",", ".")
						: priceAndCurrency.replace(",", "");
				String price = priceAndCurrency.replaceAll("[^\\d.]+","");
				// The parse result is discarded. It only rejects an empty price or one with
				// several dots, in which case null is returned.
				Double.parseDouble(price);
				String currency = priceAndCurrency.replace(price, "");
				return new String[] {currency, price};
			}
			catch (Exception e) {
				logger.d(e);
			}
		}
		return null;
	}
	
	/**
	 * checks if the package is available in the device, if so then true
	 * 
	 * @param pkgName
	 * @return true if package name exists in this device
	 */
	protected boolean isPackageAvailable(String pkgName) {
		boolean isAvailable = false;
		
		PackageManager mgr = getGalnofenContext().getContext().getPackageManager();
        try {
                // Any exception, including the one thrown for a package that isn't installed, is
                // read as unavailable.
                mgr.getApplicationInfo(pkgName, 0);
                isAvailable = true;
        }
        catch (Exception ex) {
        	//do nothing
        }
        
        return isAvailable;
	}
	
	protected boolean isSkuMappingsAvailable() {
		boolean skuAvailable = false;

		try {
			// getJSONObject throws when the sku envar is missing, and that counts as no mappings.
			if (new Mappings(getEnvars().getJSONObject(KEY_SKU), KEY_SKU_MAPPINGS).getAllKeys().size() > 0) {
				skuAvailable = true;
			}
		} catch (JSONException e) {
			logger.d(e);
		}
		
		return skuAvailable;
	}
	
	@Override
	public void confirmPurchase(IapTransaction tx) {
		//do nothing
	}

	@Override
	public void confirmRedeem(IapRedeem redeem) {
		// do nothing
	}

	/**
	 * Returns null if the module lookup or the package lookup throws.
	 */
	protected ProductPackage getProductPackage(String packageId) {
		ProductPackage pkg = null;
		
		try {
			VirtualStoreModule virtualStoreModule = VirtualStoreModule.getModule();
			pkg = virtualStoreModule.getProductPackage(packageId);
		}
		catch (Exception ex) {
			logger.d(ex);
		}
		return pkg;
	}
	
	/**
	 * Returns the empty list if the module lookup throws.
	 */
	protected ArrayList<ProductPackage> getAllProductPackages() {
		ArrayList<ProductPackage> packages = new ArrayList<ProductPackage>();
		
		try {
			VirtualStoreModule virtualStoreModule = VirtualStoreModule.getModule();
			packages = virtualStoreModule.getProductPackages();
		}
		catch (Exception ex) {
			logger.d(ex);
		}
		return packages;
	}
	
	@Override
	public void updateProductDetails() {
		// queryAppStoreInfo defaults to true, while skProductCache defaults to false.
		boolean queryAppStoreInfo = getEnvars().optBoolean(KEY_QUERY_APPSTOREINFO, true);
		
		if (queryAppStoreInfo) {
			//reuse the cached product details when caching is configured
			if (getEnvars().optBoolean(KEY_CACHE)) {
				// With caching on and details already cached, the store isn't queried again, and a
				// null update is sent instead.
				if (isPackagesDetailsCached) {
					getVirtualStorePackagesUpdateCallback().onPackagesUpdate(null);
				}
				else {
					updateSkuDetails();
				}
			}
			else {
				updateSkuDetails();
			}
		}
		else {
			getVirtualStorePackagesUpdateCallback().onPackagesUpdate(null); //this will cause virtual store to save and callback the local SKUs
		}
	}
	
	/**
	 * queries the sku details from the app store, implemented by each plugin
	 */
	protected abstract void updateSkuDetails();
	
	protected VirtualStorePackagesUpdateCallback getVirtualStorePackagesUpdateCallback() {
		// Both callbacks are fetched from the system channel, not the default one.
		return getCallbackCenter().getCallback(VirtualStorePackagesUpdateCallback.class, getCallbackCenter().getChannelManager().getSystemChannel());
	}

	protected SubscriptionCallback getSubscriptionCallback() {
		return (SubscriptionCallback)getCallbackCenter().getCallback(SubscriptionCallback.class, getCallbackCenter().getChannelManager().getSystemChannel());
	}
}
