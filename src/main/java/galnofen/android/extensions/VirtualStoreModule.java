/*
 * Connects app store calls to the single installed IAP plugin and to the server API. A purchase
 * runs from purchase(String) through an iapBeginTx request, onIapBeginTxSuccess and
 * checkoutIapPlugin to the plugin. The plugin's IapPurchaseListener then saves the pending state
 * in the IapStore and hands the transaction to the PostPurchaseProcessor. Restores and redeems go
 * from the plugin to the iapReportRestore or iapReportRedeem request and come back through the
 * matching success callbacks. Purchase and restore results are posted on the services handler to a
 * lazily built proxy that forwards them to the PurchaseStatusCallback, while package queries and
 * subscription checks answer through their own proxies. boot must run first, since it sets the
 * galnofen and callbackCenter fields that every flow dereferences.
 */
package galnofen.android.extensions;

import android.app.Activity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenException;
import galnofen.android.appevent.impl.TrackIapCallback;
import galnofen.android.appevent.impl.TrackIapInfo;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.exception.ModuleNotFoundException;
import galnofen.android.core.plugin.PluginMangerLifeCycleCallback;
import galnofen.android.core.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.plugins.VirtualstorePlugin;
import galnofen.android.util.Logger;
import galnofen.android.virtualstore.PostPurchaseProcessor;
import galnofen.android.virtualstore.Product;
import galnofen.android.virtualstore.ProductPackage;
import galnofen.android.virtualstore.ProductPackageBundle;
import galnofen.android.virtualstore.ProductPackageQuery;
import galnofen.android.virtualstore.PurchaseStatusCallback;
import galnofen.android.virtualstore.SubscriptionStatusCallback;
import galnofen.android.virtualstore.VirtualStoreCallback;
import galnofen.android.virtualstore.exception.VirtualStoreException;
import galnofen.android.virtualstore.exception.VirtualStoreProductPackageNotFoundException;
import galnofen.android.virtualstore.exception.VirtualStorePurchaseCancelledException;
import galnofen.android.virtualstore.impl.api.CheckSubscriptionsApiHandler;
import galnofen.android.virtualstore.impl.api.IapAckEndTxApiHandler;
import galnofen.android.virtualstore.impl.api.IapApiHelper;
import galnofen.android.virtualstore.impl.api.IapBeginTxApiHandler;
import galnofen.android.virtualstore.impl.api.IapEndTxApiHandler;
import galnofen.android.virtualstore.impl.api.IapReportRedeemApiHandler;
import galnofen.android.virtualstore.impl.api.IapReportRestoreApiHandler;
import galnofen.android.virtualstore.impl.callback.IapApiCallback;
import galnofen.android.virtualstore.impl.callback.SubscriptionCallback;
import galnofen.android.virtualstore.impl.callback.VirtualStorePackagesUpdateCallback;
import galnofen.android.virtualstore.impl.data.IapAppStoreInfo;
import galnofen.android.virtualstore.impl.data.IapPurchase;
import galnofen.android.virtualstore.impl.data.IapRedeem;
import galnofen.android.virtualstore.impl.data.IapRestore;
import galnofen.android.virtualstore.impl.data.IapSubscriptionCheck;
import galnofen.android.virtualstore.impl.data.IapTransaction;
import galnofen.android.virtualstore.impl.handler.NonconsumableProductMessageHandler;
import galnofen.android.virtualstore.impl.handler.ProductMessageHandler;
import galnofen.android.virtualstore.impl.method.IapRecoverMethodHandler;
import galnofen.android.virtualstore.impl.method.RequestPurchaseMethodHandler;
import galnofen.android.virtualstore.impl.method.VirtualStoreLoginMethodHandler;
import galnofen.android.virtualstore.impl.method.VirtualStoreLogoutMethodHandler;
import galnofen.android.virtualstore.impl.plugin.interfaces.IapPlugin;
import galnofen.android.virtualstore.impl.plugin.interfaces.IapRedeemCallback;
import galnofen.android.virtualstore.impl.store.IapStore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Virtual store module: product and package queries, purchases, restores and subscription checks
 * through the single installed IAP plugin.
 */
