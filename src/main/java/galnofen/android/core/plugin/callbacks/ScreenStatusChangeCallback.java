/*
 * Callback told of screen changes; true means the screen is on.
 */
package galnofen.android.core.plugin.callbacks;

import galnofen.android.core.callback.GalnofenCallback;

public interface ScreenStatusChangeCallback extends GalnofenCallback {
    public void onScreenStatusChange(boolean screenOn);
}
