/*
 * Callback that PluginManager fires after each init, whether or not discovery succeeded.
 */
package galnofen.android.core.plugin;

import galnofen.android.core.callback.GalnofenCallback;

public interface PluginMangerLifeCycleCallback extends GalnofenCallback {

    void onPluginManagerUpdate();
}
