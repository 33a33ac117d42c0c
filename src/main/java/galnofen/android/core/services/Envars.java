/*
 * Holds the app's environment configuration as one JSON object. It is loaded at init from the
 * store, under a key built from package name and version, or else from the bundle configuration,
 * and refreshed from responses to the "getEnvars" API method. Plugin configs under
 * galnofen.plugins are moved to the root, and lookups check the root first and that namespace
 * second. handleResponse either replaces the whole object with a full payload or applies
 * setPlugin/unsetPlugin updates to a copy, guarded by a fingerprint comparison. It then persists
 * the result and calls EnvarsLifecycleCallback: onEnvarsLoad when no non-empty envars existed
 * before, onEnvarsUpdate otherwise.
 */
package galnofen.android.core.services;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.GalnofenException;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiManager;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Envars extends BaseApiHandler implements Service, CallbackChangeCallback, ApiHandler {

    public static final String GALNOFEN_ENVARS_SYSTEM_NAMESPACE = "galnofen";
    public static final String GALNOFEN_ENVARS_SYSTEM_PLUGIN_NAMESPACE = "plugins";

    private static Logger log = new Logger(Envars.class);
    private String prefKey;

    /**
     * Current configuration; setEnvars swaps the whole object, so a reader that kept an earlier
     * result keeps seeing the old object. It starts null, which getEnvars hides by returning a
     * fresh empty object.
     */
    private AtomicReference<JSONObject> envars = new AtomicReference<JSONObject>();
    /**
     * Set by init when the stored or bundled config is non-empty, or by handleResponse when a
     * non-empty full payload arrives; updates alone never set it, and nothing here resets it to
     * false.
     */
    private AtomicBoolean isEnvarsLoaded = new AtomicBoolean(false);
    private Store store;
    private GalnofenContext galnofenContext ;
    private ApiManager apiManager;
    private final CallbackCenter callbackCenter;

    private final String envarsStoreKey ;
    private final String envarsKeyForFingerprint;

    public Envars(Store store, ApiManager apiManager, GalnofenContext galnofenContext, CallbackCenter callbackCenter) {
        this.store = store;
        this.galnofenContext = galnofenContext;
        this.apiManager = apiManager;
        this.callbackCenter = callbackCenter;
        // Each app version gets its own entry: package "com.example", version name "1.2" and code
        // 12 give "com.example-1.2-12".
        this.envarsStoreKey =String.format("%s-%s-%d", galnofenContext.getPackageName(), galnofenContext.getPackageVersionName(), galnofenContext.getPackageVersionCode());
        // Built from the same parts with an "envarsFp-" prefix. It names the entry inside the
        // galnofen namespace that holds the last accepted fingerprint.
        this.envarsKeyForFingerprint = String.format("envarsFp-%s-%s-%d", galnofenContext.getPackageName(), galnofenContext.getPackageVersionName(), galnofenContext.getPackageVersionCode());
    }

    @Override
    public void init() {
        try {
            // After a successful load the reference is non-null, but only a non-empty object marks
            // the envars loaded and fires onEnvarsLoad; an empty one leaves listeners waiting for
            // an API response.
            loadEnvars();
            if(envars.get()!=null){
                if (envars.get().length() > 0) {
                    isEnvarsLoaded.set(true);
                    ((EnvarsLifecycleCallback)callbackCenter.getCallback(EnvarsLifecycleCallback.class, callbackCenter.getChannelManager().getSystemChannel(), callbackCenter.getChannelManager().getDefaultChannel())).onEnvarsLoad();
                }
                log.d("Envars started with: %s", envars);
            }
        } catch (GalnofenException e) {
            log.e(e);
        }
    }

    public void updateEnvars(){
        try {
            // Requests the API method named by getApiMethod with a null payload; an ApiException
            // is logged at debug level and not passed on to the caller.
            apiManager.execute(getApiMethod(), null);
        } catch (ApiException e) {
            log.d(e);
        }
    }

    private void loadEnvars() throws GalnofenException {
        // remove entries stored under any other key
        boolean showuldSaveEnvars = false;
        JSONObject envarsJson ;
        // Every stored key other than the current version's key is removed, discarding data from
        // other app versions; the store is saved once, and only when something was removed.
        for (String key : store.getKeys(this)) {
            if (!key.equals(envarsStoreKey)) {
                showuldSaveEnvars = true;
                store.remove(key, this);
            }
        }
        if (showuldSaveEnvars) store.save(this);

        try {
            // Any exception from reading, casting or parsing the stored entry falls back to the
            // bundle configuration with plugins flattened, and if that fails too the config
            // becomes empty. The fallback result is not written to the store.
            envarsJson = new JSONObject((String) store.get(envarsStoreKey, this));
        } catch (Exception e) {
            try {
                envarsJson = migratePluginAwayFromNameSpace(new JSONObject(galnofenContext.getBundleConfiguration()));
            } catch (Exception e1) {
                envarsJson = new JSONObject();
            }
        }
        setEnvars(envarsJson);
    }

    /**
     * A parse error is wrapped in GalnofenException and leaves the current envars unchanged.
     */
    public void setEnvars(String jsonString) throws GalnofenException {
        try {
            JSONObject object = new JSONObject(jsonString);
            setEnvars(object);
            return;
        } catch (JSONException e) {
            throw new GalnofenException(e);
        }
    }

    /**
     * Stores the reference as given, without copying; null is allowed and reads as an empty object
     * through getEnvars. It neither persists anything nor changes the loaded flag.
     */
    public void setEnvars(JSONObject object) {
        this.envars.set(object);
    }

    public JSONObject getEnvars() {
        // When unset, a new empty object is returned on each call, so changes made to it are not
        // kept.
        return this.envars.get() != null ? this.envars.get() : new JSONObject();
    }

    /**
     * Return config Json object for the key from the envars root, or else from the galnofen namespace plugins.
     * If both have the key, the root's takes priority. Returns an empty object if neither has it.
     */
    public JSONObject getJson(String key) {
        // optJSONObject gives null both for a missing key and for a non-object value, so a root
        // string or array under key falls through to the plugins lookup.
        JSONObject json = getEnvars().optJSONObject(key) ;
        if(json == null) {
            JSONObject galnofenJson = getEnvars().optJSONObject(GALNOFEN_ENVARS_SYSTEM_NAMESPACE);
            if(galnofenJson != null){
                JSONObject pluginsJson = galnofenJson.optJSONObject(GALNOFEN_ENVARS_SYSTEM_PLUGIN_NAMESPACE) ;
                if(pluginsJson != null) {
                    json = pluginsJson.optJSONObject(key);
                }
            }
        }

        if(json == null){
            json = new JSONObject();
        }

        return  json;
    }

    public boolean hasJson(String key) {
        // Same lookup order as getJson; true only when an object value is found, so a key holding
        // a string or number counts as absent here but present for hasEnvarsWithName.
        JSONObject json = getEnvars().optJSONObject(key) ;
        if(json == null) {
            JSONObject galnofenJson = getEnvars().optJSONObject(GALNOFEN_ENVARS_SYSTEM_NAMESPACE);
            if(galnofenJson != null){
                JSONObject pluginsJson = galnofenJson.optJSONObject(GALNOFEN_ENVARS_SYSTEM_PLUGIN_NAMESPACE) ;
                if(pluginsJson != null) {
                    json = pluginsJson.optJSONObject(key);
                }
            }
        }
        return  json!=null;
    }

    public boolean hasEnvarsWithName(String key) {
        JSONObject envars = getEnvars();
        if(!envars.has(key)){
            try {
                // Counts a value of any type. If the galnofen namespace or its plugins object is
                // missing, the chained call hits null and the exception is turned into false.
                return envars.optJSONObject(GALNOFEN_ENVARS_SYSTEM_NAMESPACE).optJSONObject(GALNOFEN_ENVARS_SYSTEM_PLUGIN_NAMESPACE).has(key);
            }catch (Exception e) {
                return false;
            }
        }else{
            return true ;
        }
    }

    /**
     * Returns the first ":" separated key path whose second item equals the given name,
     * searching the envars root first and then the galnofen namespace plugins.
     * Returns null if none matches.
     */
    public String[] getAbstractedKeys(String key){
        JSONObject json = getEnvars();
        Iterator<String> keys = json.keys();
        while(keys.hasNext()){
            // A key "a:b:c" splits into ["a","b","c"] and matches key "b"; keys without a colon
            // never match, and which match comes first follows the key iteration order.
            String[] ks = keys.next().split(":");
            if(ks.length>1 && ks[1].equals(key)){
                return ks ;
            }
        }

        json = getEnvars().optJSONObject(GALNOFEN_ENVARS_SYSTEM_NAMESPACE);
        if(json != null){
            json = json.optJSONObject(GALNOFEN_ENVARS_SYSTEM_PLUGIN_NAMESPACE) ;
            if(json != null) {
                keys = json.keys();
                while(keys.hasNext()){
                    String[] ks = keys.next().split(":");
                    if(ks.length>1 && ks[1].equals(key)){
                        return ks ;
                    }
                }
            }
        }
        return null;
    }

    private boolean hasLastGoodEnvars(){
        // True only for a non-null, non-empty object; handleResponse uses it both to allow the
        // fingerprint check and to choose between the update and load callbacks.
        return envars.get() != null ? envars.get().length() > 0 : false;
    }

    public boolean isEnvarsLoadded(){
        return this.isEnvarsLoaded.get();
    }

    @Override
    public void onCallbackAdd(GalnofenCallback callback) {
        if (callback instanceof EnvarsLifecycleCallback){
            // A callback added after loading gets onEnvarsLoad at once; one added earlier gets it
            // from init or handleResponse instead.
            if(isEnvarsLoadded()){
                ((EnvarsLifecycleCallback)callback).onEnvarsLoad();
            }
        }
    }

    @Override
    public void onCallbackRemove(GalnofenCallback callback) {

    }

    @Override
    public String getApiMethod() {
        return "getEnvars";
    }

    @Override
    public void handleResponse(Api api, ApiPayload apiPayload) {
        try {
            JSONObject apiFullEnvars = apiPayload.getApiParams().getParamTraverse("envars").asJSONObject();
            JSONArray updates = apiPayload.getApiParams().getParamTraverse("updates").asJSONArray(null);

            EnvarsLifecycleCallback envarsLifecycleCallback = callbackCenter.getCallback(
                    EnvarsLifecycleCallback.class, callbackCenter.getChannelManager().getSystemChannel(),
                    callbackCenter.getChannelManager().getDefaultChannel());
            JSONObject envarsJson;
            // Captured before any change, so the callback chosen below reflects the state the
            // response started from.
            boolean hasLastGoodEnvarsBeforeUpdate = hasLastGoodEnvars();
            boolean shouldSaveAndCallback = false;
            boolean shouldUpdateEnvars = true ;
            // compare fingerprint of old data with last good
            JSONObject oldFp = apiPayload.getApiParams().getParamTraverse("envarsFp", "old").asJSONObject(null);
            JSONObject newFp = apiPayload.getApiParams().getParamTraverse("envarsFp", "new").asJSONObject(null);
            // Runs only when the response has an old fingerprint and non-empty envars are held.
            // Each key of the stored fingerprint must equal the same key in the old one as a
            // string, or the whole response is skipped. E.g. stored {"v":"3"} with old {"v":"4"}
            // changes nothing; keys found only in the old fingerprint are ignored, and with no
            // stored fingerprint the check passes.
            if(oldFp != null && hasLastGoodEnvars()) {
                JSONObject lastGoodFp = JsonHelper.traverse(envars.get(), GALNOFEN_ENVARS_SYSTEM_NAMESPACE, envarsKeyForFingerprint).asJSONObject(null);
                if(lastGoodFp != null) {
                    Iterator<String> keys = lastGoodFp.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String lastValue = lastGoodFp.optString(key, null);
                        String oldFpValue = oldFp.optString(key, null);
                        boolean valueMatch = (lastValue != null && oldFpValue != null && lastValue.equals(oldFpValue))
                                ;
                        if(!valueMatch){
                            shouldUpdateEnvars = false;
                        }
                    }
                }
            }

            if(shouldUpdateEnvars) {
                // A non-empty full payload replaces the config after plugin flattening, and it is
                // the only path here that sets the loaded flag.
                envarsJson = null;
                if (apiFullEnvars != null && apiFullEnvars.length() > 0) {
                    envarsJson = migratePluginAwayFromNameSpace(apiFullEnvars);
                    isEnvarsLoaded.set(true);
                    shouldSaveAndCallback = true;
                }
                if (envarsJson == null) {
                    // Without a full payload, updates go to a copy made through toString, so the
                    // live object is untouched until setEnvars below.
                    envarsJson = new JSONObject(envars.get().toString());
                }

                if (updates != null) {
                    // Any updates array, even an empty one, forces a save and a lifecycle
                    // callback.
                    shouldSaveAndCallback = true ;
                    for (int i = 0; i < updates.length(); i++) {
                        // An element that is not an object throws, and the outer catch drops the
                        // whole response with nothing saved.
                        JSONObject update = updates.getJSONObject(i);
                        String ops = update.optString("ops", null);
                        String path = update.optString("path", null);
                        if(ops != null && path != null){
                            // setPlugin puts params at the root under path, replacing any value
                            // there; an update without a params object changes nothing.
                            if (ops.equals("setPlugin")) {
                                JSONObject value = update.optJSONObject("params") ;
                                if(value!=null){
                                    envarsJson.put(path, value);
                                }
                            }

                            // unsetPlugin removes path only when a params object is present, and
                            // never removes "galnofen".
                            if (ops.equals("unsetPlugin") && !path.equals("galnofen")) {
                                JSONObject value = update.optJSONObject("params") ;
                                if(value!=null){
                                    // we remove plugins only, not core configuration
                                    envarsJson.remove(path);
                                }
                            }

                        }
                    }
                }

                // With an empty payload and no updates array, nothing is saved, no callback fires,
                // and the new fingerprint is ignored.
                if(shouldSaveAndCallback){
                    // update fingerprints on core request headers
                    if(newFp != null) {
                        if (galnofenContext.getExtraApiHeaders() != null) {
                            // The headers are copied, changed and set back, so the object the
                            // context held before is not modified; with no headers set, the
                            // fingerprint is not added.
                            JSONObject extraHeader = new JSONObject(galnofenContext.getExtraApiHeaders().toString());
                            extraHeader.put("envarsFp", newFp);
                            galnofenContext.setExtraApiHeaders(extraHeader);
                        }

                        // The new fingerprint is kept only if the galnofen namespace exists.
                        // Without it, the next response skips the fingerprint check.
                        JSONObject galnofenJson = envarsJson.optJSONObject(GALNOFEN_ENVARS_SYSTEM_NAMESPACE);
                        if (galnofenJson != null) {
                            galnofenJson.put(envarsKeyForFingerprint, newFp);
                            envarsJson.put(GALNOFEN_ENVARS_SYSTEM_NAMESPACE, galnofenJson);
                        }
                    }

                    setEnvars(envarsJson);
                    // Saved under the current version's key, the one entry loadEnvars keeps on the
                    // next start.
                    store.save(envarsStoreKey, envarsJson.toString(), this);
                    if (hasLastGoodEnvarsBeforeUpdate) {
                        log.d("Envars Update.");
                        envarsLifecycleCallback.onEnvarsUpdate();
                    } else {
                        log.d("Envars Loaded.");
                        envarsLifecycleCallback.onEnvarsLoad();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed; whether envars changed depends on whether it
            // was thrown before or after setEnvars.
            log.e(e);
        }
    }

    private JSONObject migratePluginAwayFromNameSpace(JSONObject envarJson){
        JSONObject object;
        try {
            // Works on a copy so the caller's object is unchanged. Plugin entries overwrite root
            // keys of the same name, and non-object values are dropped. For example,
            // {"galnofen":{"plugins":{"a":{}}}} becomes {"galnofen":{},"a":{}}. A JSON error yields
            // an empty object.
            object = new JSONObject(envarJson.toString()) ;
            JSONObject galnofenJson = object.optJSONObject(GALNOFEN_ENVARS_SYSTEM_NAMESPACE);
            if(galnofenJson != null){
                JSONObject plugins = galnofenJson.optJSONObject(GALNOFEN_ENVARS_SYSTEM_PLUGIN_NAMESPACE) ;
                if(plugins != null) {
                    galnofenJson.remove(GALNOFEN_ENVARS_SYSTEM_PLUGIN_NAMESPACE);
                    for (Iterator<String> iterator = plugins.keys(); iterator.hasNext();) {
                        String key = iterator.next();
                        JSONObject value = plugins.optJSONObject(key);
                        if(value!=null){
                            object.put(key, value);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            log.d(e);
            object = new JSONObject();
        }
        return object;
    }

    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {
        // Only logs; the current envars and stored fingerprint stay as they were.
        log.w("failed to update envars.");
    }

}
