/*
 * Base for plugins: keeps the plugin's context, metadata and the services taken from the context,
 * gives empty lifecycle hooks, and adds helpers for configuration, string templating, storage and
 * tasks. setPluginContext must run before any helper using store, envars, api manager or callback
 * center, since those fields are set only there. setMetadata must run before getName, getVersion,
 * getEnvarsNamespace, getEnvars or isEnabled, which all read the metadata. Configuration is the
 * envars under the plugin's namespace, merged with built-in defaults for system plugins.
 */
package galnofen.android.core.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import galnofen.android.GalnofenException;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.ApiManager;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.plugin.interfaces.Plugin;
import galnofen.android.core.plugin.interfaces.SystemPlugin;
import galnofen.android.core.services.Envars;
import galnofen.android.core.services.Store;
import galnofen.android.core.task.Task;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;
import galnofen.android.util.StringInterpolation;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasePlugin implements Plugin {

    /**
     * Matches one brace-delimited token with no closing brace inside, such as "{name}"; the
     * captured group keeps the braces.
     */
    private static final Pattern formatPattern = Pattern
            .compile("(\\{[^}]*\\})");

    private PluginContext pluginContext;
    private PluginMetadata metadata;

    private Store store;
    private Envars envars;
    private CallbackCenter callbackCenter;
    private ApiManager apiManager;

    private static final Logger logger = Logger.getLogger(BasePlugin.class);

    @Override
    public void setPluginContext(PluginContext pluginContext) {
        // Store, envars, api manager and callback center are read from the context once here and
        // kept; a later call with another context replaces all of them.
        this.pluginContext = pluginContext;
        this.store = pluginContext.getStore();
        this.envars = pluginContext.getEnvars();
        this.apiManager = pluginContext.getApiManager();
        this.callbackCenter = pluginContext.getGalnofenServices()
                .getCallbackCenter();
    }

    // =========================================================================
    // = Abstract methods that must be overriden
    // =========================================================================

    public abstract void init();

    // =========================================================================
    // = Public Methods (overridable)
    // =========================================================================

    public void onCreate(Activity activity, Bundle savedInstanceState) {
    }

    /**
     * Every lifecycle hook is empty, so a subclass overrides only the ones it needs.
     */
    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onActivityResult(Activity activity, int requestCode,
            int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onApplicationCreate(Application application) {
    }

    // =========================================================================
    // = Public Methods that can be overriden
    // =========================================================================

    @Override
    public PluginMetadata getMetadata() {
        return metadata;
    }

    @Override
    public void setMetadata(PluginMetadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public String getVersion() {
        // Name, version and namespace all come from the metadata given to setMetadata.
        return getMetadata().getPluginVersion();
    }

    @Override
    public String getEnvarsNamespace() {
        return getMetadata().getEnvarsNamespace();
    }

    @Override
    public String getName() {
        return getMetadata().getPluginName();
    }

    // =========================================================================
    // = Public Methods related to getting objects
    // =========================================================================

    /**
     * Returns the galnofen context
     */
    protected GalnofenContext getGalnofenContext() {
        return pluginContext.getGalnofenContext();
    }

    protected GalnofenServices getGalnofenServices() {
        return pluginContext.getGalnofenServices();
    }

    protected JSONObject getEnvars() {
        // Load the configuration
        JSONObject pluginEnvars = envars.getJson(getEnvarsNamespace());

        // if this is a System Plugin, loads and overrides the default envars
        JSONObject result;
        // For a system plugin the defaults from getDefaultEnvars are merged with the namespace's
        // envars; a null default or a JSONException counts as an empty object.
        if (this instanceof SystemPlugin) {
            JSONObject defaultEnvars;
            try {
                defaultEnvars = ((SystemPlugin) this).getDefaultEnvars();

                if (defaultEnvars == null) {
                    defaultEnvars = new JSONObject();
                }
            } catch (JSONException e) {
                defaultEnvars = new JSONObject();
            }

            result = JsonHelper.mergeJSONObject(defaultEnvars, pluginEnvars);
        } else {
            result = pluginEnvars;
        }

        // Callers get an empty object instead of null when the namespace has no envars.
        if (result == null) {
            result = new JSONObject();
        }

        return result;
    }

    /**
     * Replaces each {token} in the value of key with the token's value from
     * the same json; self references and unknown tokens become empty.
     */
    protected String formatString(String key, JSONObject replaceJson) {
        // Example: key "msg" with {"msg":"Hi {name}{msg}{x}!","name":"Bo"} gives "Hi Bo!". A
        // token's value is quoted for appendReplacement, so '$' and '\' in it stay as they are.
        final String val = replaceJson.optString(key, "");
        if (!val.equals("")) {
            final Matcher m = formatPattern.matcher(val);
            int appendPos = 0;
            final StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String group = m.group(1);
                // Strips the braces, so "{name}" gives the token "name".
                String token = group.substring(1, group.length() - 1);

                if (token.equals(key)) {
                    m.appendReplacement(sb, "");
                } else if (replaceJson.has(token)) {
                    m.appendReplacement(sb,
                            Matcher.quoteReplacement(replaceJson.optString(token, "")));
                } else {
                    m.appendReplacement(sb, "");
                }
                // Tracks the end of the last match so the text after the last token is appended
                // below; with no tokens it stays 0 and the whole value is returned.
                appendPos = m.end();
            }
            sb.append(val.substring(appendPos, val.length()));
            return sb.toString();
        }
        // A missing key or an empty value yields "".
        return "";
    }

    /**
     * Wrapper around the store save
     * 
     * @param key
     * @param value
     */
    protected void save(final String key, final String value) {
        store.save(key, value, this);
    }

    /**
     * Wrapper around the store get
     * 
     * @param key
     * @return
     */
    protected <T> T get(final String key) throws GalnofenException {
        return store.get(key, this);
    }

    protected boolean has(final String key) {
        boolean hasValue;
        // A stored null counts as absent, and the value is read in full just to test it.
        if (store.get(key, this) != null) {
            hasValue = true;
        } else {
            hasValue = false;
        }
        return hasValue;
    }

    protected void remove(final String key) {
        // The store is asked to remove only when has finds a non-null value.
        if (has(key)) {
            store.remove(key, this);
        }
    }

    public String stringInterpolation(String intputString) {

        String res = null;
        try {
            // Any failure in building the context json, the envars or the interpolation prints a
            // stack trace and leaves the result null.
            JSONObject interpolationJson = getGalnofenContext().toJson();
            JSONObject envarsJson = getEnvars();
            StringInterpolation sin = new StringInterpolation(interpolationJson, envarsJson);
            res = sin.interpolateString(intputString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    public StringInterpolation getInterpolation() {
        StringInterpolation sin = null;
        try {
            JSONObject interpolJson = getGalnofenContext().toJson();
            // Unlike stringInterpolation, the device JSON is added under "device"; on any failure
            // the error is logged and null is returned.
            interpolJson.put("device", this.getGalnofenContext().getDeviceJson());
            JSONObject envarsJson = getEnvars();
            sin = new StringInterpolation(interpolJson, envarsJson);
        } catch (Exception e) {
            logger.e(e);
        }
        return sin;
    }

    public CallbackCenter getCallbackCenter() {
        return this.callbackCenter;
    }

    public boolean runTask(Task task) {
        try {
            // Returns true once the runner accepts the task, false only when the runner throws.
            this.getGalnofenServices().getTaskrunner().run(task);
            return true;
        } catch (Exception e) {
            logger.e(e);
        }
        return false;
    }

    public void removeTask(String identifier) {
        this.getGalnofenServices().getTaskrunner().remove(identifier);
    }

    public void removeTask(Task t) {
        this.getGalnofenServices().getTaskrunner().remove(t);
    }

    @Override
    public boolean isEnabled() {
        // if it is system plugin, there will always be configs
        boolean hasEnvars = getGalnofenServices().getEnvars()
                .hasEnvarsWithName(getEnvarsNamespace());

        // A system plugin counts as configured even with no envars under its namespace.
        if (this instanceof SystemPlugin) {
            hasEnvars = true;
        }

        boolean result = false;

        // this requires that disable any plugin will need to have an enabled
        // parameters.
        if (hasEnvars) {
            // "enabled" defaults to true, so a configured plugin is on unless it sets false; a
            // non-system plugin without envars for its namespace is off.
            result = getEnvars().optBoolean("enabled", true);
        }

        return result;
    }

    protected JSONObject getFeatureParams() {
        return getFeatureParams(null);
    }

    protected JSONObject getFeatureParams(String featureName) {
        // With no featureName the whole "featureParams" object is returned, or null when absent;
        // with a name, JsonHelper.traverse picks the part under that name, and null is returned
        // when "featureParams" is missing.
        JSONObject featureParams = getEnvars().optJSONObject("featureParams");
        if (featureName != null) {
            if (featureParams != null) {
                featureParams = JsonHelper
                        .traverse(featureParams, featureName).asJSONObject();
            } else {
                featureParams = null;
            }
        }
        return featureParams;
    }

}
