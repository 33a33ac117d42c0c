/*
 * Callback given the Application instance when the application is created.
 */
package galnofen.android.core.plugin.callbacks;

import android.app.Application;

import galnofen.android.core.callback.GalnofenCallback;

public interface ApplicationLifecycleCallback extends GalnofenCallback {
    public void onApplicationCreate(Application application);
}
