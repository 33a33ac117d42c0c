/*
 * Pairs one product with a quantity without checking it, so zero or negative counts are kept as
 * given. Serializing a bundle also serializes its Product field.
 */
package galnofen.android.virtualstore;

import java.io.Serializable;

import galnofen.android.util.annotations.AsurClass;

/**
 * A product and its quantity within a package or a product message.
 */
@AsurClass
public class ProductPackageBundle implements Serializable {

	private final Product product;
	private final int quantity;

	public ProductPackageBundle(Product product, int quantity) {
		this.product = product;
		this.quantity = quantity;
	}

	public Product getProduct() {
		return product;
	}

	public int getQuantity() {
		return quantity;
	}
}
