/*
 * Holds, in final fields, one discovered plugin's class, directly declared interfaces, annotation
 * version, the envars key it was registered under, and its plugin name. PluginDiscovery creates it
 * and indexes it by name and interface, and PluginLoader and PluginManager read it.
 */
package galnofen.android.core.plugin;

import java.util.List;

import galnofen.android.core.plugin.interfaces.Plugin;

public class PluginMetadata {

    private final Class<? extends Plugin> clz;
    private final List<Class<?>> interfaces;
    private final String pluginVersion;
    /**
     * The full envars key, for example "analytics:stats", not just the plugin name.
     */
    private final String envarsNamespace;
    private final String pluginName;

    public Class<? extends Plugin> getPluginClass() {
        return this.clz;
    }
    public List<Class<?>> getInterfaces() {
        return this.interfaces;
    }
    public String getPluginVersion() {
        return this.pluginVersion;
    }
    public String getEnvarsNamespace() {
        return this.envarsNamespace;
    }
    public String getPluginName() {
        return this.pluginName;
    }
    public PluginMetadata(Class<? extends Plugin> clz, List<Class<?>> interfaces, String pluginVersion, String envarsNamespace, String pluginName) {
        this.clz = clz;
        this.interfaces = interfaces;
        this.pluginVersion = pluginVersion;
        this.envarsNamespace = envarsNamespace;
        this.pluginName = pluginName;
    }
}
