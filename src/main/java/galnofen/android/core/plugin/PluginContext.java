/*
 * Bundles the Galnofen context and services handed to each plugin and offers shortcuts to the
 * services' handler, store, envars and api manager. The shortcuts ask the services on every call
 * instead of caching, so they return whatever the services hold at that moment.
 */
package galnofen.android.core.plugin;

import android.os.Handler;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.ApiManager;
import galnofen.android.core.services.Envars;
import galnofen.android.core.services.Store;
import galnofen.android.util.Logger;

public class PluginContext {

    private static Logger log = new Logger(PluginContext.class); 

    // =========================================================================
    // = Variables
    // =========================================================================

    /**
     * the galnofen context and services shared with plugins
     */
    private GalnofenContext galnofenContext;
    private GalnofenServices galnofenServices;

    // =========================================================================
    // = Constructor
    // =========================================================================
    
    public PluginContext(GalnofenContext galnofenContext,
            GalnofenServices galnofenServices) {
        this.galnofenContext = galnofenContext;
        this.galnofenServices = galnofenServices;
        // Only the case of both arguments being null is logged; construction goes on either way,
        // and every shortcut getter needs non-null services.
        if (this.galnofenContext == null && this.galnofenServices == null) {
            log.e("galnofen context or galnofen service not found!");
        }
    }

    public GalnofenContext getGalnofenContext() {
        return galnofenContext;
    }

    public GalnofenServices getGalnofenServices() {
        return this.galnofenServices;
    }

    /**
     * Returns the services' shared Handler, on which plugin callbacks can be posted.
     */
    public Handler getCallbackHandler() {
        return galnofenServices.getHandler();
    }

    public Store getStore() {
        return galnofenServices.getStore();
    }

    public Envars getEnvars() {
        return galnofenServices.getEnvars();
    }

    public ApiManager getApiManager() {
        return galnofenServices.getApiManager();
    }
}
