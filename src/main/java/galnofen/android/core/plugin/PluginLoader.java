/*
 * Instantiates one plugin from its metadata, binds it to the plugin context, and initialises it
 * only if its envars enable it. run() does the whole load synchronously. Afterwards
 * pluginLoaded(), getPlugin() and getError() report the outcome, so they are meaningful only once
 * run() has returned.
 */
package galnofen.android.core.plugin;

import java.lang.reflect.Constructor;

import galnofen.android.GalnofenException;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.plugin.interfaces.Plugin;
import galnofen.android.core.plugin.interfaces.SystemPlugin;
import galnofen.android.core.services.Envars;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginLoader<T extends Plugin> implements Runnable {

    private static Logger log = new Logger(PluginLoader.class);

    private final PluginMetadata metadata;

    private final PluginContext context;

    private T plugin;

    /**
     * Holds whatever the load threw. It stays null for a plugin that loaded or was merely
     * disabled.
     */
    private Throwable exception;

    /**
     * True only when the plugin was enabled and init() returned. A disabled plugin leaves it
     * false, so PluginManager treats that like a failed load.
     */
    private boolean isDone;

    public PluginLoader(PluginMetadata metadata, PluginContext context) {
        this.metadata = metadata;
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    private void load() {
        try {
            // Requires a public no-argument constructor; if there is none, getConstructor throws
            // and the error is stored.
            Constructor<? extends Plugin> cons = metadata
                    .getPluginClass().getConstructor();

            Object instance = cons.newInstance();
            if (Plugin.class.isInstance(instance) == false)
                throw new GalnofenException("Plugin is not a subclass of interface "
                        + Plugin.class.getName());

            Plugin plugin = (Plugin) instance;

            // Set before the enabled check because isPluginEnabled reads the namespace through
            // plugin.getMetadata().
            plugin.setPluginContext(this.context);
            plugin.setMetadata(metadata);

            if (isPluginEnabled(plugin)) {
                plugin.init();

                // if plugin is a callback itself, auto register
                if (plugin instanceof GalnofenCallback) {
                    context.getGalnofenServices().getCallbackCenter()
                            .addCallback(
                                    (GalnofenCallback) plugin,
                                    context.getGalnofenServices()
                                            .getCallbackCenter()
                                            .getChannelManager()
                                            .getSystemChannel());
                }

                this.plugin = (T) plugin;
                isDone = true;
            }
        } catch (Throwable e) {
            // Every failure, including one thrown by init(), is recorded here instead of leaving
            // run().
            log.d(new GalnofenException(e));
            exception = e;
        }

    }

    public boolean pluginLoaded() {
        return isDone;
    }

    public T getPlugin() {
        return plugin;
    }

    public Throwable getError() {
        return exception;
    }

    @Override
    public void run() {
        load();
    }

    public boolean isPluginEnabled(Plugin plugin) {

        Envars envars = context.getEnvars();
        // A non-system plugin needs settings under its namespace to be enabled at all, while a
        // system plugin is always considered. For both, an absent "enabled" flag means true.
        boolean hasEnvars = envars
                .hasEnvarsWithName(plugin.getMetadata().getEnvarsNamespace());
        if (plugin instanceof SystemPlugin)
            hasEnvars = true;
        return hasEnvars ? getPluginEnvars(plugin).optBoolean("enabled", true)
                : false;
    }

    private JSONObject getPluginEnvars(Plugin plugin) {
        Envars envars = context.getEnvars();
        JSONObject pluginEnvars = envars.getJson(plugin.getMetadata()
                .getEnvarsNamespace());
        // A system plugin with no stored JSON falls back to its own defaults. If those throw or
        // are null, an empty object is used, which leaves the plugin enabled.
        if (envars.hasJson(plugin.getMetadata().getEnvarsNamespace()) == false
                && plugin instanceof SystemPlugin) {
            pluginEnvars = null;
            try {
                pluginEnvars = ((SystemPlugin) plugin).getDefaultEnvars();
            } catch (JSONException e) {
            }
        }
        if (pluginEnvars == null)
            pluginEnvars = new JSONObject();

        return pluginEnvars;
    }
}
