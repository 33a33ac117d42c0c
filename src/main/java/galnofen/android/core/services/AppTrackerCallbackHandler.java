/*
 * Replays this run's launch data to each AppLaunchCallback as it is added. A callback added at any
 * time therefore still gets the previous launch time, the launch count and the later-day flag
 * computed by AppTracker.
 */
package galnofen.android.core.services;

import galnofen.android.app.AppLaunchCallback;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.plugin.callbacks.CallbackChangeCallback;

public class AppTrackerCallbackHandler implements CallbackChangeCallback {
    private final AppTracker appTracker;

    public AppTrackerCallbackHandler(final AppTracker appTracker) {
        this.appTracker = appTracker;
    }

    @Override
    public void onCallbackAdd(GalnofenCallback callback) {
        if (callback instanceof AppLaunchCallback) {
            // Anything the callback throws is swallowed here and never reaches the caller.
            try {
                final AppLaunchCallback launchCb = (AppLaunchCallback) callback;
                launchCb.onAppLaunch(this.appTracker.getLastLaunchTs(), this.appTracker.getLaunchCount(), this.appTracker.isOneDateAfterLastlaunch());
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onCallbackRemove(GalnofenCallback callback) {
    }
}
