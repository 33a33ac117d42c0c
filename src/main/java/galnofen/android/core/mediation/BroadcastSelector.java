package galnofen.android.core.mediation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import galnofen.android.GalnofenException;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.core.plugin.interfaces.Plugin;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The broadcast "selector" returns, one after another, either all the plugins that match a given
 * Plugin class type or all the keys of a configuration object (json) with a positive value.
 * 
 *
 * @param <T>
 */
public class BroadcastSelector<T extends Plugin> implements Selector {

    private static final Logger log = new Logger(BroadcastSelector.class);

    private ArrayList<String> pluginsPool = new ArrayList<String>();

    /**
     * @param pluginManager
     * @param clz
     */
    public BroadcastSelector(PluginManager pluginManager, Class<T> clz) {
        // If the plugin lookup throws, the error is only logged and the pool stays empty, so
        // next() returns null at once.
        try {
            LinkedList<Plugin> plugins = pluginManager.getPlugins(clz);
            // add each plugin in list
            for (Plugin plugin : plugins) {
                pluginsPool.add(plugin.getMetadata().getPluginName());
            }
        } catch (GalnofenException e) {
            log.d(e);
        }
    }

    /**
     * Used for selecting lists from a configuration object
     * 
     * @param config
     */
    public BroadcastSelector(JSONObject config) {
        for (Iterator<String> iter = config.keys(); iter.hasNext();) {
            String key = iter.next();
            try {
                // Values that are not ints are logged and skipped; zero and negative values are
                // left out.
                if (config.getInt(key) > 0) {
                    pluginsPool.add(key);
                }
            } catch (JSONException e) {
                log.d(e);
            }
        }
    }

    @Override
    public String next() {
        // Each call removes the head, so every key is returned once, in the order added, then
        // null.
        if (pluginsPool != null && pluginsPool.size() > 0)
            return pluginsPool.remove(0);
        else
            return null;
    }
}
