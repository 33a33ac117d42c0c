/*
 * Configures crash reporting and its logcat capture from envars, and reports a crash flagged by an
 * earlier session. init registers this plugin with the callback center, initialises CrashReport
 * and, when logcat is enabled and READ_LOGS is granted, applies logging, size and filter.
 * onEnvarsLoad and onEnvarsUpdate reapply the same settings from current envars. When a
 * CrashReportCallback is added, a stored previous-crash flag is delivered once and then cleared.
 */
package galnofen.android.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.plugin.BaseSystemPlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.core.plugin.interfaces.SystemPlugin;
import galnofen.android.crashreport.CrashReportCallback;
import galnofen.android.crashreport.impl.CrashReport;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Plugin(version = "1.0", preload = true)
public class CrashreportPlugin extends BaseSystemPlugin implements galnofen.android.core.plugin.interfaces.Plugin, SystemPlugin, CallbackChangeCallback, EnvarsLifecycleCallback {

    private Logger log = new Logger(CrashreportPlugin.class);
    private final String KEY_LOGCAT = "logcat";
    private final String KEY_ENABLED = "enabled";
    private final String KEY_LOGSIZE = "logSize";
    private final String KEY_FILTER = "filter";
    /**
     * A key in the private "crashReport" preferences, read and reset by onCallbackAdd.
     */
    private final String KEY_CRASHDETECT = "previousCrashDetect";

    public CrashreportPlugin() {
        super();
    }

