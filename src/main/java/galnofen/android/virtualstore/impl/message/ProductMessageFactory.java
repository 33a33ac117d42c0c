package galnofen.android.virtualstore.impl.message;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductMessageFactory {

	/**
	 * Builds a type "c" message in the single-product shape that ProductMessageHandler reads.
	 * Returns null only if a put fails.
	 */
	public static JSONObject createProductMessageJson(
			String productId, int quantity, JSONObject cargo, String source) {
		
		JSONObject root = new JSONObject(); 
		
		JSONObject body = new JSONObject();

		try {
			//create body
			body.put("qty", quantity);
			body.put("productId", productId);
			body.put("cargo", cargo == null ? new JSONObject() : cargo ); //if the cargo is not supplied, then it is empty JSON
			
			//create root
			root.put("ty", "c");
			root.put("body", body);
			root.put("src", source);
			
			return root;
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
		return null;
	}
}
