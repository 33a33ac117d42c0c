/*
 * Declares two notifications, one for when the virtual store becomes ready and one for when it is
 * not.
 */
package galnofen.android.virtualstore.impl.callback;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * VirtualStore Module life cycle callback
 */
public interface VirtualStoreModuleLifeCycleCallback extends GalnofenCallback {
    
    void onVirtualStoreReady();
    
    void onVirtualStoreNotReady();

}
