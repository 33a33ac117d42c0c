/*
 * Contract for a plugin that serves takeovers: each method takes a TakeoverRequest, either to load
 * it, to report whether or how it is available, or to fill in defaults and return a request.
 */
package galnofen.android.takeover.impl.plugin.interfaces;

import galnofen.android.core.plugin.interfaces.Plugin;
import galnofen.android.takeover.TakeoverAvailability;
import galnofen.android.takeover.impl.TakeoverRequest;

public interface TakeoverPlugin extends Plugin {

    public void loadTakeover(TakeoverRequest takeoverRequest);

    public boolean isAvailable(TakeoverRequest takeoverRequest);

    public TakeoverAvailability getAvailability(TakeoverRequest takeoverRequest);
    
    public TakeoverRequest setDefaultValues(TakeoverRequest takeoverRequest);

}
