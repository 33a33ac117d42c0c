/*
 * A GalnofenCallback, so listeners are found by interface through the SDK's callback channels.
 */
package galnofen.android.app;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Told of the previous launch time, the launch count and whether a day has passed since the
 * previous launch.
 */
public interface AppLaunchCallback extends GalnofenCallback {
    public void onAppLaunch(long lastLaunchTs, long launchCount, boolean isOneDateAfterLastLaunch);
}
