package galnofen.android.network;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.util.annotations.AsurClass;

/**
 * Callback interface to get changed network status.
 */
@AsurClass
public interface NetworkStatusChangeCallback extends GalnofenCallback {

    /**
     * Triggered when network status changed.
     *
     * @param networkStatus new {@link galnofen.android.network.NetworkStatus}
     */
    public void onNetworkStatusChange(NetworkStatus networkStatus);
}
