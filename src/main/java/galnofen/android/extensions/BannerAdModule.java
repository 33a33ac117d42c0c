/*
 * Loads banner ads for the game. At boot it keeps the Galnofen instance and registers a handler
 * for the "loadBannerAd" method that calls back into this module. A load by name first gathers the
 * mediation config from the envars. It then builds a LegacySelector from that config and hands the
 * choice of plugin to AdMediation. A config that the selector rejects is reported straight to the
 * event's callback as a failure.
 */
package galnofen.android.extensions;

import android.app.Activity;

import galnofen.android.Galnofen;
import galnofen.android.bannerad.BannerAdEvent;
import galnofen.android.bannerad.exception.BannerAdException;
import galnofen.android.bannerad.impl.mediation.AdMediation;
import galnofen.android.bannerad.impl.method.LoadBannerAdMethodHandler;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.exception.ModuleNotFoundException;
import galnofen.android.core.mediation.LegacySelector;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Banner ad module: runs AdMediation over the plugins a mediation config names, and answers the
 * "loadBannerAd" method.
 */
public class BannerAdModule implements galnofen.android.core.module.Module {

    private static final Logger log = new Logger(BannerAdModule.class);
    private Galnofen galnofen;

    public BannerAdModule() {
    }

    public static BannerAdModule getModule() throws ModuleNotFoundException {
        return (BannerAdModule) Galnofen.getInstance().getModule(BannerAdModule.class);
    }

    @Override
    public void boot(Galnofen galnofen) {
        this.galnofen = galnofen;
        galnofen.getGalnofenServices().getMethodHandlerRegistry().registerMethodHandler(new LoadBannerAdMethodHandler(this, galnofen.getGalnofenServices()));
    }

    /**
     * Loads the banner that envars appevent.events.&lt;name&gt; configure with method "loadBannerAd";
     * their mediation objects are merged into one.
     */
    public void loadBannerAd(String name, JSONObject cargo, Activity activity) {
        JSONObject envars = galnofen.getGalnofenServices().getEnvars().getEnvars();
        // The path under "galnofen", "plugins" is tried first; the top-level "appevent" path is
        // read only when that gives no array.
        JSONArray events = JsonHelper.traverse(envars, "galnofen", "plugins", "appevent", "events", name).asJSONArray();
        if (events == null) {
            events = JsonHelper.traverse(envars, "appevent", "events", name).asJSONArray();
        }
        JSONObject mediation = new JSONObject();
        // With no events the loop never runs and an empty mediation object is passed on; events
        // without params.mediation, or with another method, are skipped, and the rest are merged
        // into one object in array order.
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            JSONObject config = event == null ? null : JsonHelper.traverse(event, "params", "mediation").asJSONObject();
            if (config != null && "loadBannerAd".equals(event.optString("method"))) {
                JsonHelper.mergeJSONObject(mediation, config);
            }
        }
        loadBannerAd(name, cargo, mediation, activity);
    }

    public void loadBannerAd(String eventName, JSONObject cargo, JSONObject mediation, Activity activity) {
        CallbackCenter callbackCenter = galnofen.getGalnofenServices().getCallbackCenter();
        LegacySelector selector;
        try {
            // Any exception from the selector, not only a JSON one, takes the failure path below.
            selector = new LegacySelector(mediation);
        } catch (Exception e) {
            log.d(e);
            // The event uses the channel named by eventName, or the default channel when the name
            // is null or blank; the default and system channels are passed to it as well.
            BannerAdEvent event = new BannerAdEvent(callbackCenter, eventName, activity, cargo, eventName == null || eventName.trim().length() == 0
                    ? callbackCenter.getChannelManager().getDefaultChannel() : callbackCenter.getChannel(eventName), callbackCenter.getChannelManager().getDefaultChannel(), callbackCenter.getChannelManager().getSystemChannel());
            event.getCallback().onBannerAdFail(event, new BannerAdException("Mediation config error"));
            return;
        }
        // AdMediation gets the plugin manager, the selector and the event data; from here on,
        // results come from it, not from this module.
        new AdMediation(callbackCenter, galnofen.getPluginManager(), selector, eventName, activity, cargo).execute();
    }
}
