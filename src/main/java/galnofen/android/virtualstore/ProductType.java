/*
 * Lists the three kinds of product as enum constants in declared order.
 */
package galnofen.android.virtualstore;

import galnofen.android.util.annotations.AsurClass;

/**
 * The kind of a product; envars "c", "nc" and "s".
 */
@AsurClass
public enum ProductType {
	Consumable,
	NonConsumable,
	Subscription
}
