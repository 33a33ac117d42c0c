/*
 * Declares one notification for a packages update, which receives a VirtualStoreException as its
 * only argument.
 */
package galnofen.android.virtualstore.impl.callback;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.virtualstore.exception.VirtualStoreException;

/**
 * VirtualStore Packages Update Callback
 */
public interface VirtualStorePackagesUpdateCallback extends GalnofenCallback {
	
	void onPackagesUpdate(VirtualStoreException ex);

}
