/*
 * Drives a plugin fallback chain. execute posts a step to the plugin context's callback handler,
 * which takes the next key from the selector and calls that plugin. Any failure retries with the
 * following key, and when the selector runs dry, failedParentListener is called instead.
 * Subclasses supply how a plugin is called with its parsed feature and parameter, and how to
 * report that no plugin succeeded.
 */
package galnofen.android.core.mediation;

import java.util.HashMap;
import java.util.Map;

import galnofen.android.GalnofenException;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.core.plugin.interfaces.Plugin;
import galnofen.android.util.Logger;

/**
 * Selects out of a given set of plugins a plugin according to a certain logic.
 * 
 * @param <T>
 */
public abstract class Mediation<T extends Plugin> {

    private final static Logger log = new Logger(Mediation.class);

    protected Selector selector;

    protected PluginManager pluginManager;

    protected Mediation(final PluginManager manager, final Selector selector) {
        this.selector = selector;
        this.pluginManager = manager;
    }

    /**
     * Splits a key of the form name:feature(param) on colons and trims each part, so "banner :
     * show(top)" gives ["banner", "show(top)"].
     */
    protected String[] parseFeature(String pluginFeature) {
        String[] features = pluginFeature.split(":");
        for (int i = 0; i < features.length; i++) {
            features[i] = features[i].trim();
        }
        return features;
    }

    /**
     * complete the initial sequence - get the first active plugin from the pool
     */
    public void execute() {
        // Each attempt runs on the callback handler, so retries are queued as new posts rather
        // than nested calls.
        pluginManager.getPluginContext().getCallbackHandler().post(new Runnable() {

            @Override
            public void run() {
                String plugin = selector.next();
                log.d("Mediating - " + plugin);
                // A null key means the selector has no candidates left, which ends the chain.
                if (plugin == null) {
                    failedParentListener();
                } else {
                    try {
                        callPlugin(plugin);
                    } catch (Throwable e) {
                        retryNext();
                    }
                }
            }

        });
    }

    protected void callPlugin(String pluginKey) throws ClassCastException {
        try {
            String[] keys = parseFeature(pluginKey);
            // load plugin from given key
            T plugin = pluginManager.getPlugin(keys[0]);
            // A missing or disabled plugin becomes an exception, so the catch below moves on to
            // the next key.
            if (plugin == null) {
                throw new GalnofenException(String.format("Plugin %s not found", keys[0]));
            }
            if (!plugin.isEnabled()) {
                throw new GalnofenException(String.format("Plugin %s is currently disabled",
                        plugin.getName()));
            }
            // Only the second colon-separated part is read; any further parts are ignored.
            if (keys.length > 1) {
                String featureWithParam = keys[1];
                String feature = null;
                String param = null;
                Map<String, String> featureParams = deserializeFeatureParams(featureWithParam);
                if (featureParams.containsKey("feature")) {
                    feature = featureParams.get("feature");
                }
                if (featureParams.containsKey("param")) {
                    param = featureParams.get("param");
                }
                callPlugin(plugin, feature, param);
            } else {
                callPlugin(plugin, null, null);
            }
        } catch (Throwable e) {
            // Every failure, including one thrown by the subclass's callPlugin, advances to the
            // next candidate instead of propagating.
            retryNext();
        }

    }

    protected abstract void callPlugin(T plugin, String feature, String param);

    protected abstract void failedParentListener();


    /**
     * A post that fails is logged as a warning rather than thrown to the caller.
     */
    protected void runOnHandler(Runnable run) {
        try {
            pluginManager.getPluginContext().getCallbackHandler().post(run);
        } catch (Exception e) {
            // we can't throw the exception - since this is
            // not exposed - we can at least log it
            log.w(e);
        }
    }

    /**
     * whenever retrying for the next plugin - call this method
     */
    protected void retryNext() {
        // Each retry consumes one selector key, so the chain ends once the selector returns null.
        execute();
    }

    /**
     * Example: "show( top )" yields feature "show" and param "top"; "show()" yields param "";
     * "show" yields only feature "show" and no param entry.
     */
    public Map<String, String> deserializeFeatureParams(String feature) {
        HashMap<String, String> featureParams = new HashMap<String, String>();

        if (feature != null) {
            // initialize it using the original string
            featureParams.put("feature", feature);

            int startPos, endPos;

            // if the string contains a feature param
            if (feature.contains("(") && feature.contains(")")) {

                startPos = feature.indexOf("(");

                endPos = feature.indexOf(")");

                if (startPos != -1) {
                    featureParams.put("feature", feature.substring(0, startPos));
                }

                // If the closing bracket comes before the opening one, substring throws; this is
                // only logged, leaving the feature cut before "(" and no param entry.
                try {
                    String param = feature.substring(startPos + 1, endPos);

                    // if it's not only whitespaces
                    if (param.trim().length() > 0) {
                        param = param.trim();
                    } else {
                        param = "";
                    }
                    featureParams.put("param", param);
                } catch (IndexOutOfBoundsException e) {
                    log.d(e);
                }
            }
        }

        return featureParams;
    }
}
