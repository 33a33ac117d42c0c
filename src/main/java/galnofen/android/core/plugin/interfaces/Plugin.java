/*
 * Contract that every plugin implements. It covers identity and state (name, version, enabled
 * flag), setup (init, the PluginContext and PluginMetadata it is handed, and its envars
 * namespace), and the same Activity lifecycle hooks that ActivityLifecycleCallback declares. Those
 * hooks are declared here directly, so a Plugin is not itself an ActivityLifecycleCallback.
 */
package galnofen.android.core.plugin.interfaces;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import galnofen.android.core.plugin.PluginContext;
import galnofen.android.core.plugin.PluginMetadata;

public interface Plugin {

    public String getName();

    public String getVersion();

    public boolean isEnabled();


    public void init();
    
    public void setPluginContext(PluginContext pluginContext);
    
    public String getEnvarsNamespace();
    
    public PluginMetadata getMetadata();
    public void setMetadata(PluginMetadata metadata);

    //ACTIVITY CALLBACKS
    public void onCreate(Activity engineActivity, Bundle savedInstonceState);
    
    public void onStart(Activity engineActivity);
    
    public void onStop(Activity engineActivity);

    public void onRestart(Activity engineActivity);
    
    public void onPause(Activity engineActivity);

    public void onResume(Activity engineActivity);

    public void onDestroy(Activity engineActivity);

    public void onSaveInstanceState(Bundle outState);
    
    public void onActivityResult(final Activity engineActivity, final int requestCode, final int resultCode, final Intent data);
}
