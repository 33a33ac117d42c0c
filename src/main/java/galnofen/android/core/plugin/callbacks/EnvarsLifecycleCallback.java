/*
 * Callback with separate argument-free hooks for when envars are loaded and when they are updated.
 */
package galnofen.android.core.plugin.callbacks;

import galnofen.android.core.callback.GalnofenCallback;

public interface EnvarsLifecycleCallback extends GalnofenCallback {
    public void onEnvarsLoad();
    
    public void onEnvarsUpdate();
}
