/*
 * Keeps a package price as two plain strings, value and currency, with no parsing or validation,
 * so a malformed amount passes through unchanged.
 */
package galnofen.android.virtualstore;

import galnofen.android.util.annotations.AsurClass;

/**
 * A package's price from envars: value and currency.
 */
@AsurClass
public class ProductPackagePrice {

	private final String value;
	private final String currency;

	public ProductPackagePrice(String value, String currency) {
		this.value = value;
		this.currency = currency;
	}

	public String getValue() {
		return value;
	}

	public String getCurrency() {
		return currency;
	}
}
