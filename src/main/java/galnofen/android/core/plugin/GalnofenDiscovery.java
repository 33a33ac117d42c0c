/*
 * Finds plugin and module classes by listing every class name in the app's own dex file and
 * loading those under two package prefixes. Plugin classes are kept when they carry the Plugin
 * annotation and module classes when they are assignable to Module. Both maps are keyed by simple
 * class name and filled only by scan(), so ModuleManager and other readers must run after it. The
 * getters return the live maps, not copies.
 */
package galnofen.android.core.plugin;

import android.content.Context;
import android.content.ContextWrapper;

import dalvik.system.DexClassLoader;
import dalvik.system.DexFile;
import dalvik.system.PathClassLoader;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;

import galnofen.android.GalnofenException;
import galnofen.android.core.module.Module;
import galnofen.android.core.plugin.interfaces.Plugin;
import galnofen.android.util.Logger;

public class GalnofenDiscovery {

	// =========================================================================
	// = Variables
	// =========================================================================

	/**
	 * Stores all the discovered Plugin Classes
	 */
	private final HashMap<String, Class<? extends Plugin>> pluginClasses = new HashMap<String, Class<? extends Plugin>>();

	/**
	 * Stores all the discovered Module Classes
	 */
	private final HashMap<String, Class<? extends Module>> moduleClasses = new HashMap<String, Class<? extends Module>>();

	/**
	 * Stores a reference to the context
	 */
	private final Context context;

	private final Logger log = new Logger(GalnofenDiscovery.class);

	// =========================================================================
	// = Constructor
	// =========================================================================

	public GalnofenDiscovery(Context context) {
		this.context = context;
	}

	// =========================================================================
	// = Public Methods
	// =========================================================================

	 public void scan() {
            DexFile df = null;
            try {
                // sourceDir is the installed APK path, looked up for this package with no extra
                // flags.
                String sourceDir = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), 0).sourceDir;
                df = new DexFile(sourceDir);
                // A PathClassLoader over the same APK, parented to the thread's context loader,
                // serves as parent of a DexClassLoader that uses the cache dir for optimized
                // output and has no native library path.
                PathClassLoader pathCl = new PathClassLoader(sourceDir,
                        Thread.currentThread().getContextClassLoader());
   
                
                DexClassLoader dexCl = new DexClassLoader(sourceDir,
                        new ContextWrapper(context).getCacheDir()
                                .getAbsolutePath(), null, pathCl);
                
                // Walks every class name in the dex, so the scan's cost grows with the app's class
                // count.
                for (Enumeration<String> iterator = df.entries(); iterator
                        .hasMoreElements();) {
                    // The inner catch makes each class independent: a class that fails to load is
                    // logged and skipped, and the scan goes on.
                    try {
                        String cn = iterator.nextElement();
                        // Only names with these prefixes are loaded; all other classes are left
                        // alone.
                        if (cn.startsWith("galnofen.android.plugins")) {
                            Class<Plugin> cls = (Class<Plugin>) dexCl.loadClass(cn);
                            galnofen.android.core.plugin.anotations.Plugin pAnno = cls
                                    .getAnnotation(galnofen.android.core.plugin.anotations.Plugin.class);
                            if (pAnno != null) {
                                // bingo the galnofen plugins!
                                pluginClasses.put(cls.getSimpleName(), cls);
                            }
                        } else if (cn.startsWith("galnofen.android.extensions")) {
                            Class<Module> cls = (Class<Module>) dexCl.loadClass(cn);
                            // Assignability to Module also admits interfaces and abstract classes,
                            // which ModuleManager then fails to instantiate and logs.
                            if (Module.class.isAssignableFrom(cls)) {
                                moduleClasses.put(cls.getSimpleName(), cls);
                            }
                        }
                    } catch (Throwable t) {
                        log.d(new GalnofenException(t));
                    }
                }
            } catch (Exception e) {
                // A failure while opening the APK or creating loaders ends the scan, keeping any
                // classes already added.
                log.w("Error when scaning plugins %s", e);
            } finally {
                // The dex file is closed whether or not the scan succeeded; a close failure is
                // only logged.
                try {
                    if (df != null) {
                        df.close();
                    }
                } catch (IOException e) {
                    log.d(e);
                }
            }
        }

	// =========================================================================
	// = Public Methods - Getters & Setters
	// =========================================================================

	public HashMap<String, Class<? extends Plugin>> getPluginClasses() {
		return pluginClasses;
	}

	public HashMap<String, Class<? extends Module>> getModuleClasses() {
		return moduleClasses;
	}
}
