/*
 * Listener contract, typed as a GalnofenCallback, for receiving ProductMessage instances.
 */
package galnofen.android.virtualstore;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.util.annotations.AsurClass;

@AsurClass
public interface ProductMessageCallback extends GalnofenCallback {

	public void onProductMessageReceive(ProductMessage message);
	
}
