/*
 * Each method names the owner whose state moved, so one listener can serve several owners. An
 * AppStateBackupConflictException argument tells a conflict apart from other backup failures.
 */
package galnofen.android.appstate;

import galnofen.android.appstate.exception.AppStateBackupException;
import galnofen.android.appstate.exception.AppStateRestoreException;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.util.annotations.AsurClass;

/**
 * Told when an owner's app state was backed up to or restored from the back end; a null exception
 * means success. Looked up on the owner's channel, then the default and system channels.
 */
@AsurClass
public interface AppStateCallback extends GalnofenCallback {

    public void onAppStateBackup(String owner, AppStateBackupException e);

    public void onAppStateRestore(String owner, AppStateRestoreException e);
}
