package galnofen.android.appversioncheck;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.util.annotations.AsurClass;

/**
 * Callback for checking the app version
 * 
 */
@AsurClass
public interface AppVersionCallback extends GalnofenCallback {
    /**
     * Callback event when new version is available
     * 
     * @param newAppVersion Information about the new version
     */
    public void onNewAppVersionAvailable(NewAppVersion newAppVersion);
}
