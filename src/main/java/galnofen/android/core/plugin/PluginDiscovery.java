/*
 * Builds the plugin registry from environment variables and a class map. discover() flattens the
 * envars, copies the class map from GalnofenDiscovery into allPlugins, then resolves every
 * top-level envars key and a derived name for every SystemPlugin class through
 * discoverAndRegisterPluginMetadata. That method checks each class's Plugin annotation, dependency
 * class and OS range, then fills the name registry, the per-interface lists and the system and
 * preload lists. PluginManager reads these through the getters. scanPluginClasses must run before
 * any key is resolved, because every lookup goes through allPlugins.
 */
package galnofen.android.core.plugin;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import dalvik.system.DexClassLoader;
import dalvik.system.PathClassLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import galnofen.android.GalnofenException;
import galnofen.android.core.plugin.interfaces.Plugin;
import galnofen.android.core.plugin.interfaces.SystemPlugin;
import galnofen.android.core.services.Envars;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plugin Discovery by introspection.
 */
public class PluginDiscovery {

    private static final Logger log = new Logger(PluginDiscovery.class);

    /**
     * Replaced on every discover() by the map from galnofenDiscovery. Lookups use keys of the form
     * "<Capitalised>Plugin", built in discoverAndRegisterPluginMetadata.
     */
    private HashMap<String, Class<? extends Plugin>> allPlugins = new HashMap<String, Class<? extends Plugin>>();

    /**
     * Keyed by plugin name, which is the part after ':' in an envars key, or the whole key. It is
     * never cleared, so entries from an earlier discover() stay, and a name already present is
     * returned without checks.
     */
    private final HashMap<String, PluginMetadata> pluginRegistry = new HashMap<String, PluginMetadata>();
    /**
     * Maps an interface's fully qualified name to the metadata of each registered plugin whose
     * class directly declares it. A metadata object appears at most once per list.
     */
    private final HashMap<String, LinkedList<PluginMetadata>> interfaceRegistry = new HashMap<String, LinkedList<PluginMetadata>>();
    /**
     * Metadata whose annotation sets preload, in registration order. Entries are appended on
     * registration and never removed.
     */
    private final LinkedList<PluginMetadata> preloadPlugins = new LinkedList<PluginMetadata>();
    private final LinkedList<PluginMetadata> systemPlugins = new LinkedList<PluginMetadata>();
    private PluginContext pluginContext;
    private final GalnofenDiscovery galnofenDiscovery;

    public PluginDiscovery(PluginContext pluginContext,
            GalnofenDiscovery galnofenDiscovery) throws GalnofenException {
        if (pluginContext == null && galnofenDiscovery == null)
            throw new GalnofenException(
                    "Illegal Operation, plugin context or galnofenDiscovery is null");

        this.pluginContext = pluginContext;
        this.galnofenDiscovery = galnofenDiscovery;
    }

    /**
     * Returns the live registry list, or a new unstored empty list when no plugin declares the
     * interface, so callers never get null.
     */
    public LinkedList<PluginMetadata> getPluginsByInterface(
            Class<?> interfaceCls) {
        LinkedList<PluginMetadata> list = interfaceRegistry.get(interfaceCls
                .getName());
        if (list == null)
            list = new LinkedList<PluginMetadata>();

        return list;
    }

    public PluginMetadata getMetadataByName(String pluginName) {
        return pluginRegistry.get(pluginName);
    }

    public LinkedList<PluginMetadata> getPreloadPlugins() {
        return preloadPlugins;
    }

