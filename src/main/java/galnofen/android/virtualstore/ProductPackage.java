/*
 * Holds one sellable package as values fixed by the constructor, plus one mutable slot for the app
 * store info, which stays null until setAppStoreInfo is called. Its cargo is exposed through the
 * CargoSupport interface. Nothing is checked or copied: the bundle list and the cargo and flags
 * objects are kept by reference, so later changes a caller makes to them show through the getters.
 */
package galnofen.android.virtualstore;

import java.util.ArrayList;

import galnofen.android.CargoSupport;
import galnofen.android.util.annotations.AsurClass;

import org.json.JSONObject;

/**
 * A package the game sells: its products with quantities, as defined in envars, plus the app
 * store's info once the store plugin has it.
 */
@AsurClass
public class ProductPackage implements CargoSupport {

	private final String packageId;
	/**
	 * The same list the caller passed in; getProductPackageBundles returns it as is, so it can be
	 * modified from outside.
	 */
	private final ArrayList<ProductPackageBundle> productPackageBundles;
	private final String name;
	private final String description;
	private final String formattedPrice;
	private final String image;
	private final String section;
	private final long duration;
	private final JSONObject cargo;
	private final boolean visible;
	private final int order;
	private final JSONObject flags;
	private final boolean virtualQuantity;
	private final ProductPackagePrice price;
	/**
	 * The only non-final field; it can be set more than once, the last call winning, and it can be
	 * set back to null.
	 */
	private AppStoreInfo appStoreInfo;

	/**
	 * Each argument is stored unchanged, and null is accepted for every object parameter.
	 */
	public ProductPackage(String packageId, ArrayList<ProductPackageBundle> productPackageBundles, String name,
			String description, String formattedPrice, String image, String section, long duration, JSONObject cargo,
			boolean visible, int order, JSONObject flags, boolean virtualQuantity, ProductPackagePrice price) {
		this.packageId = packageId;
		this.productPackageBundles = productPackageBundles;
		this.name = name;
		this.description = description;
		this.formattedPrice = formattedPrice;
		this.image = image;
		this.section = section;
		this.duration = duration;
		this.cargo = cargo;
		this.visible = visible;
		this.order = order;
		this.flags = flags;
		this.virtualQuantity = virtualQuantity;
		this.price = price;
	}

	public String getPackageId() {
		return packageId;
	}

	public ArrayList<ProductPackageBundle> getProductPackageBundles() {
		return productPackageBundles;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getFormattedPrice() {
		return formattedPrice;
	}

	public String getImage() {
		return image;
	}

	public String getSection() {
		return section;
	}

	public long getDuration() {
		return duration;
	}

	@Override
	public JSONObject getCargo() {
		return cargo;
	}

	public boolean isVisible() {
		return visible;
	}

	public int getOrder() {
		return order;
	}

	public JSONObject getFlags() {
		return flags;
	}

	public boolean isVirtualQuantity() {
		return virtualQuantity;
	}

	public ProductPackagePrice getPrice() {
		return price;
	}

	public AppStoreInfo getAppStoreInfo() {
		return appStoreInfo;
	}

	public void setAppStoreInfo(AppStoreInfo appStoreInfo) {
		this.appStoreInfo = appStoreInfo;
	}
}
