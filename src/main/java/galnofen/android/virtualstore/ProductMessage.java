package galnofen.android.virtualstore;

import java.io.Serializable;
import java.util.ArrayList;

import galnofen.android.TextSupport;
import galnofen.android.message.Message;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;
import galnofen.android.util.annotations.AsurClass;

import org.json.JSONObject;

@AsurClass
public class ProductMessage extends Message implements TextSupport,	Serializable {
	private static final Logger log = new Logger(ProductMessage.class);
	
	private final ArrayList<ProductPackageBundle> productPackageBundles;
	
	public ProductMessage(JSONObject data, ArrayList<ProductPackageBundle> productPackageBundles) {
		super(data);
		this.productPackageBundles = productPackageBundles;
	}

	public ArrayList<ProductPackageBundle> getProductPackageBundles() {
		return productPackageBundles;
	}

	@Override
	public String toString() {
		// One line per bundle, each repeating the base message text. An empty bundle list gives an
		// empty string.
		String msg = "";
		
		for(ProductPackageBundle bundle : productPackageBundles) {
			msg += String.format("Product:%s qty:%s %s\n", bundle.getProduct().getProductId(), bundle.getQuantity(), super.toString());
		}
		
		return msg;
	}

	/**
	 * Get JSONObject which populates data from "body" with the first product's info,
	 * without the "text" entry.
	 * (Note that this method only works for the basic usage, which each product message carries one product.)
	 * 
	 * For example: A JSONObject would be:
	 * {
	 * 		"packageId":"test_postPrice",
	 * 		"text":"Thank you for your support! You get a birthday gift!",
	 * 		"product" :{
	 *     			"id":"coins_qty10_price300",
	 * 			"name":"300 Coins",
	 * 			"description":"this is description",
	 * 			"cargo":{"item_1":1,"item_2":2,"item_3":3,"item_4":4,"product_name":"coins_qty10_price300","user":"sample_user"}
	 * 		}
	 * }
	 * Then getParams() will return {
	 * 		"packageId":"test_postPrice",
	 * 		"product" :{
	 *     			"id":"coins_qty10_price300",
	 * 			"name":"300 Coins",
	 * 			"description":"this is description",
	 * 			"cargo":{"item_1":1,"item_2":2,"item_3":3,"item_4":4,"product_name":"coins_qty10_price300","user":"sample_user"}
	 * 		}
	 * }
	 * 
	 * @return the merged JSONObject
	 */
	private JSONObject getParams(){
		// A missing "body" falls back to a new empty object.
		final JSONObject body = JsonHelper.traverse(this.getData(), "body").asJSONObject(new JSONObject());
		final JSONObject prdJson = new JSONObject();
		
		// Only the first bundle is read. With no bundles, get(0) throws inside the anonymous
		// initializer, the exception is logged here, and "product" is left out of the result.
		try {
			prdJson.put("product", new JSONObject(){
				{ put("id", getProductPackageBundles().get(0).getProduct().getProductId()); }
				{ put("name", getProductPackageBundles().get(0).getProduct().getName()); }
				{ put("description", getProductPackageBundles().get(0).getProduct().getDescription()); }
				{ put("cargo", getProductPackageBundles().get(0).getProduct().getCargo()); }
			});
		} catch (Exception e) {
			log.d(e);
		}
		
		JSONObject json = JsonHelper.mergeJSONObject(body, prdJson);
		// "text" is dropped from the merged result, so it never appears even when body has it.
		json.remove("text");
		return json; 
	}
	
	@Override
	public String getText(String defaultString) {
		return JsonHelper.traverse(this.getData(), "body", "text")
				.asString(defaultString);
	}

	/**
	 * Return packageId in message payload
	 * @return
	 */
	public String getPackageId(){
		return JsonHelper.traverse(this.getData(), "body", "packageId").asString();
	}
}