    @Override
    public void init() {

        // Registers this plugin on the default and system channels. As a CallbackChangeCallback it
        // then receives onCallbackAdd for callbacks added later.
        getGalnofenServices().getCallbackCenter().addCallback(
                this, getGalnofenServices().getCallbackCenter().getChannelManager().getDefaultChannel(),getGalnofenServices().getCallbackCenter().getChannelManager().getSystemChannel());
        
        // CrashReport is initialised before any of the logging settings below are applied to it.
        CrashReport.init(getGalnofenContext(),getGalnofenServices());
        JSONObject logcatJson = getEnvars().optJSONObject(KEY_LOGCAT);
        if(logcatJson!=null){
            // A missing logcat section or an absent enabled flag leaves logging untouched.
            if(logcatJson.optBoolean(KEY_ENABLED, false)){
                // Logcat capture needs READ_LOGS. Without it, logging is not enabled and only a
                // debug message is written.
                if (getGalnofenContext().getContext().getPackageManager().checkPermission(android.Manifest.permission.READ_LOGS, getGalnofenContext().getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                    CrashReport.setLogging(true);
                    int logSize = logcatJson.optInt(KEY_LOGSIZE,0);
                    // A size of zero or less, including a missing logSize, leaves CrashReport's
                    // current size in place.
                    if(logSize>0){
                        CrashReport.setLogSize(logSize);
                    }
                    
                    JSONArray fJson = logcatJson.optJSONArray(KEY_FILTER);
                    if(fJson!=null){
                        CrashReport.setFilter(getFilter(fJson));
                    }
                }
                else{
                    log.d("Incomplete Permissions. Permission READ_LOGS is required.");
                }
            }
        }
    }

    /**
     * Builds a logcat filter spec with one " tag:L" entry per item, each with a leading space. The
     * defaults [{GALNOFEN, TRACE}, {*, SILENT}] give " GALNOFEN:V *:S". Level names match
     * case-insensitively. Unknown levels, and entries missing tag or level, are skipped. An empty
     * array yields "".
     */
    private String getFilter(JSONArray fJson) {
        String filter = "";
        for(int i=0;i<fJson.length();i++){
            try {
                // An entry that is not an object, or that lacks level or tag, throws JSONException
                // here. It is logged and the loop moves on to the next entry.
                JSONObject json = fJson.getJSONObject(i);
                if(json!=null){
                    String level = json.getString("level");
                    String tag = json.getString("tag");
                    if(level.equalsIgnoreCase("TRACE")){
                        filter = filter + " "+tag+":V";
                    }
                    else if(level.equalsIgnoreCase("DEBUG")){
                        filter = filter + " "+tag+":D";
                    }
                    else if(level.equalsIgnoreCase("INFO")){
                        filter = filter + " "+tag+":I";
                    }
                    else if(level.equalsIgnoreCase("WARNING")){
                        filter = filter + " "+tag+":W";
                    }
                    else if(level.equalsIgnoreCase("ERROR")){
                        filter = filter + " "+tag+":E";
                    }
                    else if(level.equalsIgnoreCase("SILENT")){
                        filter = filter + " "+tag+":S";
                    }
                    else{
                        log.d(tag+" is not a filter level.");
                    }
                }
            } catch (JSONException e) {
                log.d(e);
            }
        }
        return filter;
    }

    @Override
    public JSONObject getDefaultEnvars() throws JSONException {
        JSONObject defaultEnvars = new JSONObject();
        defaultEnvars.put(KEY_LOGSIZE, 100);
        // Default logcat settings: disabled, 1000 lines, and a filter that keeps the GALNOFEN tag
        // verbose and silences everything else.
        JSONObject logcat = new JSONObject();
        logcat.put(KEY_ENABLED, false);
        logcat.put(KEY_LOGSIZE, 1000);
        JSONArray filter = new JSONArray();
        JSONObject galnofenFilter = new JSONObject();
        galnofenFilter.put("tag", "GALNOFEN");
        galnofenFilter.put("level", "TRACE");
        filter.put(galnofenFilter);
        JSONObject silentFilter = new JSONObject();
        silentFilter.put("tag", "*");
        silentFilter.put("level", "SILENT");
        filter.put(silentFilter);
        logcat.put(KEY_FILTER,filter);
        defaultEnvars.put(KEY_LOGCAT,logcat);
        return defaultEnvars;
    }

    @Override
    public void onCallbackAdd(GalnofenCallback callback) {
        //get crash flag of the previous session
        if (callback instanceof CrashReportCallback){
            // The flag is kept in private "crashReport" preferences and reads as false when
            // absent.
            SharedPreferences settings = getGalnofenContext().getContext().getSharedPreferences("crashReport", Context.MODE_PRIVATE);
            boolean crashDetect = settings.getBoolean(KEY_CRASHDETECT,false);
            if(crashDetect){
                //call on previous session crash
                ((CrashReportCallback)getCallbackCenter().getCallback(CrashReportCallback.class)).onPreviousSessionCrash();
                SharedPreferences.Editor editor = settings.edit();
                // Resetting the flag after the notification reports each recorded crash only once.
                // commit writes the change synchronously.
                editor.putBoolean(KEY_CRASHDETECT, false);
                editor.commit();
            }
        }
    }

    @Override
    public void onCallbackRemove(GalnofenCallback callback) {
        
    }

    @Override
    public void onEnvarsUpdate() {
        JSONObject envars = getEnvars();
        // Applied on every envars update, so an update can switch logging off as well as on (on
        // only with READ_LOGS, as in init).
        CrashReport.setLogging(JsonHelper.traverse(envars, KEY_LOGCAT,KEY_ENABLED).asBoolean()
                && getGalnofenContext().getContext().getPackageManager().checkPermission(android.Manifest.permission.READ_LOGS, getGalnofenContext().getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED);
        // A non-positive logSize keeps the current size, as in init.
        int logSize = JsonHelper.traverse(envars, KEY_LOGCAT,KEY_LOGSIZE).asInt();
        if(logSize>0){
            CrashReport.setLogSize(logSize);
        }
        // The filter is rebuilt and replaced only when the filter array is present. Otherwise the
        // previous filter stays in effect.
        JSONArray fJson = JsonHelper.traverse(envars, KEY_LOGCAT,KEY_FILTER).asJSONArray();
        if(fJson!=null){
            CrashReport.setFilter(getFilter(fJson));
        }
        
    }

    @Override
    public void onEnvarsLoad() {
        // System plugins load before the first envars arrive, so a load applies them as an update does.
        onEnvarsUpdate();
    }

}
