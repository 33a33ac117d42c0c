/*
 * Handles the checkSubscriptions API method and tells SubscriptionStatusCallback which known
 * packages the server's reply lists as subscriptions. handleResponse walks checkResponses, looks
 * each appSku up under the module's single IAP plugin and collects the matches. Every path ends in
 * one onSubscriptionsCheck call, with a null error on success, or else an empty list and an
 * exception.
 */
package galnofen.android.virtualstore.impl.api;

import java.util.ArrayList;

import galnofen.android.GalnofenException;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BasicApiHandler;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.extensions.VirtualStoreModule;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;
import galnofen.android.virtualstore.ProductPackage;
import galnofen.android.virtualstore.ProductPackageBundle;
import galnofen.android.virtualstore.ProductType;
import galnofen.android.virtualstore.SubscriptionStatusCallback;
import galnofen.android.virtualstore.exception.VirtualStoreException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handle check subscriptions API response
 */
public class CheckSubscriptionsApiHandler extends BasicApiHandler implements ApiHandler {

	private static final Logger log = new Logger(CheckSubscriptionsApiHandler.class);

	private VirtualStoreModule module;
	
	private CallbackCenter callbackCenter;

	public CheckSubscriptionsApiHandler(VirtualStoreModule module, CallbackCenter callbackCenter) {
		this.module = module;
		this.callbackCenter = callbackCenter;
	}

	@Override
	public String getApiMethod() {
		return "checkSubscriptions";
	}

	@Override
	public void handleResponse(Api api, ApiPayload apiPayload) {
		ArrayList<ProductPackage> productPackages = new ArrayList<ProductPackage>();
		try {
			String iapPluginName = this.module.getTheOnlyIapPluginName();
			JSONObject checkResponsesParams = apiPayload.getApiParams().getParams();
			// A missing checkResponses entry is read as an empty array, which gives an empty list
			// and no error.
			JSONArray checkResponses = JsonHelper.traverse(checkResponsesParams, "checkResponses").asJSONArray(new JSONArray());
			for(int i=0; i<checkResponses.length(); i++){
				JSONObject checkResponse = checkResponses.optJSONObject(i);
				// Array elements that are not JSON objects are skipped.
				if(checkResponse != null){
					String packageId = checkResponse.optString("appSku");
					try {
						ProductPackage match = this.module.getPackage(iapPluginName, packageId);
						// A package counts only if it has at least one bundle and the product of
						// its first bundle is of Subscription type. An appSku listed twice is
						// added twice.
						if (match != null && match.getProductPackageBundles() != null && match.getProductPackageBundles().size() > 0
								&& match.getProductPackageBundles().get(0).getProduct().getType().equals(ProductType.Subscription)) {
							productPackages.add(match);
						}
					} catch (GalnofenException e) {
						// A failed lookup is logged and drops only that entry, and the rest of the
						// array is still processed.
						log.d(e);
					}
				}
			}
			this.getCallback().onSubscriptionsCheck(productPackages, null);
		}catch(VirtualStoreException vex){
			log.d(vex);
			// A VirtualStoreException raised in the outer block discards any matches gathered so
			// far and is passed on with an empty list.
			this.getCallback().onSubscriptionsCheck(new ArrayList<ProductPackage>(), vex);
		}
	} 

	@Override
	public void handleFailure(Api api, ApiPayload apiPayload) {
		this.getCallback().onSubscriptionsCheck(new ArrayList<ProductPackage>(), new VirtualStoreException("Server error"));
	}


	private SubscriptionStatusCallback getCallback() {
		return this.callbackCenter.getCallback(SubscriptionStatusCallback.class);
	}
}
