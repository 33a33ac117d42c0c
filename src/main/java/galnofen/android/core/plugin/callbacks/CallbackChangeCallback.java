/*
 * Callback told when another GalnofenCallback is added or removed, receiving that callback itself.
 */
package galnofen.android.core.plugin.callbacks;

import galnofen.android.core.callback.GalnofenCallback;

public interface CallbackChangeCallback extends GalnofenCallback {
    public void onCallbackAdd(GalnofenCallback callback);
    
    public void onCallbackRemove(GalnofenCallback callback);
}
