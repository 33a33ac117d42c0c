/*
 * Inside the SDK, UnauthorizedAccessCallbackHandler implements it and deauthorizes the
 * application.
 */
package galnofen.android.app;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Told when the back end refuses the application's credential.
 */
public interface UnauthorizedAccessCallback extends GalnofenCallback {
    public void onAccessDeny();
}