public class VirtualStoreModule implements galnofen.android.core.module.Module, CallbackChangeCallback, PluginMangerLifeCycleCallback, IapApiCallback,
        IapRedeemCallback {

    private final static Logger LOGGER = new Logger(VirtualStoreModule.class);
    /**
     * Set only by boot. Every other method dereferences it, so none of them may run before boot.
     */
    private Galnofen galnofen;

    /**
     * Taken from the services in boot and used for every client callback lookup. Like galnofen, it
     * is null until boot has run.
     */
    private CallbackCenter callbackCenter;
    /**
     * Purchases waiting for the iapBeginTx reply, keyed by the id their IapPurchase generates.
     * That id travels in the request as iapPurchaseId, and both reply callbacks look the purchase
     * up by it.
     */
    private ConcurrentHashMap<String, IapPurchase> iapPuchaseRequests = new ConcurrentHashMap<String, IapPurchase>();
    private IapStore iapStore;
    private PostPurchaseProcessor postPurchaseProcessor;
    /**
     * Created eagerly because boot registers it on the system channel. It implements
     * SubscriptionCallback and turns a successful plugin check into a checkSubscriptions API call.
     */
    private VirtualStoreSubscriptionProxy virtualStoreSubscriptionCheckProxy = new VirtualStoreSubscriptionProxy();
    /**
     * Built on first use by getVirtualStoreProductPurchaseStatusCallbackProxy. Building it loads
     * the whole package list at that moment.
     */
    private VirtualStoreProductPurchaseStatusCallbackProxy virtualStoreProductPurchaseStatusCallbackProxy;

    /**
     * Registers the module's message, method and API handlers, and adds the module, the
     * post-purchase processor and the subscription proxy to the callback center. The
     * postPurchaseProcessor is created only after callbackCenter is set, and its resume call is
     * the very last step, after every registration.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void boot(Galnofen galnofen) {
        this.galnofen = galnofen;

        // Both product message handlers receive the module itself. Each is registered in two
        // places: in the message handler registry and as a callback.
        ProductMessageHandler productMessageHandler = new ProductMessageHandler(
                galnofen.getGalnofenServices(), this);
        NonconsumableProductMessageHandler nonconsumableProductMessageHandler = new NonconsumableProductMessageHandler(
                galnofen.getGalnofenServices(), this);
        galnofen.getGalnofenServices().getMessageHandlerRegistry()
                .register(productMessageHandler);
        galnofen.getGalnofenServices().getMessageHandlerRegistry()
                .register(nonconsumableProductMessageHandler);
        galnofen.getGalnofenServices().getCallbackCenter()
                .addCallback(productMessageHandler);
        galnofen.getGalnofenServices().getCallbackCenter()
                .addCallback(nonconsumableProductMessageHandler);
        // Registering the module on both the system and the default channel makes it a listener
        // for callback changes there, through onCallbackAdd.
        galnofen.getGalnofenServices()
                .getCallbackCenter()
                .addCallback(
                        this,
                        galnofen.getGalnofenServices().getCallbackCenter()
                                .getChannelManager().getSystemChannel(),
                        galnofen.getGalnofenServices().getCallbackCenter()
                                .getChannelManager().getDefaultChannel());
        galnofen.getGalnofenServices()
                .getMethodHandlerRegistry()
                .registerMethodHandler(
                        new RequestPurchaseMethodHandler(this, galnofen
                                .getGalnofenServices()));
        galnofen.getGalnofenServices()
                .getMethodHandlerRegistry()
                .registerMethodHandler(new IapRecoverMethodHandler(this));
        galnofen.getGalnofenServices()
                .getMethodHandlerRegistry()
                .registerMethodHandler(
                        new VirtualStoreLoginMethodHandler(this, galnofen
                                .getGalnofenServices()
                                .getActivityLifecycleHandler()));
        galnofen.getGalnofenServices()
                .getMethodHandlerRegistry()
                .registerMethodHandler(
                        new VirtualStoreLogoutMethodHandler(this, galnofen
                                .getGalnofenServices()
                                .getActivityLifecycleHandler()));

        this.callbackCenter = galnofen.getGalnofenServices().getCallbackCenter();
        this.postPurchaseProcessor = new PostPurchaseProcessor(this,
                galnofen.getGalnofenServices());
        this.callbackCenter.addCallback(this, this.callbackCenter
                .getChannelManager().getSystemChannel(),
                this.callbackCenter.getChannelManager().getDefaultChannel());
        this.callbackCenter.addCallback(this.postPurchaseProcessor,
                this.callbackCenter.getChannelManager().getSystemChannel(),
                this.callbackCenter.getChannelManager().getDefaultChannel());
        this.callbackCenter.addCallback(this.virtualStoreSubscriptionCheckProxy,
                this.callbackCenter.getChannelManager().getSystemChannel());

        galnofen.getGalnofenServices().getApiHandlerRegistry()
                .registerApiHandler(
                        new IapBeginTxApiHandler(galnofen.getGalnofenServices()));
        galnofen.getGalnofenServices().getApiHandlerRegistry()
                .registerApiHandler(
                        new IapEndTxApiHandler(galnofen.getGalnofenServices()));
        galnofen.getGalnofenServices().getApiHandlerRegistry()
                .registerApiHandler(
                        new IapAckEndTxApiHandler(galnofen.getGalnofenServices()));
        galnofen.getGalnofenServices().getApiHandlerRegistry()
                .registerApiHandler(
                        new IapReportRestoreApiHandler(galnofen
                                .getGalnofenServices()));
        // Of all the API handlers, only the subscription one receives the module and the callback
        // center; the others take just the services.
        galnofen.getGalnofenServices()
                .getApiHandlerRegistry()
                .registerApiHandler(
                        new CheckSubscriptionsApiHandler(this, galnofen
                                .getGalnofenServices().getCallbackCenter()));
        galnofen.getGalnofenServices().getApiHandlerRegistry()
                .registerApiHandler(
                        new IapReportRedeemApiHandler(galnofen
                                .getGalnofenServices()));

        // Called last, once the processor is a registered callback and every API handler above
        // exists.
        this.postPurchaseProcessor.resume();

    }

    /**
     * A plugin manager failure propagates as GalnofenException. The package and product getters
     * below pass it straight to their caller.
     */
    private VirtualstorePlugin getPlugin() throws GalnofenException {
        // Assumes the plugin registered as "virtualstore" is a VirtualstorePlugin.
        return this.galnofen.getPluginManager().getPlugin(
                "virtualstore");
    }

    /**
     * Attempts a login on the store
     *
     * @param activity
     * @throws GalnofenException
     */
    public void login(Activity activity) throws GalnofenException {
        // Every failure is only logged at debug level, including zero or several IAP plugins. The
        // declared GalnofenException therefore never reaches the caller.
        try {
            String iapPluginName = getTheOnlyIapPluginName();
            IapPlugin iapPlugin = getIapPluginByPluginName(iapPluginName);
            iapPlugin.login(activity);
        } catch (Exception e) {
            LOGGER.d(e);
        }
    }

    /**
     * Attempts a logout on the store
     *
     * @param activity
     * @throws GalnofenException
     */
    public void logout(Activity activity) throws GalnofenException {
        // Same lookup and error handling as login: each exception is logged and none reaches the
        // caller.
        try {
            String iapPluginName = getTheOnlyIapPluginName();
            IapPlugin iapPlugin = getIapPluginByPluginName(iapPluginName);
            iapPlugin.logout(activity);
        } catch (Exception e) {
            LOGGER.d(e);
        }
    }

    /**
     * Returns a {@link Product} defined by <code>productId</code>.
     *
     * @param productId the id of the product
     * @return the product object
     * @throws GalnofenException if the virtual store plugin cannot be retrieved
     * @see Product
     */
    public Product getProduct(String productId) throws GalnofenException {
        return getPlugin().getProduct(productId);
    }

    /**
     * Returns a {@link ProductPackage ProductPackage} defined by <code>packageId</code>
     *
     * @param packageId id of the package
     * @return a {@link ProductPackage} object
     * @throws GalnofenException if the virtual store plugin cannot be retrieved
     * @see ProductPackage ProductPackage
     */
    public ProductPackage getProductPackage(String packageId) throws GalnofenException {
        return getPlugin().getProductPackage(packageId);
    }

    /**
     * Retrieve an array of all the packages defined for the application.
     *
     * @return The array of all the packages defined for the application.
     * @throws GalnofenException if the virtual store plugin cannot be retrieved
     * @deprecated Call {@link #getProductPackages(ProductPackageQuery) getProductPackages} with {@link ProductPackageQuery} with
     * {@link ProductPackageQuery#packageIds(String...) packageIds}
     */
    @Deprecated
    public ArrayList<ProductPackage> getProductPackages() throws GalnofenException {
        return this.getProductPackages(new ProductPackageQuery());
    }

    /**
     * Retrieve an array of packages as queried in <code>query</code>.
     *
     * @param query {@link ProductPackageQuery}
     * @return The array of queried packages.
     * @throws GalnofenException if the virtual store plugin cannot be retrieved
     */
    public ArrayList<ProductPackage> getProductPackages(ProductPackageQuery query) throws GalnofenException {
        return getPlugin().queryProductPackages(query);
    }

    /**
     * Returns an array of products defined by <code>productIds</code>.
     *
     * @param productIds array of product ids
     * @return An array of products
     * @throws GalnofenException if the virtual store plugin cannot be retrieved
     * @see Product
     */
    public ArrayList<Product> getProducts(String ... productIds) throws GalnofenException {
        return getPlugin().queryProducts(productIds);
    }

    /**
     * Queries the App Store for package(s) information.
     * <p>
     * To listen to the result, {@link VirtualStoreCallback} needs to be set.
     *
     * @param query {@link ProductPackageQuery}
     * @see VirtualStoreCallback
     */
    public void queryProductPackages(ProductPackageQuery query) {
        // Declared outside the try so the catch can unregister a proxy that was already created.
        VirtualStoreQueryCallbackProxy proxy = null;
        try {
            // The readiness check comes before the proxy is built, so a query made while not ready
            // never registers one.
            if (!Galnofen.isReady()) {
                throw new VirtualStoreException("Application is not Authorized or Galnofen is not ready");
            }
            // The proxy is registered before updateProductDetails is called, so a packages update
            // raised during that call reaches it. The result is delivered to VirtualStoreCallback
            // by the proxy, not by this method. A failure below removes the proxy again.
            proxy = new VirtualStoreQueryCallbackProxy(this.getProductPackages(query));
            // Either lookup fails unless exactly one IAP plugin with a non-empty name is
            // installed. In that case the catch removes the proxy again.
            String iapPluginName = getTheOnlyIapPluginName();
            IapPlugin iapPlugin = getIapPluginByPluginName(iapPluginName);
            iapPlugin.updateProductDetails();
        } catch (Exception e) {
            LOGGER.d(e);
            if (proxy != null)
                proxy.removeCallback();
            // The failure path answers at once with an empty list. It wraps the cause in a new
            // VirtualStoreException even when the cause already is one.
            this.getVirtualStoreCallback().onProductPackagesQuery(new ArrayList<ProductPackage>(),
                    new VirtualStoreException(e));
        }
    }

    /**
     * Queries the App Store for products information.
     * <p>
     * To listen to the result, {@link VirtualStoreCallback} needs to be set.
     *
     * @param productIds the ids of the products.
     * @see VirtualStoreCallback
     */
    public void queryProducts(String... productIds) {
        try {
            if (!Galnofen.isReady()) {
                throw new VirtualStoreException("Application is not Authorized or Galnofen is not ready");
            }
            // Answered before the method returns, straight from getProducts. Unlike
            // queryProductPackages, there is no proxy and no plugin refresh.
            this.getVirtualStoreCallback().onProductsQuery(this.getProducts(productIds), null);
        } catch (Exception e) {
            LOGGER.d(e);
            this.getVirtualStoreCallback().onProductsQuery(new ArrayList<Product>(),
                    new VirtualStoreException(e));
        }
    }

    /**
     * Queries the App Store for all previously purchased package(s).
     * <p>
     * To listen to the result, {@link PurchaseStatusCallback} needs to be set.
     *
     * @see PurchaseStatusCallback
     */
    public void restore() {
        try {

            // The request event and the TrackIapCallback notice go out before any check. A restore
            // rejected for readiness, network or plugin reasons still counts as requested, and is
            // then reported through restoreFail.
            this.logEvent("galnofen:iap:restoreRequested", new HashMap<String, String>());
            this.getAppEventIapInfoCallback().onRestoreEventRequest();

            if (!Galnofen.isReady()) {
                throw new VirtualStoreException("Application is not Authorized or Galnofen is not ready");
            }
            if (!this.galnofen.isOnline()) {
                throw new VirtualStoreException("Network connection error");
            }

            IapPlugin iapPlugin = this.getTheOnlyIapPlugin();
            if (iapPlugin == null) {
                throw new VirtualStoreException("IAP Plugin Failed");
            }
            // The restore listener holds the module, so the plugin's result continues in
            // restoreSuccess or restoreFail. The plugin name is looked up a second time to build
            // the IapRestore.
            iapPlugin.restorePurchase(new IapRestore(new IapRestoreListener(this.callbackCenter, this.galnofen
                    .getGalnofenServices(), this), this, null, this.getTheOnlyIapPluginName()));

        } catch (Exception e) {
            // Every failure is wrapped, so restoreFail receives a new VirtualStoreException around
            // the original. restorePurchases passes a VirtualStoreException on unwrapped instead.
            this.restoreFail(new VirtualStoreException(e));
        }
    }

    /**
     * Queries the App Store for all the subscription packages status.
     * <p>
     * To listen to the result, {@link SubscriptionStatusCallback} needs to be set.
     *
     * @see SubscriptionStatusCallback
     */
    public void checkSubscriptions() {
        try {
            if (!Galnofen.isReady()) {
                throw new VirtualStoreException("Application is not Authorized or Galnofen is not ready");
            }
            if (!this.galnofen.isOnline()) {
                throw new VirtualStoreException("Network connection error");
            }

            // Both the catch below and the subscription proxy report to this callback, so it has
            // to exist before the plugin is asked anything.
            if (!this.callbackCenter.hasCallback(SubscriptionStatusCallback.class)) {
                throw new VirtualStoreException("SubscriptionStatusCallback not set");
            }

            IapPlugin iapPlugin = this.getTheOnlyIapPlugin();
            if (iapPlugin == null) {
                throw new VirtualStoreException("IAP Plugin Failed");
            }
            // Product details are refreshed first, then the check runs with the plugin's name.
            // VirtualStoreSubscriptionProxy, registered in boot as a SubscriptionCallback, passes
            // a successful check on to the checkSubscriptions API.
            iapPlugin.updateProductDetails();
            iapPlugin.checkSubscriptions(new IapSubscriptionCheck(this.getTheOnlyIapPluginName()));
        } catch (Exception e) {
            // Errors reach the client as an empty list with a wrapped exception.
            SubscriptionStatusCallback callback = (SubscriptionStatusCallback) this.callbackCenter
                    .getCallback(SubscriptionStatusCallback.class);
            callback.onSubscriptionsCheck(new ArrayList<>(),
                    new VirtualStoreException(e));
        }
    }

    /**
     * Requests a purchase for <code>bundle</code>.
     * <p>
     * A purchase can be tracked by setting up {@link PurchaseStatusCallback}.
     *
     * @param bundle   {@link ProductPackage}
     * @param activity current activity
     * @see PurchaseStatusCallback
     */
    public void purchase(ProductPackage bundle, Activity activity) {
        // A null package becomes a VirtualStoreProductPackageNotFoundException with the message
        // "Package null not found", because %s prints null. It is reported through purchaseFail
        // with a blank failed transaction. The request event and the checks of the String overload
        // never happen on this path.
        if(bundle==null){
            try {
                throw new VirtualStoreProductPackageNotFoundException(String.format("Package %s not found", bundle));
            } catch (VirtualStoreException e) {
                this.purchaseFail(e, new IapTransaction("", null, "",
                        IapTransaction.TransactionState.Failed, "", "", null, null));
            } catch (Exception e) {
                this.purchaseFail(new VirtualStoreException(e), new IapTransaction(
                        "", null, "", IapTransaction.TransactionState.Failed, "", "", null,
                        null));
            }
            return;
        }
        // Only the id is used from here on; the String overload looks the package up again through
        // the store plugin.
        purchase(bundle.getPackageId(), activity);
    }

    /**
     * Requests a purchase for <code>bundle</code>.
     * <p>
     * A purchase can be tracked by setting up {@link PurchaseStatusCallback}.
     *
     * @param packageId unique bundle information
     * @param activity  current activity
     * @see PurchaseStatusCallback
     */
    public void purchase(final String packageId, Activity activity) {
        try {
            // The request event is logged before any check, so rejected purchases are counted too.
            // The double-brace map is an anonymous HashMap subclass that captures packageId, which
            // is why the parameter is final.
            this.logEvent("galnofen:iap:purchaseRequested", new HashMap<String, String>() {{
                put("packageId", packageId);
            }});
            if (!Galnofen.isReady()) {
                throw new VirtualStoreException("Application is not Authorized or Galnofen is not ready");
            }
            if (!this.galnofen.isOnline()) {
                throw new VirtualStoreException("Network connection error");
            }

            // Every outcome of a purchase, whether success, failure or cancel, goes to the client
            // through this callback via the status proxy.
            if (!this.callbackCenter.hasCallback(PurchaseStatusCallback.class)) {
                throw new VirtualStoreException("PurchaseStatusCallback not set");
            }

            // The loop keeps only an exact id match from the query result. A result without that
            // id ends in the not-found exception below.
            ProductPackage bundle = null;
            for(ProductPackage p : this.getProductPackages(new ProductPackageQuery().packageIds(packageId))){
                if(p.getPackageId().equals(packageId)){
                    bundle = p;
                    break;
                }
            }

            if (bundle == null) {
                throw new VirtualStoreProductPackageNotFoundException(String.format("Package %s not found", packageId));
            }

            // The app-event request notice is sent only once the package is known to exist.
            TrackIapInfo trackIapInfo = new TrackIapInfo();
            trackIapInfo.setPackageId(packageId);
            this.getAppEventIapInfoCallback().onPurchaseEventRequest(trackIapInfo);

            if(this.getTheOnlyIapPluginName()==null)
                throw new VirtualStoreException("IAP Plugin Failed");

            // The transaction starts in Init state with the package id, NO_ERROR and the app store
            // name. That name is the plugin name minus its last three characters, so a plugin
            // named abciap gives abc. The server reply later fills in the transaction id and the
            // skus.
            IapPurchase iapPurchase = new IapPurchase(new IapTransaction("", bundle.getPackageId(), "",
                    IapTransaction.TransactionState.Init, getTheOnlyAppStoreName(), "", IapTransaction.SDK_ERROR.NO_ERROR, null),
                    new IapPurchaseListener(), this, activity);
            // Stored before the request is sent, so onIapBeginTxSuccess or onIapBeginFail can find
            // the purchase by iapPurchaseId.
            this.iapPuchaseRequests.put(iapPurchase.getIapPurchaseId(), iapPurchase);

            // The plugin field rebuilds the plugin name from the app store name, turning abc back
            // into abciap.
            JSONObject iapBeginTxParams = new JSONObject()
                    .put("appSku", bundle.getPackageId())
                    .put("iapPurchaseId", iapPurchase.getIapPurchaseId())
                    .put("plugin", iapPurchase.getIapTransaction().getAppStore()+"iap");
            this.galnofen.getGalnofenServices().getApiManager().execute("iapBeginTx", iapBeginTxParams);
        } catch (Exception e) {
            // Any failure above, including a missing callback or package, ends in purchaseFail.
            // The Failed transaction passed there carries only the requested package id.
            this.purchaseFail(new VirtualStoreException(e), new IapTransaction(
                    "", packageId, "", IapTransaction.TransactionState.Failed, "", "", null,
                    null));
        }
    }

    private TrackIapCallback getAppEventIapInfoCallback(){
        return this.callbackCenter.getCallback(TrackIapCallback.class,
                this.callbackCenter.getChannelManager().getSystemChannel(),
                this.callbackCenter.getChannelManager().getDefaultChannel());
    }

    private VirtualStoreCallback getVirtualStoreCallback() {
        return this.callbackCenter.getCallback(VirtualStoreCallback.class);
    }

    /**
     * Adding a purchase-status or virtual-store callback forces the status proxy to be built now.
     * Its package cache is then loaded when the client starts listening, not at the first purchase
     * result.
     */
    @Override
    public void onCallbackAdd(GalnofenCallback callback) {
        if (callback instanceof PurchaseStatusCallback || callback instanceof VirtualStoreCallback) {
            this.getVirtualStoreProductPurchaseStatusCallbackProxy();
        }
    }

    @Override
    public void onCallbackRemove(GalnofenCallback callback) {
        // no impl
    }

    /**
     * Handles the reply to the iapBeginTx request sent by purchase. The iapPurchaseId parameter
     * selects the pending purchase, and the server's txId, appStoreSku and appSku are copied onto
     * its transaction; a missing key sets null. The transaction is persisted before the plugin is
     * asked to buy, so the store holds the server ids first.
     */
    @Override
    public void onIapBeginTxSuccess(Api api, ApiPayload apiPayload) {
        String iapPurchaseId = apiPayload.getApiParams().getParamTraverse("iapPurchaseId").asString();
        IapPurchase iapPurchase = this.iapPuchaseRequests.get(iapPurchaseId);
        if (iapPurchase != null) {
            try {
                JSONObject params = apiPayload.getApiParams().getParams();
                String transactionId = params.optString("txId", null);
                String appStoreSku = params.optString("appStoreSku", null);
                String appSku = params.optString("appSku", null);

                IapTransaction iapTransaction = iapPurchase.getIapTransaction();
                iapTransaction.setTransactionId(transactionId);
                iapTransaction.setAppStoreSku(appStoreSku);
                iapTransaction.setAppSku(appSku);

                this.saveIapTransaction(iapTransaction);
                this.checkoutIapPlugin(iapPurchase);
            } catch (VirtualStoreException e) {
                LOGGER.d(e);
                iapPurchase.getIapPurchaseListener().onIapFailed(iapPurchase, e);
            }
        } else {
            // A reply whose id is not in the map is only logged as a warning.
            LOGGER.w("iapBeginTx response found no record corresponding to: %s", iapPurchaseId);
        }
    }

    /**
     * The API's exceptions are logged, and the client is told "Server error" with a fresh Failed
     * transaction holding only the app sku. The pending purchase keeps its Init state and is not
     * saved here.
     */
    @Override
    public void onIapBeginFail(Api api, ApiPayload apiPayload) {
        String iapPurchaseId = apiPayload.getApiParams().getParamTraverse("iapPurchaseId").asString();
        IapPurchase iapPurchase = this.iapPuchaseRequests.get(iapPurchaseId);
        if (iapPurchase != null) {
            for (GalnofenException exception : api.getExceptions()) {
                LOGGER.d(exception);
            }

            if (api != null && iapPurchase != null
                    && iapPurchase.getIapTransaction() != null) {
                this.purchaseFail(new VirtualStoreException("Server error"),
                        new IapTransaction("", iapPurchase.getIapTransaction()
                                .getAppSku(), "",
                                IapTransaction.TransactionState.Failed, "", "", null, null));
            }
        } else {
            LOGGER.w("iapBeginTx response found no record corresponding to: %s", iapPurchaseId);
        }
    }

    @Override
    public void onIapEndTxSuccess(Api api, ApiPayload apiPayload) {
        // no impl
    }

    @Override
    public void onIapAckTxSuccess(Api api, ApiPayload apiPayload) {
        // no impl
    }

    @Override
    public void onIapEndTxFail(Api api, ApiPayload apiPayload) {
        // no impl
    }

    @Override
    public void onIapAckTxFail(Api api, ApiPayload apiPayload) {
        // no impl
    }

    @Override
    public void onIapReportRestoreSuccess(Api api, ApiPayload apiPayload) {
        // The reply is also handed to the readMessages API handler. A failure there is only logged
        // and the restore still completes.
        try {
            this.galnofen.getGalnofenServices().getApiHandlerRegistry()
                    .getApiHandler("readMessages")
                    .handleResponse(api, apiPayload);
        } catch (ApiException e) {
            LOGGER.d(e);
        }
        // Final so that both the posted Runnable and the double-brace map can capture it.
        final List<String> appSkus = new ArrayList<String>();

        JSONArray restoreResponses = apiPayload.getApiParams()
                .getParamTraverse("restoreResponses").asJSONArray();

        // Entries that are not objects, or that lack appSku, are skipped. For example,
        // [{"appSku":"a"},{},{"appSku":"b"}] yields [a, b].
        for (int i = 0; i < restoreResponses.length(); i++) {
            try {
                String appSku = restoreResponses.optJSONObject(i).optString("appSku", null);
                if (appSku != null) {
                    appSkus.add(appSku);
                }
            } catch (Exception e) {
                LOGGER.d(e);
            }
        }

        // The client delivery is posted to the services handler, while the app event below fires
        // on the calling thread. The skus value is the list's toString, such as [a, b].
        this.galnofen.getGalnofenServices().getHandler()
                .post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            VirtualStoreModule.this.getVirtualStoreProductPurchaseStatusCallbackProxy()
                                    .onProductRestoreComplete(appSkus);
                        } catch (Exception e) {
                            LOGGER.e(e);
                        }
                    }
                });
        this.getAppEventIapInfoCallback().onRestoreEventComplete(new HashMap<String, String>(){{
            put("skus", appSkus.toString());
        }});
    }

    @Override
    public void onIapReportRestoreFail(Api api, ApiPayload apiPayload) {
        // A server failure on the restore report ends the same way as a plugin failure, through
        // restoreFail.
        this.restoreFail(new VirtualStoreException("Server error"));
    }

    /**
     * Builds an IapRedeem for the plugin named in the reply and hands it back to that plugin's
     * confirmRedeem. The plugin is chosen by the name in the reply, not by
     * getTheOnlyIapPluginName.
     */
    @Override
    public void onIapReportRedeemSuccess(Api api, ApiPayload apiPayload) {
        try {
            this.galnofen.getGalnofenServices().getApiHandlerRegistry()
                    .getApiHandler("readMessages")
                    .handleResponse(api, apiPayload);
        } catch (ApiException e) {
            LOGGER.d(e);
        }

        String pluginName = apiPayload.getApiParams()
                .getParamTraverse("plugin").asString(null);

        IapRedeem iapRedeem = new IapRedeem(pluginName);

        JSONArray redeemResponses = apiPayload.getApiParams()
                .getParamTraverse("redeemResponses").asJSONArray();

        // Each entry becomes one sku. An entry that is not an object, or whose purchaseResponse
        // does not parse as a JSON object, is logged and left out, so the plugin confirms only the
        // entries that parsed.
        for (int i = 0; i < redeemResponses.length(); i++) {
            try {
                String packageId = redeemResponses.optJSONObject(i).optString("packageId", null);
                String purchaseRepsonse = redeemResponses.optJSONObject(i).optString("purchaseResponse", null);
                String appStoreSku = redeemResponses.optJSONObject(i).optString("appStoreSku", null);
                IapRedeem.Sku sku = new IapRedeem.Sku(packageId, appStoreSku, new JSONObject(purchaseRepsonse));
                iapRedeem.addSku(sku);
            } catch (Exception e) {
                LOGGER.d(e);
            }
        }

        // A missing or unknown plugin name ends here with a debug log, and the redeem is then not
        // confirmed.
        try {
            IapPlugin plugin = getIapPluginByPluginName(pluginName);
            plugin.confirmRedeem(iapRedeem);
        } catch (VirtualStoreException e) {
            LOGGER.d(e);
        }
    }

    @Override
    public void onIapReportRedeemFail(Api api, ApiPayload apiPayload) {
        // nothing
    }

    private void updateProductDetails() throws VirtualStoreException{}

    /**
     * Resolves the plugin from the transaction's app store, refreshes product details, then starts
     * the store purchase. Each failing step sets its own SDK error code on the transaction before
     * rethrowing as a VirtualStoreException. The record later saved by the purchase listener
     * therefore shows which step failed.
     */
    private void checkoutIapPlugin(IapPurchase iapPurchase) throws VirtualStoreException {
        IapPlugin iapPlugin = this.getIapPlugin(iapPurchase.getIapTransaction());

        try {
            iapPlugin.updateProductDetails();
        } catch (Exception e) {
            iapPurchase.getIapTransaction().setSdkError(
                    IapTransaction.SDK_ERROR.UPDATE_PRODUCT_ERROR);
            throw new VirtualStoreException(e);
        }

        // A VirtualStoreException is rethrown as it is and other exceptions are wrapped; both
        // carry REQUEST_PURCHASE_ERROR.
        try {
            iapPlugin.requestPurchase(iapPurchase);
        } catch (VirtualStoreException e) {
            iapPurchase.getIapTransaction().setSdkError(
                    IapTransaction.SDK_ERROR.REQUEST_PURCHASE_ERROR);
            throw e;
        } catch (Exception e) {
            iapPurchase.getIapTransaction().setSdkError(
                    IapTransaction.SDK_ERROR.REQUEST_PURCHASE_ERROR);
            throw new VirtualStoreException(e);
        }
    }

    /**
     * Triggers IAP plugin to confirm an IapTransaction
     *
     * @param iapTransaction
     * @throws GalnofenException
     */
    public void comfirmIapPurchase(IapTransaction iapTransaction)
            throws GalnofenException {
        // Every failure, including an invalid app store, is wrapped in a new
        // VirtualStoreException, even one that already was one.
        try {
            IapPlugin iapPlugin = this.getIapPlugin(iapTransaction);
            iapPlugin.confirmPurchase(iapTransaction);
        } catch (Exception e) {
            throw new VirtualStoreException(e);
        }
    }

    /**
     * saves an IapTransaction
     *
     * @param iapTransaction
     */
    public void saveIapTransaction(IapTransaction iapTransaction) {
        // Persists through the lazily built IapStore, then logs the transaction's text at info
        // level.
        this.getIapStore().save(iapTransaction);
        LOGGER.i(iapTransaction.toString());
    }

    /**
     * iap succeeded.
     *
     * @param iapTransaction
     */
    public void purchaseSuccess(final IapTransaction iapTransaction) {
        // The values are read into finals before posting so the double-brace map can capture them.
        // The client callback runs later on the services handler, while the event and app-event
        // calls run right away.
        final String appSku = iapTransaction.getAppSku();
        final String transactionId = iapTransaction.getTransactionId();

        LOGGER.d("iapSuccess sku:%s", appSku);
        this.galnofen.getGalnofenServices().getHandler()
                .post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            VirtualStoreModule.this.getVirtualStoreProductPurchaseStatusCallbackProxy()
                                    .onProductPurchaseComplete(iapTransaction);
                        } catch (Exception e) {
                            LOGGER.e(e);
                        }
                    }
                });
        this.logEvent("galnofen:iap:purchaseCompleted", new HashMap<String, String>(){{
            put("packageId", appSku);
            put("txId", transactionId);
        }});

        // The tracking info is enriched from the package and store data; see getAppEventIapInfo.
        TrackIapInfo trackIapInfo = this.getAppEventIapInfo(iapTransaction);
        this.getAppEventIapInfoCallback().onPurchaseEventComplete(trackIapInfo);
    }

    /**
     * Fills the fields known from the transaction first, then tries to add package details. Any
     * failure in that second part, such as a package that does not exist, is logged at verbose
     * level. The info is then returned with quantity 1 and no price.
     */
    private TrackIapInfo getAppEventIapInfo(IapTransaction iapTransaction){
        TrackIapInfo trackIapInfo = new TrackIapInfo();
        trackIapInfo.setQuantity(1);
        trackIapInfo.setPackageId(iapTransaction.getAppSku());
        trackIapInfo.setPurchaseResponse(iapTransaction.getPurchaseResponse());
        trackIapInfo.setAppStoreSku(iapTransaction.getAppStoreSku());
        trackIapInfo.setTransactionId(iapTransaction.getTransactionId());
        trackIapInfo.setAppStore(iapTransaction.getAppStore());

        try{
            // An empty app store gives a null plugin name, which makes getPackage skip the store
            // info. For abc, the abciap plugin is asked.
            ProductPackage productPackage = this.getPackage("".equals(iapTransaction.getAppStore())
                    ? null : iapTransaction.getAppStore()+"iap", iapTransaction.getAppSku());
            // Receipt info from the transaction takes priority; the package's store info is only
            // the fallback.
            IapAppStoreInfo iapAppStoreInfo = iapTransaction.getIapAppStoreReceiptInfo();
            if(iapAppStoreInfo==null)
                iapAppStoreInfo = (IapAppStoreInfo)productPackage.getAppStoreInfo();

            trackIapInfo.setDescription(productPackage.getDescription());
            if(iapAppStoreInfo!=null) {
                // The quantity is replaced only for packages flagged as virtual quantity, so a
                // normal package stays at 1.
                if(productPackage.isVirtualQuantity())
                    trackIapInfo.setQuantity(iapAppStoreInfo.getVirtualQuantity());
                trackIapInfo.setAppStoreProductTitle(iapAppStoreInfo.getProductTitle());
                trackIapInfo.setPrice(iapAppStoreInfo.getPrice());
                trackIapInfo.setCurrency(iapAppStoreInfo.getCurrency());
            }
        }catch (Exception e){
            LOGGER.v(e.toString());
        }

        return trackIapInfo;
    }

    /**
     * iap failed.
     *
     * @param iapTransaction
     */
    public void purchaseFail(final VirtualStoreException e,
                             final IapTransaction iapTransaction) {
        // The transaction's app sku names the package in the client callback, the purchaseFailed
        // event and the app-event failure. The reason is the exception's toString, plus up to
        // three top stack frames.
        final String appSku = iapTransaction.getAppSku();
        LOGGER.d("iapFailed sku:%s exception:%s", appSku, e);
        this.galnofen.getGalnofenServices().getHandler()
                .post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            VirtualStoreModule.this.getVirtualStoreProductPurchaseStatusCallbackProxy()
                                    .onProductPurchaseFail(iapTransaction, e);
                        } catch (Exception e1) {
                            LOGGER.e(e1);
                        }
                    }
                });
        this.logEvent("galnofen:iap:purchaseFailed", new HashMap<String, String>() {{
            put("packageId", appSku);
            put("reason", e.toString());
            // Each map is built separately, so the stack text is computed twice from the same
            // frames.
            String stackTrace = VirtualStoreModule.extractStackTrace(e.getStackTrace(), 3);
            if (stackTrace != null) {
                put("stackTrace", stackTrace);
            }
        }});

        TrackIapInfo trackIapInfo = this.getAppEventIapInfo(iapTransaction);
        this.getAppEventIapInfoCallback().onPurchaseEventFail(trackIapInfo, new HashMap<String, String>() {{
            put("packageId", appSku);
            put("reason", e.toString());
            String stackTrace = VirtualStoreModule.extractStackTrace(e.getStackTrace(), 3);
            if (stackTrace != null) {
                put("stackTrace", stackTrace);
            }
        }});
    }

    /**
     * Joins the first size frames, each followed by a newline. size is clamped to the array
     * length, so 3 on a two-frame trace gives two lines and an empty trace gives an empty string.
     * A failure, such as a null array, is logged and null is returned, and callers then add no
     * stackTrace entry.
     */
    private static String extractStackTrace(StackTraceElement[] stackTraceElements, int size) {
        String stackTrace = null;
        try {
            if (size > stackTraceElements.length) {
                size = stackTraceElements.length;
            }
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < size; i++) {
                stringBuilder.append(stackTraceElements[i]).append("\n");
            }
            stackTrace = stringBuilder.toString();
        } catch (Exception e) {
            LOGGER.d(e);
        }
        return stackTrace;
    }

    /**
     * iap canceled.
     *
     * @param iapTransaction
     */
    public void purchaseCancel(final IapTransaction iapTransaction) {
        // Follows the same pattern as purchaseFail but without an exception. The status proxy
        // turns the cancel into a VirtualStorePurchaseCancelledException for the client.
        final String appSku = iapTransaction.getAppSku();
        LOGGER.d("iapCanceled sku:%s", appSku);
        this.galnofen.getGalnofenServices().getHandler()
                .post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            VirtualStoreModule.this
                                    .getVirtualStoreProductPurchaseStatusCallbackProxy()
                                    .onProductPurchaseCancel(iapTransaction);
                        } catch (Exception e) {
                            LOGGER.e(e);
                        }
                    }
                });
        this.logEvent("galnofen:iap:purchaseCanceled", new HashMap<String, String>(){{
            put("packageId", appSku);
        }});

        TrackIapInfo trackIapInfo = this.getAppEventIapInfo(iapTransaction);
        this.getAppEventIapInfoCallback().onPurchaseEventCancel(trackIapInfo);
    }

    /**
     * Queries the App Store for all previously purchased package(s).
     * <p>
     * To listen to the result, {@link PurchaseStatusCallback} needs to be set.
     *
     * @see PurchaseStatusCallback
     */
    public void restorePurchases() {
        // Differs from restore in two ways: it requires a PurchaseStatusCallback, and it passes a
        // VirtualStoreException to restoreFail unwrapped.
        try {

            this.logEvent("galnofen:iap:restoreRequested", new HashMap<String, String>());
            this.getAppEventIapInfoCallback().onRestoreEventRequest();

            if (!Galnofen.isReady()) {
                throw new VirtualStoreException("Application is not Authorized or Galnofen is not ready");
            }
            if (!this.galnofen.isOnline()) {
                throw new VirtualStoreException("Network connection error");
            }

            if (!this.callbackCenter.hasCallback(PurchaseStatusCallback.class)) {
                throw new VirtualStoreException("PurchaseStatusCallback not set");
            }

            IapPlugin iapPlugin = this.getTheOnlyIapPlugin();
            if(iapPlugin==null)
                throw new VirtualStoreException("IAP Plugin Failed");

            iapPlugin.restorePurchase(new IapRestore(new IapRestoreListener(this.callbackCenter, this.galnofen
                    .getGalnofenServices(), this), this, null, this.getTheOnlyIapPluginName()));

        } catch (VirtualStoreException e) {
            this.restoreFail(e);
        } catch (Exception e) {
            this.restoreFail(new VirtualStoreException(e));
        }
    }

    /**
     * iap restore succeeded.
     *
     * @param iapRestore
     */
    private void restoreSuccess(IapRestore iapRestore) {

        // Reports the plugin's restored skus to the server with status COMPLETED. The client hears
        // of the restore only once the iapReportRestore reply reaches onIapReportRestoreSuccess or
        // onIapReportRestoreFail.
        try {
            JSONObject params = new JSONObject();
            params.put("plugin", iapRestore.getIapPluginName());
            params.put("restoreResponses", iapRestore.getSkuJSONArray());
            params.put("restoreStatus", IapRestore.RestoreStatus.COMPLETED.toString());
            this.galnofen.getGalnofenServices().getApiManager().execute("iapReportRestore", params);
        } catch (Exception e) {
            // A failure to build or send the report is handled as a restore failure.
            this.restoreFail(new VirtualStoreException(e));
        }
    }

    /**
     * iap restore failed.
     */
    private void restoreFail(final VirtualStoreException e) {
        // The client is told through the posted proxy call, which delivers an empty list. The app
        // event receives the exception text under error.
        LOGGER.d("restoreFailed  exception:%s", e.toString());
        this.galnofen.getGalnofenServices().getHandler()
                .post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            VirtualStoreModule.this.getVirtualStoreProductPurchaseStatusCallbackProxy()
                                    .onProductRestoreFail(e);
                        } catch (Exception e1) {
                            LOGGER.e(e1);
                        }
                    }
                });
        this.getAppEventIapInfoCallback().onRestoreEventFail(new HashMap<String, String>(){{
            put("error", e.toString());
        }});
    }

    /**
     * Logs a purchaseFailed event for a server-side error in only two cases, checked in order.
     * First, an exception whose encapsulated cause (or itself, if it wraps none) is an IOException
     * is reported by class name, and the method stops there. Otherwise, an HTTP status from 501 to
     * 599 is reported, for example as HTTP 503. A status of 500 or below, or a missing response,
     * logs nothing.
     */
    public void logIapServerError(Api api, List<GalnofenException> exceptionList,
                                  String appSku, String transactionId) {

        TrackIapInfo trackIapInfo = new TrackIapInfo();
        trackIapInfo.setPackageId(appSku);
        trackIapInfo.setTransactionId(transactionId);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sku", appSku);
        params.put("txId", transactionId);

        for (GalnofenException e : exceptionList) {
            Throwable encapsulatedException;
            if (e.hasEncapsulatedException()) {
                encapsulatedException = e.getEncapsulatedException();
            } else {
                encapsulatedException = e;
            }

            if (encapsulatedException instanceof IOException) {
                params.put("error", encapsulatedException.getClass().getName());
                this.logEvent("galnofen:iap:purchaseFailed", params);
                this.getAppEventIapInfoCallback().onPurchaseEventFail(trackIapInfo, params);
                return;
            }
        }

        if (api != null && api.getApiResponse() != null) {
            int statusCode = api.getApiResponse().getStatusCode();
            if (statusCode > 500 && statusCode < 600) {
                params.put("error", "HTTP " + Integer.toString(statusCode));
                this.logEvent("galnofen:iap:purchaseFailed", params);
                this.getAppEventIapInfoCallback().onPurchaseEventFail(trackIapInfo, params);
            }
        }
    }

    /**
     * Rebuilds purchase objects from every transaction stored for the named plugin, each with a
     * new listener and no activity, in the order the store returns them.
     */
    public List<IapPurchase> getIapPurchases(String iapPluginName) {
        ArrayList<IapPurchase> iapPurchases = new ArrayList<IapPurchase>();
        List<IapTransaction> iapTransactions = this.getIapStore().getTransactions(iapPluginName);
        for (IapTransaction iapTransaction : iapTransactions) {
            iapPurchases.add(new IapPurchase(iapTransaction, new IapPurchaseListener(), this, null));
        }
        return iapPurchases;
    }

    /**
     * Retrieves a {@link ProductPackage ProductPackage} defined by <code>packageId</code>, with the app store
     * info of the given IAP plugin attached.
     *
     * @param iapPluginName name of the IAP plugin
     * @param packageId     unique bundle information
     * @return the package, or null if it does not exist
     */
    public ProductPackage getPackage(String iapPluginName, String packageId) throws GalnofenException {
        // The returned package gets its app store info set in place from the plugin. A null or
        // empty plugin name leaves that info as getProductPackage returned it, and an unknown
        // plugin name throws.
        ProductPackage p = this.getProductPackage(packageId);
        if (p == null) {
            LOGGER.d("Package " + packageId + " does not exist.");
        } else if (iapPluginName != null && iapPluginName.length() > 0) {
            IapPlugin iapPlugin = this.getIapPluginByPluginName(iapPluginName);
            p.setAppStoreInfo(iapPlugin.getIapAppStoreInfo(packageId));
        }
        return p;
    }

    private PurchaseStatusCallback getProductPurchaseStatusCallback() {
        return this.callbackCenter
                .getCallback(PurchaseStatusCallback.class);
    }

    /**
     * Lazily creates the proxy that forwards purchase and restore results to the {@link PurchaseStatusCallback}.
     */
    public VirtualStoreProductPurchaseStatusCallbackProxy getVirtualStoreProductPurchaseStatusCallbackProxy() {
        // Construction loads all packages once, so later results reuse the proxy built then.
        if (this.virtualStoreProductPurchaseStatusCallbackProxy == null) {
            this.virtualStoreProductPurchaseStatusCallbackProxy = new VirtualStoreProductPurchaseStatusCallbackProxy();
        }
        return this.virtualStoreProductPurchaseStatusCallbackProxy;
    }

    @Override
    public void onPluginManagerUpdate() {
        // Nothing
    }

    /**
     * Sends the plugin's redeemed skus to the server as iapReportRedeem with status COMPLETED. A
     * successful reply is handled by onIapReportRedeemSuccess, which confirms the redeem with the
     * plugin. Failures to send are only logged.
     */
    @Override
    public void onIapRedeemSuccess(IapRedeem iapRedeem) {

        try {
            JSONObject params = new JSONObject();
            params.put("plugin", iapRedeem.getIapPluginName());
            params.put("redeemResponses", iapRedeem.getSkuJSONArray());
            params.put("redeemStatus", IapRedeem.RedeemStatus.COMPLETED.toString());
            this.galnofen.getGalnofenServices().getApiManager().execute("iapReportRedeem", params);
        } catch (Exception e) {
            LOGGER.d(e);
        }
    }

    @Override
    public void onIapRedeemFailed(IapRedeem iapRedeem) {
        // nothing
    }

    /**
     * One-shot listener for a single queryProductPackages call. It registers itself on the system
     * channel when built, keeps the packages the query returned, and unregisters after the first
     * answer of either kind.
     */
    private class VirtualStoreQueryCallbackProxy implements VirtualStoreCallback,
            VirtualStorePackagesUpdateCallback {

        private ArrayList<ProductPackage> requestPackages;

        public VirtualStoreQueryCallbackProxy(
                ArrayList<ProductPackage> productPackages) {
            this.requestPackages = productPackages;
            VirtualStoreModule.this.callbackCenter
                    .addCallback(this, VirtualStoreModule.this.callbackCenter
                            .getChannelManager().getSystemChannel());
        }

        @Override
        public void onPackagesUpdate(VirtualStoreException e) {
            // A package update carries no list, so the packages captured at construction are used
            // instead.
            this.onProductPackagesQuery(null, e);
        }

        @Override
        public void onProductPackagesQuery(List<ProductPackage> productPackages,
                                           VirtualStoreException e) {
            if (e == null) {
                try {
                    // Store info is copied from a fresh getPackage lookup for each requested
                    // package. A failed lookup skips that package and a failed plugin-name lookup
                    // skips them all, but the list is still sorted and delivered.
                    String iapPluginName = VirtualStoreModule.this
                            .getTheOnlyIapPluginName();
                    for (ProductPackage productPackage : this.requestPackages) {
                        try {
                            ProductPackage pPackage = VirtualStoreModule.this
                                    .getPackage(iapPluginName,
                                            productPackage.getPackageId());
                            if (pPackage != null)
                                productPackage.setAppStoreInfo(pPackage
                                        .getAppStoreInfo());
                        } catch (GalnofenException e1) {
                            LOGGER.d(e1);
                        }
                    }
                } catch (VirtualStoreException e1) {
                    LOGGER.d(e1);
                }
                // Sorts ascending by order, in place: packages with orders 3, 1, 2 arrive as 1, 2,
                // 3.
                Collections.sort(this.requestPackages,
                        new Comparator<ProductPackage>() {

                            @Override
                            public int compare(ProductPackage lhs,
                                               ProductPackage rhs) {
                                return Integer.valueOf(lhs.getOrder()).compareTo(
                                        rhs.getOrder());
                            }
                        });
                VirtualStoreModule.this.getVirtualStoreCallback().onProductPackagesQuery(
                        this.requestPackages, null);
                this.removeCallback();
            } else {
                // On error the client gets an empty list, not the captured packages.
                VirtualStoreModule.this.getVirtualStoreCallback().onProductPackagesQuery(
                        new ArrayList<ProductPackage>(), e);
                this.removeCallback();
            }
        }

        @Override
        public void onProductsQuery(List<Product> products,
                                    VirtualStoreException e) {
            // A successful products answer is passed through unchanged; on error an empty list
            // replaces it.
            if (e == null) {
                VirtualStoreModule.this.getVirtualStoreCallback().onProductsQuery(products, e);
                this.removeCallback();
            } else {
                VirtualStoreModule.this.getVirtualStoreCallback().onProductsQuery(
                        new ArrayList<Product>(), e);
                this.removeCallback();
            }
        }

        private void removeCallback() {
            VirtualStoreModule.this.callbackCenter.removeCallback(this,
                    VirtualStoreModule.this.callbackCenter.getChannelManager()
                            .getSystemChannel());
        }
    }

    /**
     * Routes purchase and restore results to the PurchaseStatusCallback, turning transactions into
     * packages. Each method looks the callback up on every call, so a callback set later still
     * receives results.
     */
    private class VirtualStoreProductPurchaseStatusCallbackProxy {

        /**
         * Filled once in the constructor with every package, keyed by id. If loading fails, it
         * stays empty and the stack trace is only printed.
         */
        private HashMap<String, ProductPackage> storeProductPackages = new HashMap<String, ProductPackage>();

        private VirtualStoreProductPurchaseStatusCallbackProxy() {
            // Cache the known packages by package id
            try {
                ArrayList<ProductPackage> productPackageArrayList = VirtualStoreModule.this.getProductPackages();
                for (ProductPackage productPackage : productPackageArrayList) {
                    this.storeProductPackages.put(productPackage.getPackageId(),
                            productPackage);
                }

            } catch (GalnofenException e) {
                e.printStackTrace();
            }
        }

        public void onProductPurchaseComplete(IapTransaction iapTransaction) {
            try {
                // The plugin name is the app store plus iap, so abc asks abciap. An unknown plugin
                // throws, and the client then gets a null package with the error.
                ProductPackage p = VirtualStoreModule.this.getPackage(iapTransaction.getAppStore()+"iap",
                        iapTransaction.getAppSku());
                // When the package is unknown, a placeholder built from the app sku with no
                // bundles stands in, so the client still gets an object with the purchased id.
                if(p==null)
                    p = new ProductPackage(iapTransaction.getAppSku(), new ArrayList<ProductPackageBundle>(), null, null, null, null, null, Long.MAX_VALUE, new JSONObject(), true, 0, new JSONObject(), false, null);
                VirtualStoreModule.this.getProductPurchaseStatusCallback().onProductPackagePurchase(p, null);
            } catch (VirtualStoreException e) {
                LOGGER.d(e);
                VirtualStoreModule.this.getProductPurchaseStatusCallback().onProductPackagePurchase(
                        null, e);
            } catch (Exception e) {
                LOGGER.d(e);
                VirtualStoreModule.this.getProductPurchaseStatusCallback().onProductPackagePurchase(
                        null, new VirtualStoreException(e));
            }
        }

        public void onProductPurchaseFail(IapTransaction iapTransaction,
                                          VirtualStoreException exception) {
            try {
                // A purchase that failed early has no app store; its package then comes without
                // store info.
                ProductPackage p = VirtualStoreModule.this.getPackage("".equals(iapTransaction.getAppStore())
                        ? null : iapTransaction.getAppStore()+"iap", iapTransaction.getAppSku());
                if(p==null)
                    p = new ProductPackage(iapTransaction.getAppSku(), new ArrayList<ProductPackageBundle>(), null, null, null, null, null, Long.MAX_VALUE, new JSONObject(), true, 0, new JSONObject(), false, null);
                // The original exception is passed along. Only a lookup failure replaces it, with
                // a wrapped one and a null package.
                VirtualStoreModule.this.getProductPurchaseStatusCallback().onProductPackagePurchase(p, exception);
            } catch (Exception e) {
                LOGGER.d(e);
                VirtualStoreModule.this.getProductPurchaseStatusCallback().onProductPackagePurchase(
                        null, new VirtualStoreException(e));
            }
        }

        public void onProductPurchaseCancel(IapTransaction iapTransaction) {
            // Failures here are only logged, and the client then receives no cancel notice.
            try {
                ProductPackage p = VirtualStoreModule.this.getPackage(iapTransaction.getAppStore()+"iap",
                        iapTransaction.getAppSku());
                if(p==null)
                    p = new ProductPackage(iapTransaction.getAppSku(), new ArrayList<ProductPackageBundle>(), null, null, null, null, null, Long.MAX_VALUE, new JSONObject(), true, 0, new JSONObject(), false, null);
                VirtualStoreModule.this.getProductPurchaseStatusCallback()
                        .onProductPackagePurchase(
                                p, new VirtualStorePurchaseCancelledException(
                                "Purchase cancelled")
                        );
            } catch (Exception e) {
                LOGGER.d(e);
            }
        }

        public void onProductRestoreComplete(List<String> restoredPackageIds) {
            try {
                ArrayList<ProductPackage> list;
                // No restored ids gives an empty list without running a query.
                if (restoredPackageIds.isEmpty()) {
                    list = new ArrayList<ProductPackage>();
                } else {
                    list = VirtualStoreModule.this.getProductPackages(new ProductPackageQuery()
                            .packageIds(restoredPackageIds.toArray(new String[]{})));
                }
                // The error argument is null even when nothing was restored.
                VirtualStoreModule.this.getProductPurchaseStatusCallback().onProductPackagesRestore(list, null);

            } catch (Exception e) {
                LOGGER.d(e);
            }
        }

        public void onProductRestoreFail(VirtualStoreException exception) {
            try {
                // Any exception thrown while notifying the client is only logged.
                VirtualStoreModule.this.getProductPurchaseStatusCallback().onProductPackagesRestore(new ArrayList<ProductPackage>(), exception);
            } catch (Exception e) {
                LOGGER.d(e);
            }
        }
    }

    /**
     * Receives the plugin's subscription check. On success, the per-sku results and plugin name go
     * to the checkSubscriptions API. A plugin error or a failed send reaches
     * SubscriptionStatusCallback at once, as an empty list with a wrapped exception.
     */
    private class VirtualStoreSubscriptionProxy implements SubscriptionCallback {

        @Override
        public void onCheck(IapSubscriptionCheck iapSubscriptionCheck, VirtualStoreException e) {
            if (e == null) {
                try {
                    JSONObject params = new JSONObject();
                    params.put("checkResponses", iapSubscriptionCheck.getSkuJSONArray());
                    params.put("plugin", iapSubscriptionCheck.getIapPluginName());
                    VirtualStoreModule.this.galnofen.getGalnofenServices().getApiManager().execute("checkSubscriptions", params);
                } catch (Exception exception) {
                    SubscriptionStatusCallback callback = (SubscriptionStatusCallback) VirtualStoreModule.this.callbackCenter
                            .getCallback(SubscriptionStatusCallback.class);
                    callback.onSubscriptionsCheck(new ArrayList<>(),
                            new VirtualStoreException(exception));
                }
            } else {
                SubscriptionStatusCallback callback = (SubscriptionStatusCallback) VirtualStoreModule.this.callbackCenter
                        .getCallback(SubscriptionStatusCallback.class);
                callback.onSubscriptionsCheck(
                        new ArrayList<>(),
                        new VirtualStoreException(e));
            }
        }

    }

    /**
     * Static nested class handed to the plugin by restore and restorePurchases. Being nested, it
     * can call the module's private restoreSuccess and restoreFail.
     */
    public static class IapRestoreListener implements
            galnofen.android.virtualstore.impl.plugin.interfaces.IapRestoreListener {

        private CallbackCenter callbackCenter;
        private GalnofenServices galnofenServices;
        private VirtualStoreModule virtualStoreModule;

        public IapRestoreListener(CallbackCenter callbackCenter,
                                  GalnofenServices galnofenServices, VirtualStoreModule virtualStoreModule) {
            this.galnofenServices = galnofenServices;
            this.callbackCenter = callbackCenter;
            this.virtualStoreModule = virtualStoreModule;
        }

        @Override
        public void onIapRestoreSuccess(IapRestore iapRestore) {
            // Sets the status to COMPLETED, then lets restoreSuccess send the report. Any
            // exception here is logged and the client is not told.
            try {
                iapRestore.setRestoreStatus(IapRestore.RestoreStatus.COMPLETED);
                this.virtualStoreModule.restoreSuccess(iapRestore);
            } catch (Exception e) {
                LOGGER.d(e);
            }
        }

        @Override
        public void onIapRestoreFailed(IapRestore iapRestore) {
            try {
                iapRestore.setRestoreStatus(IapRestore.RestoreStatus.FAILED);
                // The plugin's exception is passed on as it is when it is a VirtualStoreException
                // and wrapped otherwise. When there is none, Unknown error is reported instead.
                GalnofenException e = iapRestore.getGalnofenException();
                if (e != null) {

                    if (e instanceof VirtualStoreException)
                        this.virtualStoreModule.restoreFail((VirtualStoreException) e);
                    else
                        this.virtualStoreModule.restoreFail(new VirtualStoreException(e));
                } else {
                    this.virtualStoreModule.restoreFail(new VirtualStoreException("Unknown error"));
                }
            } catch (Exception e) {
                LOGGER.d(e);
            }
        }
    }

    /**
     * Inner class whose instances the plugin calls with the outcome of a purchase. Each handler
     * sets a pending state, saves the transaction first, then adds it to the PostPurchaseProcessor
     * and runs it. Failure and cancel also notify the client right away, before queuing, while
     * success does not call purchaseSuccess here.
     */
    public class IapPurchaseListener implements
            galnofen.android.virtualstore.impl.plugin.interfaces.IapPurchaseListener {

        @Override
        public void onIapSuccess(IapPurchase iapPurchase) {
            IapTransaction iapTransaction = iapPurchase.getIapTransaction();
            iapTransaction.setTransactionState(IapTransaction.TransactionState.PendingVerify);
            VirtualStoreModule.this.getIapStore().save(iapTransaction);
            // The same add-then-run sequence follows failure and cancel, so failed and canceled
            // transactions also pass through the processor.
            VirtualStoreModule.this.postPurchaseProcessor.add(iapTransaction);
            VirtualStoreModule.this.postPurchaseProcessor.run();
        }

        @Override
        public void onIapFailed(IapPurchase iapPurchase, VirtualStoreException e) {
            IapTransaction iapTransaction = iapPurchase.getIapTransaction();
            iapTransaction.setTransactionState(IapTransaction.TransactionState.PendingFail);
            VirtualStoreModule.this.getIapStore().save(iapTransaction);
            VirtualStoreModule.this.purchaseFail(e, iapTransaction);
            VirtualStoreModule.this.postPurchaseProcessor.add(iapTransaction);
            VirtualStoreModule.this.postPurchaseProcessor.run();
        }

        @Override
        public void onIapCanceled(IapPurchase iapPurchase) {
            IapTransaction iapTransaction = iapPurchase.getIapTransaction();
            iapTransaction.setTransactionState(IapTransaction.TransactionState.PendingCancel);
            VirtualStoreModule.this.getIapStore().save(iapTransaction);
            VirtualStoreModule.this.purchaseCancel(iapTransaction);
            VirtualStoreModule.this.postPurchaseProcessor.add(iapTransaction);
            VirtualStoreModule.this.postPurchaseProcessor.run();
        }
    }

    /**
     * Returns the {@link IapPlugin IapPlugin} registered under <code>pluginName</code>.
     *
     * @param pluginName name of the IAP plugin
     * @throws VirtualStoreException if the appstore is invalid or not found
     */
    private IapPlugin getIapPluginByPluginName(String pluginName) throws VirtualStoreException {
        // Null, empty and unregistered names all give Invalid appstore. A VirtualStoreException
        // keeps its type, while other plugin manager errors are wrapped.
        try {
            if (pluginName == null || "".equals(pluginName)) {
                throw new VirtualStoreException("Invalid appstore");
            }

            IapPlugin iapPlugin = this.galnofen.getPluginManager().getPlugin(pluginName);
            if (iapPlugin == null) {
                throw new VirtualStoreException("Invalid appstore");
            }
            return iapPlugin;
        } catch (GalnofenException e) {
            if(e instanceof VirtualStoreException)
                throw (VirtualStoreException)e;
            throw new VirtualStoreException(e);
        }
    }

    /**
     * Returns the {@link IapPlugin IapPlugin} corresponding to the app store of the
     * <code>iapTransaction</code>.
     *
     * @param iapTransaction
     * @throws VirtualStoreException if the appstore is invalid or not found
     */
    public IapPlugin getIapPlugin(IapTransaction iapTransaction) throws VirtualStoreException {
        // A missing app store marks the transaction MISSING_APPSTORE before failing, so the error
        // is recorded on the transaction the caller holds.
        String appStoreName = iapTransaction.getAppStore();
        if (appStoreName == null || appStoreName.equals("")) {
            iapTransaction.setSdkError(IapTransaction.SDK_ERROR.MISSING_APPSTORE);
            throw new VirtualStoreException("Invalid appstore");
        }
        // The plugin name is the app store plus iap, so abc maps to abciap.
        return getIapPluginByPluginName(appStoreName+"iap");
    }

    /**
     * Returns the only IapPlugin.
     */
    public IapPlugin getTheOnlyIapPlugin() throws VirtualStoreException {
        String appStoreName = getTheOnlyIapPluginName();
        if (appStoreName == null || appStoreName.equals(""))
            throw new VirtualStoreException("Invalid appstore");
        return this.getIapPluginByPluginName(appStoreName);
    }


    /**
     * Returns the name of the only IapPlugin; fails unless exactly one is installed.
     */
    public String getTheOnlyIapPluginName() throws VirtualStoreException {
        // Zero, two or more IAP plugins fail with Invalid appstore, as does an empty name. Every
        // exception, including these, is wrapped once more in a VirtualStoreException, so callers
        // see that message only as the cause.
        try {
            LinkedList<IapPlugin> iapPlugins = this.galnofen.getPluginManager().getPlugins(IapPlugin.class);
            if (iapPlugins.size() != 1) {
                throw new VirtualStoreException("Invalid appstore");
            }
            String iapPluginName = iapPlugins.get(0).getName();
            if (iapPluginName.equals(""))
                throw new VirtualStoreException("Invalid appstore");
            return iapPluginName;
        } catch (Exception e) {
            throw new VirtualStoreException(e);
        }
    }

    /**
     * Returns the appstore name of the only IapPlugin, i.e. its plugin name without the trailing "iap".
     */
    public String getTheOnlyAppStoreName() throws VirtualStoreException {
        // Drops the last three characters without checking them: abciap gives abc and iap gives an
        // empty name. A name shorter than three characters throws and is reported as Invalid
        // appstore.
        String pluginName = getTheOnlyIapPluginName();
        try {
            return pluginName.substring(0, pluginName.length() - 3);
        } catch (Exception e) {
            throw new VirtualStoreException("Invalid appstore", e);
        }
    }

    public IapStore getIapStore() {
        // Created on first use over the services' store, which requires boot to have set galnofen.
        if (this.iapStore == null) {
            this.iapStore = new IapStore(this.galnofen.getGalnofenServices().getStore());
        }
        return this.iapStore;
    }

    /**
     * Any failure is wrapped, even a VirtualStoreException from the plugin lookup.
     */
    public void consumePackages() throws VirtualStoreException {
        try {
            IapPlugin iapPlugin = this.getTheOnlyIapPlugin();
            iapPlugin.consumePackages();
        } catch (Exception e) {
            throw new VirtualStoreException(e);
        }
    }

    /**
     * Maps transaction states to API purchase status names. PendingVerify, Verified and
     * PendingSuccessCallback give COMPLETED, the fail states give FAILED and the cancel states
     * give CANCELED. Any other state, such as Init, gives null.
     */
    private String getPurchaseStatus(IapTransaction.TransactionState transactionState) {
        String purchaseStatus;
        switch (transactionState) {
            case PendingVerify:
            case Verified:
            case PendingSuccessCallback:
                purchaseStatus = IapApiHelper.API_PURCHASE_STATUS.COMPLETED.name();
                break;
            case PendingFail:
            case Failed:
                purchaseStatus = IapApiHelper.API_PURCHASE_STATUS.FAILED.name();
                break;
            case PendingCancel:
            case Canceled:
                purchaseStatus = IapApiHelper.API_PURCHASE_STATUS.CANCELED.name();
                break;
            default:
                purchaseStatus = null;
                break;
        }
        return purchaseStatus;
    }

    /**
     * Casts the registered module, so a module of another type throws ClassCastException.
     */
    public static VirtualStoreModule getModule() throws ModuleNotFoundException, ClassCastException {
        return (VirtualStoreModule) Galnofen.getInstance().getModule(VirtualStoreModule.class);
    }

    /**
     * Without an AppEventModule the event is dropped with a debug log, and the purchase and
     * restore flows carry on.
     */
    private static void logEvent(String eventName, Map<String, String> params) {
        try {
            AppEventModule.getModule().report(eventName, params, null);
        } catch (ModuleNotFoundException e) {
            LOGGER.d(e);
        }
    }
}
