/*
 * Holds a product's fixed details and a JSON cargo parsed from a raw string. The parsed cargo is
 * transient, so Java serialization keeps only rawCargo, and getCargo parses it again on demand.
 */
package galnofen.android.virtualstore;

import android.net.Uri;

import java.io.Serializable;

import galnofen.android.CargoSupport;
import galnofen.android.util.Logger;
import galnofen.android.util.annotations.AsurClass;

import org.json.JSONException;
import org.json.JSONObject;

@AsurClass
public class Product implements CargoSupport, Serializable {

	private static Logger	logger					= new Logger(Product.class);
	
	private final String	productId;
	private final ProductType	type;
	private final String	name;
	private final String	description;
	private final String	image;
	private String	rawCargo;
	/**
	 * Null after deserialization or after a failed parse; getCargo rebuilds it from rawCargo.
	 */
	private transient JSONObject cargo;

	public Product(String productId, ProductType type,
			String name, String description, String image, String rawCargo) {
		this.productId = productId;
		this.type = type;
		this.name = name;
		this.description = description;
		this.image = image;
		this.rawCargo = rawCargo;
		try {
			// A parse failure is only logged. The constructor still completes, and cargo stays
			// null.
			this.cargo = new JSONObject(rawCargo);
		} catch (JSONException e) {
			logger.d(e);
		}
	}
	
	public Uri getImage() {
		Uri uri;
		try{
			// Any parse exception gives null instead of reaching the caller.
			uri = Uri.parse(image);
		}catch (Exception e) {
			logger.d("Error : can not parse uri :" + image);
			uri = null;
		}
		return uri;	
	}

	public String getProductId() {
		return productId;
	}

	public ProductType getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public JSONObject getCargo() {
		// Parses again whenever cargo is null. A failure is logged and null is returned, and the
		// next call tries the parse again.
		if(this.cargo == null) {
			try {
				this.cargo = new JSONObject(rawCargo);
			} catch (JSONException e) {
				logger.d(e);
			}
		}
		return cargo;
	}

}
