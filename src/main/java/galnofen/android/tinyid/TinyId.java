package galnofen.android.tinyid;

import galnofen.android.Galnofen;
import galnofen.android.extensions.TinyIdModule;
import galnofen.android.util.Logger;
import galnofen.android.util.annotations.AsurClass;

/**
 * Static entry point for TinyId requests. Results arrive through TinyIdCallback, not as return
 * values.
 */
@AsurClass
public class TinyId {
    private static Logger log = Logger.getLogger(TinyId.class);

    /**
     * Create a TinyId
     */
    public static void create() {
        try{
            // Calls made before Galnofen is ready and the application authorized are dropped
            // silently. Any Throwable is logged and never reaches the caller.
            if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
                TinyIdModule.getModule().create();
            }
        }catch (Throwable e){
            log.e(e);
        }
    }
    
    /**
     * Find a tinyId
     * @param tinyId
     */
    public static void find(String tinyId) {
        try{
            if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
                TinyIdModule.getModule().find(tinyId);
            }
        }catch (Throwable e){
            log.e(e);
        }
    }
}
