/*
 * Callback that receives the Google advertising identifier as a string.
 */
package galnofen.android.core.plugin.callbacks;

import galnofen.android.core.callback.GalnofenCallback;

public interface GoogleAdvertiserIdCallback extends GalnofenCallback {
    public void onGoogleAdvertiserIdReceived(final String googleAdId);
}
