/*
 * Reports store outcomes to the app in two callbacks: one for a single purchased package and one
 * for the list of packages a restore returned, each paired with an exception argument.
 */
package galnofen.android.virtualstore;

import java.util.List;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.util.annotations.AsurClass;
import galnofen.android.virtualstore.exception.VirtualStoreException;

/**
 * Told the outcome of a purchase or a restore; the exception is null on success.
 */
@AsurClass
public interface PurchaseStatusCallback extends GalnofenCallback {

	public void onProductPackagePurchase(ProductPackage productPackage, VirtualStoreException e);

	public void onProductPackagesRestore(List<ProductPackage> productPackages, VirtualStoreException e);
}