    public void discover() throws GalnofenException {

        log.d("#DISCOVERY START");

        Envars env = pluginContext.getEnvars();

        /*
         * Discovery with envars, we combine galnofen level envars
         */
        JSONObject envars = env.getEnvars();

        // Its plugins object is lifted to top level below, so keys inside it resolve like any
        // other plugin key.
        JSONObject galnofenNamespaceEnvars = envars.optJSONObject("galnofen");
        // Defaults to an empty object so the merge below has an input when galnofen.plugins is
        // absent.
        JSONObject galnofenSystem = new JSONObject();
        if (galnofenNamespaceEnvars != null
                && galnofenNamespaceEnvars.has("plugins")) {
            galnofenSystem = galnofenNamespaceEnvars.optJSONObject("plugins");
        }

        JSONObject flattenedEnvars = new JSONObject();

        // Both the whole envars object and galnofen.plugins go into one object through JsonHelper.
        // Its top-level names become the candidate plugin keys.
        flattenedEnvars = JsonHelper.mergeJSONObject(flattenedEnvars, envars);
        flattenedEnvars = JsonHelper.mergeJSONObject(flattenedEnvars,
                galnofenSystem);
        // "galnofen" is dropped so the namespace itself is not tried as a plugin key. Its plugin
        // entries survive through the merge above.
        flattenedEnvars.remove("galnofen");

        // Must run before the loops below, which look classes up in allPlugins.
        scanPluginClasses();

        JSONArray names = flattenedEnvars.names();
        if (names != null) {
            for (int i = 0; i < names.length(); i++) {

                try {
                    // Each key is tried on its own. A key with no matching class just returns
                    // null. A missing annotation, unresolved dependency, unsupported OS version or
                    // empty key (charAt(0) throws) is only logged, so the remaining keys still
                    // resolve.
                    String key = names.optString(i, "");
                    discoverAndRegisterPluginMetadata(key);
                } catch (Exception e) {
                    log.d(e);
                }
            }
        }

        // System plugins register even without an envars key. One already registered from envars
        // comes back from the registry unchanged.
        ArrayList<Class<? extends Plugin>> pluginClzs = new ArrayList<Class<? extends Plugin>>(
                galnofenDiscovery.getPluginClasses().values());

        Iterator<Class<? extends Plugin>> pluginIterator = pluginClzs
                .iterator();
        while (pluginIterator.hasNext()) {
            Class<? extends Plugin> pluginClz = pluginIterator.next();
            if (SystemPlugin.class.isAssignableFrom(pluginClz)) {
                try {
                    // The name is the part of the simple name before "Plugin", with its first
                    // letter lowercased. For example "AnalyticsPlugin" gives "analytics" and
                    // "CrashReportPlugin" "crashReport", which map back to the class when looked up.
                    String systemPluginName = pluginClz.getSimpleName().split(
                            "Plugin")[0];
                    systemPluginName = Character.toLowerCase(systemPluginName.charAt(0))
                            + systemPluginName.substring(1);
                    discoverAndRegisterPluginMetadata(systemPluginName);
                } catch (Exception e) {
                    log.d(e);
                }
            }
        }

        log.d("#DISCOVERY END");
    }

