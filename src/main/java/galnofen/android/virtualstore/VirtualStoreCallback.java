/*
 * Reports query results to the app in two callbacks, one carrying product packages and one
 * carrying products, each paired with an exception argument for the failure case.
 */
package galnofen.android.virtualstore;

import java.util.List;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.util.annotations.AsurClass;
import galnofen.android.virtualstore.exception.VirtualStoreException;

/**
 * Told the result of a package or product query; the exception is null on success.
 */
@AsurClass
public interface VirtualStoreCallback extends GalnofenCallback {

	public void onProductPackagesQuery(List<ProductPackage> productPackages, VirtualStoreException e);

	public void onProductsQuery(List<Product> products, VirtualStoreException e);
}
