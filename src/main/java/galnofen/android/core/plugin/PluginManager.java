/*
 * Coordinates discovery and lazy loading of plugins, and caches each loaded, enabled instance by
 * plugin name. init() runs discovery, eagerly loads system and preload plugins, then notifies the
 * PluginMangerLifeCycleCallback on the system channel even when discovery failed. It runs again
 * whenever envars load or change. Lookups by name or by interface go through getPlugin(String),
 * which takes metadata from PluginDiscovery, loads through PluginLoader and stores the result in
 * pluginCache.
 */
package galnofen.android.core.plugin;

import java.util.HashMap;
import java.util.LinkedList;

import galnofen.android.GalnofenException;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.callback.Channel;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.core.plugin.interfaces.Plugin;
import galnofen.android.util.Logger;

/**
 * One manager manage the plugins, plugins framework, common methods for use of
 * plugins.
 */
public class PluginManager implements EnvarsLifecycleCallback {

    private static Logger log = new Logger(PluginManager.class);

    private PluginDiscovery pluginDiscovery;

    private PluginContext pluginContext;

    /**
     * Holds only plugins that loaded and were enabled at load time. init() does not clear it, so
     * instances survive re-discovery.
     */
    private HashMap<String, Plugin> pluginCache = new HashMap<String, Plugin>();

    public PluginManager(GalnofenContext galnofenContext,
            GalnofenServices galnofenServices, GalnofenDiscovery galnofenDiscovery)
            throws GalnofenException {
        pluginContext = new PluginContext(galnofenContext, galnofenServices);
        pluginDiscovery = new PluginDiscovery(pluginContext, galnofenDiscovery);
    }

    public synchronized void init() {
        try {
            pluginDiscovery.discover();
            preloadPlugins();
        } catch (GalnofenException e) {
            log.d(e);
        } finally {
            Channel systemCh = pluginContext.getGalnofenServices()
                    .getCallbackCenter().getChannelManager().getSystemChannel();
            PluginMangerLifeCycleCallback callback = pluginContext
                    .getGalnofenServices()
                    .getCallbackCenter()
                    .getCallback(PluginMangerLifeCycleCallback.class,
                            systemCh);
            // Runs in finally so listeners hear about every init, whether or not it succeeded.
            callback.onPluginManagerUpdate();
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Plugin> LinkedList<T> getPlugins(Class<?> interfaceCls)
            throws GalnofenException {
        LinkedList<PluginMetadata> metas = pluginDiscovery
                .getPluginsByInterface(interfaceCls);

        LinkedList<T> plugins = new LinkedList<T>();
        // Each plugin is loaded on demand. Failures are logged and skipped, and missing,
        // unloadable or now-disabled plugins are left out, so the result may be empty but is never
        // null.
        for (PluginMetadata meta : metas) {
            try {
                T plugin = (T) getPlugin(meta.getPluginName());
                if (plugin == null
                        || plugin.isEnabled() == false)
                    continue;
                plugins.add(plugin);
            } catch (Exception e) {
                log.d(e);
            }
        }
        return plugins;
    }

    @Override
    public synchronized void onEnvarsUpdate() {
        // re-init
        init();
    }

    @Override
    public synchronized void onEnvarsLoad() {
        // re-init
        init();
    }

    /**
     * Get plugin by plugin name directly.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T extends Plugin> T getPlugin(String pluginName)
            throws PluginException {
        try {
            Plugin plugin = null;
            // Only a cache miss does any work. A cached plugin is returned directly, without
            // checking again whether it is still enabled.
            if (pluginCache.containsKey(pluginName) == false) {
                T loadedPlugin = (T) pluginCache.get(pluginName);
                if (loadedPlugin != null)
                    return (T) pluginCache.get(pluginName);

                // discover metadata
                PluginMetadata meta = pluginDiscovery
                        .getMetadataByName(pluginName);

                // Unknown names, failed loads and disabled plugins return null rather than
                // throwing. Only unexpected exceptions are wrapped in PluginException.
                if (meta == null) {
                    log.w(new GalnofenException(
                            "Get Plugin failed, no pluginMetadata: "
                                    + pluginName + " "));
                    return (T) plugin;
                }

                // Builds a fresh instance each time it is reached, so a name that failed or was
                // disabled is retried on every call.
                loadedPlugin = getPlugin(meta);
                if (loadedPlugin == null) {
                    log.w(new GalnofenException("Get Plugin failed : "
                            + pluginName + " "));
                    return (T) plugin;
                }

                if (loadedPlugin.isEnabled() == false) {
                    log.w(new GalnofenException(
                            "Get Plugin failed, plugin is disabled: "
                                    + pluginName + " "));
                    return (T) plugin;
                }
                pluginCache.put(pluginName, loadedPlugin);

                log.d("plugin loaded: %s", pluginName);
            }
            plugin = pluginCache.get(pluginName);
            return (T) plugin;
        } catch (Exception e) {
            throw new PluginException("getPlugin failed", e);
        }
    }

    /**
     * Runs the loader on the calling thread. It returns null when the load failed or the plugin
     * was disabled, and the stored error is not passed on.
     */
    protected <T extends Plugin> T getPlugin(PluginMetadata pluginMetadata) {
        PluginLoader<T> loader = new PluginLoader<T>(pluginMetadata,
                pluginContext);
        loader.run();
        if (loader.pluginLoaded())
            return loader.getPlugin();
        return null;
    }

    public PluginContext getPluginContext() {
        return pluginContext;
    }

    /**
     * System plugins load before preload plugins. A plugin in both lists loads once, because the
     * second request hits the cache.
     */
    public void preloadPlugins() {

        for (PluginMetadata meta : pluginDiscovery.getSystemPlugins()) {
            try {
                getPlugin(meta.getPluginName());
            } catch (GalnofenException e) {
                log.d(e);
            }
        }

        for (PluginMetadata meta : pluginDiscovery.getPreloadPlugins()) {
            try {
                getPlugin(meta.getPluginName());
            } catch (GalnofenException e) {
                log.d(e);
            }
        }
    }

    /**
     * Only cached plugins are considered, so plugins that were never requested are absent.
     */
    public synchronized LinkedList<Plugin> getAllActivePlugin() {
        LinkedList<Plugin> activePlugins = new LinkedList<Plugin>();
        for (Plugin plugin : pluginCache.values()) {
            if (plugin.isEnabled())
                activePlugins.add(plugin);
        }
        return activePlugins;
    }
}
