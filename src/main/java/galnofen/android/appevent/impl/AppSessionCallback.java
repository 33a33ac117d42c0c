/*
 * The method has no arguments, so a listener learns only that a session began.
 */
package galnofen.android.appevent.impl;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Told on the system channel when AppeventPlugin starts a new session.
 */
public interface AppSessionCallback extends GalnofenCallback {
    public void onNewSessionStart();
}