    /**
     * Protected, so a subclass can override it; the default only refreshes allPlugins from
     * GalnofenDiscovery.
     */
    protected void scanPluginClasses() {
        allAvailablePlugins();
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Class<? extends Plugin>> allAvailablePlugins() {

        allPlugins = galnofenDiscovery.getPluginClasses();
        return allPlugins;
    }

    @SuppressWarnings("unchecked")
    private LinkedList<Class<?>> getClassInterface(
            Class<? extends Plugin> pluginClass) {
        // getInterfaces() returns only the interfaces this class itself declares, not those of
        // superclasses or super-interfaces. A plugin is therefore indexed only under interfaces
        // its own class names.
        LinkedList<Class<?>> list = new LinkedList<Class<?>>();

        Class<?>[] clss = pluginClass.getInterfaces();

        for (Class<?> interfaceClass : clss) {
            list.add(interfaceClass);
        }

        return list;
    }

    /**
     * Get metadata via annotation
     */
    @SuppressWarnings("unchecked")
    private PluginMetadata discoverAndRegisterPluginMetadata(String key)
            throws GalnofenException {

        /*
         * searching by simple name
         */
        String[] keyArr = key.split(":");

        String clsName;
        String pluginName;

        // For example "analytics:stats" gives class "AnalyticsPlugin" and name "stats", while
        // "analytics" gives "AnalyticsPlugin" and "analytics". Parts after a second ':' are
        // ignored.
        if (keyArr.length > 1) {
            clsName = keyArr[0];
            pluginName = keyArr[1];
        } else {
            clsName = keyArr[0];
            pluginName = keyArr[0];
        }

        clsName = Character.toUpperCase(clsName.charAt(0))
                + clsName.substring(1) + "Plugin";

        // The first registration of a name wins: a later key with the same plugin name gets the
        // earlier metadata, even if it names another class.
        if (pluginRegistry.containsKey(pluginName))
            return pluginRegistry.get(pluginName);

        Class<? extends Plugin> pluginClass = allPlugins.get(clsName);
        // Keys with no matching class, such as ordinary setting names in the flattened envars, end
        // here without an error.
        if (pluginClass == null)
            return null;

        // search interface
        LinkedList<Class<?>> pluginInterfaces = getClassInterface(pluginClass);

        // find annotation
        galnofen.android.core.plugin.anotations.Plugin ann = pluginClass
                .getAnnotation(galnofen.android.core.plugin.anotations.Plugin.class);

        if (ann == null) {
            throw new GalnofenException(
                    "Cannot find annotation galnofen.android.core.plugin.anotations.Plugin for plugin "
                            + pluginName);
        }
        String pluginVersion = ann.version();
        String depClass = ann.ensureExist();
        // The dependency is loaded from the app's own APK through a DexClassLoader whose parent is
        // a PathClassLoader on the same APK. Registration fails if the class is not found.
        if (null != depClass && !depClass.equals("")) {
            try {
                Context context = this.pluginContext.getGalnofenContext()
                        .getContext();
                String apkName = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), 0)
                        .sourceDir;
                ClassLoader parent = new PathClassLoader(apkName, Thread
                        .currentThread().getContextClassLoader());
                String dexOutputDir = new ContextWrapper(context).getCacheDir()
                        .getAbsolutePath();
                DexClassLoader dcl = new DexClassLoader(apkName, dexOutputDir,
                        null, parent);
                // only checks that the dependency class can be loaded
                dcl.loadClass(depClass);
            } catch (ClassNotFoundException e) {
                throw new GalnofenException(
                        "Plugin dependencies not resolved,  " + depClass
                                + " not found.", e);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        // Registration proceeds only when the SDK level is strictly between the two bounds. With
        // minimum 21 and maximum 30, levels 21 and 30 both throw, while 22 to 29 pass.
        if (ann.minimumOSVersion() >= android.os.Build.VERSION.SDK_INT
                || android.os.Build.VERSION.SDK_INT >= ann.maximumOSVersion()) {
            throw new GalnofenException(
                    "Plugin is not supported under this System version: "
                            + android.os.Build.VERSION.SDK_INT);
        }
        // The full key becomes the envars namespace, so PluginLoader reads settings under
        // "analytics:stats" rather than "stats".
        PluginMetadata metadata = new PluginMetadata(pluginClass,
                pluginInterfaces, pluginVersion, key, pluginName);
        pluginRegistry.put(pluginName, metadata);
        if (SystemPlugin.class.isAssignableFrom(pluginClass))
            log.d("new system plugin metadata registered: %s", pluginName);
        else
            log.d("new plugin metadata registered: %s", pluginName);

        // Indexing happens only after every check has passed, so a rejected plugin appears in no
        // list.
        for (Class<?> clzInterface : pluginInterfaces) {

            LinkedList<PluginMetadata> interfaceList = interfaceRegistry
                    .get(clzInterface.getName());
            if (interfaceList == null) {
                interfaceList = new LinkedList<PluginMetadata>();
                interfaceRegistry.put(clzInterface.getName(), interfaceList);
            }

            if (interfaceList.contains(metadata) == false)
                interfaceList.add(metadata);
        }

        if (SystemPlugin.class.isAssignableFrom(pluginClass)) {
            systemPlugins.add(metadata);
        }

        if (ann.preload()) {
            preloadPlugins.add(metadata);
        }

        return pluginRegistry.get(pluginName);

    }

    public LinkedList<PluginMetadata> getSystemPlugins() {
        return this.systemPlugins;
    }
}
