/*
 * Creates each module class found by a GalnofenDiscovery, boots it with the Galnofen instance, and
 * caches it under its simple class name. The discovery's module map is filled only by its scan(),
 * so scan must run before init or loadModules, or nothing is loaded. Lookups by class and by name
 * both read this same cache.
 */
package galnofen.android.core.module;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

import galnofen.android.Galnofen;
import galnofen.android.core.plugin.GalnofenDiscovery;
import galnofen.android.util.Logger;

public class ModuleManager {

    // =========================================================================
    // = Variables
    // =========================================================================

    /**
     * Stores reference to the initialized modules
     */
    private final HashMap<String, Module> moduleCache = new HashMap<String, Module>();

    /**
     * Stores the Plugin/Module Discovery class
     */
    private final GalnofenDiscovery galnofenDiscovery;

    /**
     * The Logger
     */
    private final Logger logger = new Logger(ModuleManager.class);

    // =========================================================================
    // = Constructor
    // =========================================================================

    public ModuleManager(GalnofenDiscovery galnofenDiscovery) {
        this.galnofenDiscovery = galnofenDiscovery;
    }

    // =========================================================================
    // = Public Methods - Getters and Setters
    // =========================================================================

    public void init(Galnofen galnofen) {
        loadModules(galnofen);
    }
    
    /**
     * Uses the simple name, the same key loadModules stores under, so passing a module's own class
     * finds it; null is returned when no module of that name was booted.
     */
    public Module getModule(Class c) {
        return this.getModule(c.getSimpleName());
    }

    public Module getModule(String moduleName) {
        return this.moduleCache.get(moduleName);
    }

    // =========================================================================
    // = Public Methods - Mutators
    // =========================================================================

    public void loadModules(Galnofen galnofen) {

        // Modules are booted in the iteration order of the discovery HashMap, which is not fixed.
        ArrayList<Class> moduleClasses = new ArrayList<Class>(
                galnofenDiscovery.getModuleClasses().values());

        for (Class cls : moduleClasses) {
            try {
                // Each class needs a public no-argument constructor; one without it throws here
                // and is skipped.
                Constructor constructor = cls.getConstructor();
                Object moduleObj = constructor.newInstance();
                // An object that is not a Module is dropped without a log entry.
                if (Module.class.isInstance(moduleObj)) {
                    // is module
                    Module module = (Module) moduleObj;
                    module.boot(galnofen);
                    // Cached only after boot returns, so a module whose boot throws is never
                    // cached; a second loadModules call boots new instances that replace the
                    // cached ones of the same name.
                    moduleCache.put(cls.getSimpleName(), module);
                    logger.d("module %s loaded.", cls.getSimpleName());
                }
            } catch (Throwable t) {
                // Any failure is logged at debug level and the loop moves on to the next class.
                logger.d(t.toString());
            }
        }
    }

}
