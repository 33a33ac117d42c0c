/*
 * Turns an incoming message into a list of product and quantity bundles and delivers them as a
 * ProductMessage to the ProductMessageCallback. The body holds either a "products" array or a
 * single "productId". If a callback is registered, delivery is posted to the services' handler.
 * Otherwise the call is recorded in a BufferedProxy, and onCallbackAdd replays it once a matching
 * callback is added.
 */
package galnofen.android.virtualstore.impl.handler;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;

import galnofen.android.GalnofenException;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.callback.BufferedProxy;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.messages.MessageHandler;
import galnofen.android.core.messages.handler.BaseMessageHandler;
import galnofen.android.core.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.extensions.VirtualStoreModule;
import galnofen.android.util.JsonHelper;
import galnofen.android.virtualstore.Product;
import galnofen.android.virtualstore.ProductMessage;
import galnofen.android.virtualstore.ProductMessageCallback;
import galnofen.android.virtualstore.ProductPackageBundle;
import galnofen.android.virtualstore.exception.VirtualStoreProductNotFoundException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles product messages. Invocations are buffered until a ProductMessageCallback is added.
 *
 */
public class ProductMessageHandler extends BaseMessageHandler implements MessageHandler, CallbackChangeCallback {

	private final VirtualStoreModule module;
	/**
	 * Holds the onProductMessageReceive calls recorded while no callback was registered. They are
	 * only released by flushToInstance in onCallbackAdd.
	 */
	private BufferedProxy bufferedProxy;
	
	public ProductMessageHandler(GalnofenServices services, VirtualStoreModule module) {
		super(services);
		this.module = module;
		this.bufferedProxy = new BufferedProxy(ProductMessageCallback.class);
	}
	
	@Override
	public String getMessageType() {
		return "c";
	}

	@Override
	public void handleMessage(JSONObject msg) {
		try {	
			ArrayList<ProductPackageBundle> products = new ArrayList<ProductPackageBundle>();
			JSONArray productsArray = JsonHelper.traverse(msg, "body", "products").asJSONArray();
			
			// Without a "products" array the body is read in its single-product form below.
			if (productsArray != null) {
				for (int i = 0; i < productsArray.length(); i++) {
					JSONObject json = productsArray.optJSONObject(i);
					
					if (json != null) {
						String productId= json.optString("productId");
						Product product = module.getProduct(productId);
						
						// In the array form an unknown product is only logged and skipped, so the
						// message is still delivered with the remaining bundles, possibly with an
						// empty list.
						if (product == null) {
							logger.w(new VirtualStoreProductNotFoundException(String.format("Product %s not found", productId)));
						}
						else {
							// optInt yields 0 when "qty" is absent or not a number.
							int quantity= json.optInt("qty");
							products.add(new ProductPackageBundle(product, quantity));
						}
					}
				}
			}
			else {
				String productId = JsonHelper.traverse(msg, "body", "productId").asString();
				Product product = module.getProduct(productId);
				
				if (product == null) {
					// In the single-product form an unknown id ends handling here, and nothing is
					// delivered or buffered for this message.
					throw new VirtualStoreProductNotFoundException(String.format("Product %s not found", productId));
				}
				else {
					int quantityResult = 0;
					// Each lookup gets the previous result as its fallback, so a present "qty"
					// overrides "credits". For example {credits: 5, qty: 2} gives 2, {credits: 5}
					// gives 5, and neither gives 0.
					quantityResult = JsonHelper.traverse(msg, "body", "credits").asInt(quantityResult);
					quantityResult = JsonHelper.traverse(msg, "body", "qty").asInt(quantityResult);
					
					products.add(new ProductPackageBundle(product, quantityResult));
				}
			}
			
			final ProductMessage productBundleMessage = new ProductMessage(msg, products);
			

			if (getGalnofenServices().getCallbackCenter().hasCallback(ProductMessageCallback.class)) {
				final ProductMessageCallback productMessageCallback;
				productMessageCallback = getGalnofenServices().getCallbackCenter().getCallback(ProductMessageCallback.class);
				
				// The callback runs later on the services' handler, not on the thread that handled
				// the message.
				getGalnofenServices().getHandler().post(new Runnable(){
					@Override
					public void run() {
						productMessageCallback.onProductMessageReceive(productBundleMessage);
					}
				});
			}
			else {
				
				try {
					// The method is looked up by reflection so the call can be recorded now and
					// replayed later. If this fails, the message is logged and dropped.
					Method m = ProductMessageCallback.class.getMethod("onProductMessageReceive", ProductMessage.class); 
					Serializable[] args = new Serializable[]{productBundleMessage};
					
					bufferedProxy.cacheInvocation(m,args);
				}
				catch (Exception e) {
					logger.w(e);
				}
			}

		}
		catch (GalnofenException ex) {
			logger.w(ex);
		}
	}

	@Override
	public void onCallbackAdd(GalnofenCallback callback) {
		// Only ProductMessageCallback instances receive the buffered calls; other callbacks are
		// ignored.
		if(callback instanceof ProductMessageCallback) {
			this.bufferedProxy.flushToInstance(callback);
		}
	}

	@Override
	public void onCallbackRemove(GalnofenCallback callback) {
	}
}
