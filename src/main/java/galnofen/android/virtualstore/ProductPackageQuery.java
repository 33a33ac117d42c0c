/*
 * Builds a query filter fluently: each call appends to its list and returns the same object, so
 * calls chain and repeated calls add up. Duplicates and null elements are kept, and passing a null
 * array makes Arrays.asList throw.
 */
package galnofen.android.virtualstore;

import java.util.ArrayList;
import java.util.Arrays;

import galnofen.android.util.annotations.AsurClass;

/**
 * Narrows a package query by ids and sections; an empty list means no filter.
 */
@AsurClass
public class ProductPackageQuery {

	private final ArrayList<String> packageIds = new ArrayList<String>();
	private final ArrayList<String> sections = new ArrayList<String>();

	public ProductPackageQuery packageIds(String... ids) {
		packageIds.addAll(Arrays.asList(ids));
		return this;
	}

	public ProductPackageQuery sections(String... names) {
		sections.addAll(Arrays.asList(names));
		return this;
	}

	public ArrayList<String> getPackageIds() {
		return packageIds;
	}

	public ArrayList<String> getSections() {
		return sections;
	}
}
