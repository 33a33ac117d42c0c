/*
 * Neither method carries an owner, so a listener learns only that the event happened.
 */
package galnofen.android.appstate.impl;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Internal, on the system channel: a restore has been applied, and the next backup may go.
 */
public interface AppStateStatusCallback extends GalnofenCallback {

    public void onRestoreFinish();

    public void handleNextBackup();
}
