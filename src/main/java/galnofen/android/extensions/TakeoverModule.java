/*
 * Routes takeover loads through plugins, either for one request directly or by walking a list of
 * mediation configs in order. A location is resolved to configs read from the environment
 * variables, and each config becomes a TakeoverRequest with its own selector. An inner proxy
 * registers as the callback on a private channel, so it sees each plugin event first, adds first
 * and last flags, and forwards the event to the caller's channel and then the default and system
 * channels. When a request ends, the proxy starts the next config until the one flagged last has
 * run. Failures are turned into onTakeoverFail callbacks rather than thrown to the caller.
 */
package galnofen.android.extensions;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenException;
import galnofen.android.core.callback.Channel;
import galnofen.android.core.exception.ModuleNotFoundException;
import galnofen.android.core.mediation.BroadcastSelector;
import galnofen.android.core.mediation.LegacySelector;
import galnofen.android.core.method.Spinner;
import galnofen.android.takeover.TakeoverAvailability;
import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverEvent;
import galnofen.android.takeover.TakeoverResponse;
import galnofen.android.takeover.exception.TakeoverException;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.mediation.MediationCheck;
import galnofen.android.takeover.impl.method.LoadTakeoverMethodHandler;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;
import galnofen.android.util.UUIDGenerator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takeover module.
 * <p/>
 * Used to load takeovers.
 */
public class TakeoverModule implements galnofen.android.core.module.Module {

    /**
     * Set in boot; every instance method dereferences it, so boot has to run before any load or
     * check.
     */
    private Galnofen galnofen;
    private static final Logger log = new Logger(TakeoverModule.class);

    public TakeoverModule() {
    }

    /**
     * Get the module.
     *
     * @throws ModuleNotFoundException
     * @throws ClassCastException
     */
    public static TakeoverModule getModule() throws ModuleNotFoundException, ClassCastException {
        try {
            // Looks the module up by class on the process-wide Galnofen instance; a registered
            // object of another type fails here with ClassCastException.
            return (TakeoverModule) Galnofen.getInstance().getModule(TakeoverModule.class);
        } catch (ClassCastException e) {
            throw e;
        }
    }

    @Override
    public void boot(Galnofen galnofen) {
        this.galnofen = galnofen;
        // Registers the load-takeover method handler, handing it this module and the shared
        // services.
        galnofen.getGalnofenServices().getMethodHandlerRegistry().registerMethodHandler(new LoadTakeoverMethodHandler(this, galnofen.getGalnofenServices()));
    }

    /**
     * Load a takeover via plugin. (ie......."interstitial")
     *
     * @param takeoverRequest
     */
    public void loadTakeover(TakeoverRequest takeoverRequest) {
        // The channel is filled first so that each failure callback below, all of which read
        // takeoverRequest.getChannel(), has a channel even when the plugin lookup throws.
        if (takeoverRequest.getChannel() == null) {
            takeoverRequest.setChannel(galnofen.getGalnofenServices().getCallbackCenter().getChannelManager().getDefaultChannel());
        }
        try {
            final TakeoverPlugin plugin = galnofen.getPluginManager().getPlugin(takeoverRequest.getPlugin());
            // The plugin may hand back another request object, so the local is replaced and the
            // later checks and callbacks use the returned one.
            takeoverRequest = plugin.setDefaultValues(takeoverRequest);
            // Enabled is checked before availability, so a disabled plugin fails with the disabled
            // message and isAvailable is never asked.
            if (plugin.isEnabled()) {
                if (plugin.isAvailable(takeoverRequest)) {
                    plugin.loadTakeover(takeoverRequest);
                } else {
                    TakeoverException e = new TakeoverException(String.format("Plugin %s is currently unavailable", takeoverRequest.getPlugin()));
                    log.d(e);
                    getCallback(takeoverRequest.getChannel()).onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
                }
            } else {
                TakeoverException e = new TakeoverException(String.format("Plugin %s is currently disabled", takeoverRequest.getPlugin()));
                log.d(e);
                getCallback(takeoverRequest.getChannel()).onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
            }
        } catch (Exception e) {
            TakeoverException takeoverException = new TakeoverException(e);
            log.d(takeoverException);
            getCallback(takeoverRequest.getChannel()).onTakeoverFail(takeoverRequest.getTakeoverEvent(), takeoverException);
        }

    }

    /**
     * Load a takeover via plugin. (ie......."interstitial")
     *
     * @param plugin
     * @param feature
     * @param cargo
     */
    public void loadTakeover(final String plugin, final String feature, JSONObject cargo, Activity activity) {
        // Builds one config with weight 1 that names the plugin, or plugin:feature when the
        // feature has non-blank text; plugin "interstitial" with feature "x" gives
        // [{"interstitial:x":1}].
        JSONArray mediateConfigs = new JSONArray();
        mediateConfigs.put(new JSONObject() {
            {
                // If put throws, the error is only logged and the config stays empty; mediateNext
                // starts no request for an empty config.
                try {
                    if (feature != null && feature.trim().length() > 0) {
                        put(plugin + ":" + feature, 1);
                    } else {
                        put(plugin, 1);
                    }

                } catch (JSONException e) {
                    log.d(e);
                }
            }
        });
        // A null event name sends results to the default channel instead of a location channel.
        loadTakeover(mediateConfigs, null, cargo, activity);
    }

    public void loadTakeover(String location, JSONObject cargo, Activity activity) {
        // The location also serves as the event name, so callbacks go to the channel named after
        // it.
        JSONArray mediateConfigs = getMediationConfig("loadTakeover", location);
        loadTakeover(mediateConfigs, location, cargo, activity);
    }

    private void loadTakeover(JSONArray mediateConfigs, String eventName, JSONObject cargo, Activity activity) {
        // The proxy is not stored here; its constructor registers it on its own channel and starts
        // the first config.
        if (mediateConfigs != null && mediateConfigs.length() > 0) {
            new TakeoverCallbackProxy(eventName, cargo, activity, mediateConfigs, false);

        } else {
            Channel channel;
            if (eventName == null) {
                channel = galnofen.getGalnofenServices()
                        .getCallbackCenter()
                        .getChannelManager()
                        .getDefaultChannel();
            } else {
                channel = galnofen.getGalnofenServices().getCallbackCenter().getChannel(eventName);
            }
            // No configs is reported as a config error; a request with no channel and no selector
            // is built only to obtain an event carrying the name, cargo and activity.
            TakeoverException ex = new TakeoverException(TakeoverException.CONFIG_ERROR);
            getCallback(channel).onTakeoverFail(new TakeoverRequest(galnofen.getGalnofenServices().getCallbackCenter(), galnofen.getPluginManager(), cargo, activity, null, null, eventName).getTakeoverEvent(), ex);

        }
    }

    /**
     * Each event entry whose method equals type contributes its params.mediation, either one
     * object or the objects of an array, in entry order. For
     * [{"method":"loadTakeover","params":{"mediation":[{"a":1},{"b":2}]}}] the result is
     * [{"a":1},{"b":2}]. When nothing matches, an empty array is returned.
     */
    public JSONArray getMediationConfig(String type, String location) {
        JSONArray meds = new JSONArray();
        // The lookup tries galnofen.plugins.appevent.events.<location> first, then falls back to
        // appevent.events.<location>.
        JSONArray events = JsonHelper.traverse(galnofen.getGalnofenServices().getEnvars().getEnvars(), "galnofen", "plugins", "appevent", "events", location).asJSONArray();
        if (events == null) {
            events = JsonHelper.traverse(galnofen.getGalnofenServices().getEnvars().getEnvars(), "appevent", "events", location).asJSONArray();
        }
        if (events != null) {
            for (int i = 0; i < events.length(); i++) {

                JSONObject event = events.optJSONObject(i);
                String methodName = event.optString("method");
                if (location != null && type.equals(methodName)) {
                    // An object is tried first; only when params.mediation is not an object is it
                    // read as an array, and array items that are not objects are dropped.
                    JSONObject medJson = JsonHelper.traverse(event, "params", "mediation").asJSONObject();
                    if (medJson == null) {
                        JSONArray medJsonArray = JsonHelper.traverse(event, "params", "mediation").asJSONArray();
                        if (medJsonArray != null) {
                            for (int j = 0; j < medJsonArray.length(); j++) {
                                JSONObject config = medJsonArray.optJSONObject(j);
                                if (config != null) {
                                    meds.put(config);
                                }
                            }
                        }
                    } else {
                        meds.put(medJson);
                    }
                }
            }
        }
        return meds;
    }

    /**
     * Check the availability of a location.
     *
     * @return TakeoverAvailability.
     */
    public TakeoverAvailability checkAvailability(String location) {
        // All configs for the location are merged into one object, so they are checked as a single
        // selector rather than one after another.
        TakeoverAvailability availability;
        try {
            JSONArray configs = getMediationConfig("loadTakeover", location);
            JSONObject config = new JSONObject();
            for (int i = 0; i < configs.length(); i++) {
                JsonHelper.mergeJSONObject(config, configs.optJSONObject(i));
            }
            if (config != null) {
                MediationCheck mediation = new MediationCheck(galnofen.getPluginManager(), getSelector(config), location);
                availability = mediation.checkAvailability();
            } else {
                throw new TakeoverException(TakeoverException.CONFIG_ERROR);
            }
        } catch (Exception e) {
            log.d(e);
            availability = new TakeoverAvailability(0, true);
        }
        return availability;
    }

    /**
     * Each mediation config becomes a LegacySelector; a GalnofenException from its constructor
     * reaches the callers' catch blocks and ends as a failure.
     */
    private LegacySelector getSelector(JSONObject config) throws GalnofenException {
        return new LegacySelector(config);
    }

    private BroadcastSelector getBroadcastSelector(JSONObject config) throws GalnofenException {
        return new BroadcastSelector(config);
    }

    /**
     * Get takeover callback for the given channels, followed by the default and system channels.
     *
     * @param callbackChannels
     */
    private TakeoverCallback getCallback(Channel... callbackChannels) {
        // Caller channels come first, then default and system, so one channel gives [channel,
        // default, system]; when the caller passes the default channel, the array holds it twice.
        Channel[] tempChannels = new Channel[callbackChannels.length + 2];
        int i = 0;
        for (; i < callbackChannels.length; i++) {
            tempChannels[i] = callbackChannels[i];
        }
        tempChannels[i++] = galnofen.getGalnofenServices().getCallbackCenter().getChannelManager().getDefaultChannel();
        tempChannels[i++] = galnofen.getGalnofenServices().getCallbackCenter().getChannelManager().getSystemChannel();
        return galnofen.getGalnofenServices().getCallbackCenter().getCallback(TakeoverCallback.class, tempChannels);
    }


    /**
     * Unlike the private overload, a null or empty config array starts nothing and reports no
     * failure; this is the only entry point that lets the caller ask for a spinner.
     */
    public void loadTakeover(String eventName, JSONObject cargo, JSONArray mediateConfigs, Activity activity, boolean showSpinner) {
        if (mediateConfigs != null && mediateConfigs.length() > 0) {
            new TakeoverCallbackProxy(eventName, cargo, activity, mediateConfigs, showSpinner);
        }
    }


    /**
     * Drives one mediation chain: index points at the next config, takeoverRequest holds the
     * current request, and plugin events arrive on intChannel to be flagged and forwarded to
     * extChannel. The chain advances from onTakeoverRequestEnd until an event flagged last makes
     * the proxy unregister.
     */
    class TakeoverCallbackProxy implements TakeoverCallback {

        private JSONArray mediateConfigs;
        /**
         * Incremented in mediateNext before the request starts, so while zero-based config k runs
         * it equals k + 1; the first and last checks rely on this.
         */
        private int index = 0;
        /**
         * Named with a fresh secure UUID, so each proxy gets a channel of its own for its plugin
         * events.
         */
        private Channel intChannel;
        private Channel extChannel;
        private JSONObject cargo;
        private String event;
        /**
         * Held weakly so a pending chain does not keep an Activity alive; get() may return null,
         * and later events replace it with the event's activity.
         */
        private WeakReference<Activity> activityWeakReference;
        private boolean showSpinner = false;
        private Spinner spinner = null;
        /**
         * Replaced on each mediateNext; the load, fail and spinner-cancel paths read its response
         * state.
         */
        private TakeoverRequest takeoverRequest;

        public TakeoverCallbackProxy(String eventName, JSONObject cargo, Activity activity, JSONArray mediateConfigs, boolean showSpinner) {
            this.mediateConfigs = mediateConfigs;
            this.showSpinner = showSpinner;
            intChannel = galnofen.getGalnofenServices().getCallbackCenter().getChannel("takeover." + UUIDGenerator.generateSecureUUID());
            if (eventName != null && eventName.trim().length() > 0) {
                extChannel = galnofen.getGalnofenServices().getCallbackCenter().getChannel(eventName);
            } else {
                extChannel = galnofen.getGalnofenServices().getCallbackCenter().getChannelManager().getDefaultChannel();
            }
            // Registration comes before mediateNext so that callbacks raised while the first
            // request mediates find this proxy.
            galnofen.getGalnofenServices().getCallbackCenter().addCallback(this, intChannel);
            this.event = eventName;
            this.cargo = cargo;
            this.activityWeakReference = new WeakReference<>(activity);
            // Starts config 0 from the constructor, so creating the proxy is enough to begin
            // loading.
            mediateNext();
        }

        private void displaySpinner() {
            // The spinner needs both the flag, which the request-start event may have changed, and
            // an Activity that is still reachable.
            if (showSpinner && activityWeakReference.get() != null) {
                spinner = new Spinner(new WeakReference<>(galnofen.getGalnofenServices().getCallbackCenter()), activityWeakReference.get(), new Spinner.SpinnerListener() {
                    @Override
                    public void onSpinnerClose(boolean cancelledByUser) {
                        // Only a user cancel marks the current response CANCELLED and ends the
                        // request as a dismiss; the CANCELLED checks then drop that request's
                        // later load or fail.
                        if (cancelledByUser) {
                            takeoverRequest.getTakeoverResponse().setTakeoverState(TakeoverResponse.State.CANCELLED);
                            onTakeoverDismiss(takeoverRequest.getTakeoverEvent());
                        }
                    }
                });
                spinner.start();
            }
        }

        private void dismissSpinner() {
            // Skips only when no spinner was ever created; after that, the last spinner stays in
            // the field and each later load or fail dismisses it again.
            if (spinner != null) {
                spinner.dismiss();
            }
        }

        @Override
        public void onTakeoverRequestStart(TakeoverEvent takeoverEvent) {
            // First is flagged when index is 1, and last when index has reached the config count,
            // so with a single config the start event carries both flags.
            takeoverEvent = checkLastMediate(checkFirstMediate(takeoverEvent));
            getCallback(extChannel).onTakeoverRequestStart(takeoverEvent);
            // This runs before displaySpinner in mediateNext, so the event can switch the spinner
            // on or off for the coming mediate; null keeps the current choice.
            if (takeoverEvent.getSpinnerEnabled() != null) {
                if (takeoverEvent.getSpinnerEnabled()) {
                    showSpinner = true;
                } else {
                    showSpinner = false;
                }
            }
            // Keeps the activity from the latest event so the next request and spinner use it.
            if (activityWeakReference.get() != takeoverEvent.getActivity()) {
                activityWeakReference = new WeakReference<>(takeoverEvent.getActivity());
            }
        }

        @Override
        public void onTakeoverLoad(TakeoverEvent takeoverEvent, TakeoverResponse takeoverResponse) {
            dismissSpinner();
            // A load for a cancelled request is dropped once the spinner is dismissed, since the
            // cancel path already sent dismiss and end.
            if (takeoverRequest.getTakeoverResponse().getTakeoverState() != TakeoverResponse.State.CANCELLED) {
                takeoverEvent = checkLastMediate(takeoverEvent);
                getCallback(extChannel).onTakeoverLoad(takeoverEvent, takeoverResponse);
                if (activityWeakReference.get() != takeoverEvent.getActivity()) {
                    activityWeakReference = new WeakReference<>(takeoverEvent.getActivity());
                }
            }
        }

        @Override
        public void onTakeoverDismiss(TakeoverEvent takeoverEvent) {
            // A dismiss also ends the request, so it calls onTakeoverRequestEnd itself, which may
            // start the next config.
            takeoverEvent = checkLastMediate(takeoverEvent);
            getCallback(extChannel).onTakeoverDismiss(takeoverEvent);
            onTakeoverRequestEnd(takeoverEvent);
            if (activityWeakReference.get() != takeoverEvent.getActivity()) {
                activityWeakReference = new WeakReference<>(takeoverEvent.getActivity());
            }
        }

        @Override
        public void onTakeoverFail(TakeoverEvent takeoverEvent, TakeoverException takeoverException) {
            dismissSpinner();
            if (takeoverRequest.getTakeoverResponse().getTakeoverState() != TakeoverResponse.State.CANCELLED) {
                takeoverEvent = checkLastMediate(takeoverEvent);
                // IGNORE still ends the request and advances the chain but keeps this failure from
                // external listeners.
                if (takeoverRequest.getTakeoverResponse().getTakeoverState() != TakeoverResponse.State.IGNORE) {
                    getCallback(extChannel).onTakeoverFail(takeoverEvent, takeoverException);
                }
                onTakeoverRequestEnd(takeoverEvent);
                if (activityWeakReference.get() != takeoverEvent.getActivity()) {
                    activityWeakReference = new WeakReference<>(takeoverEvent.getActivity());
                }
            }
        }

        @Override
        public void onTakeoverRequestEnd(TakeoverEvent takeoverEvent) {
            getCallback(extChannel).onTakeoverRequestEnd(takeoverEvent);
            // The last flag is the one checkLastMediate set on this event in earlier callbacks;
            // this method does not recompute it. With three configs, events from the third have
            // index 3 and are flagged last, so the proxy unregisters there instead of mediating
            // again.
            if (!takeoverEvent.isLast()) {
                mediateNext();
            } else {
                galnofen.getGalnofenServices().getCallbackCenter().removeCallback(this, intChannel);
            }
            if (activityWeakReference.get() != takeoverEvent.getActivity()) {
                activityWeakReference = new WeakReference<>(takeoverEvent.getActivity());
            }
        }

        private void mediateNext() {
            try {
                // optJSONObject gives null past the end or for a non-object entry; a null or empty
                // config starts no request and so raises no further callbacks.
                JSONObject config = mediateConfigs.optJSONObject(index++);
                if (config != null && config.length() > 0) {
                    // Each request is tied to intChannel so its plugin events come back to this
                    // proxy, and gets a selector built from this config.
                    takeoverRequest = new TakeoverRequest(galnofen.getGalnofenServices().getCallbackCenter(), galnofen.getPluginManager(), cargo, activityWeakReference.get(), intChannel, getSelector(config), event);
                    onTakeoverRequestStart(takeoverRequest.getTakeoverEvent());
                    // The weight is the sum of the values of all keys, and non-numeric values
                    // count as 0. {"interstitial":1} gives 1 and {"a":0.5} 0.5. {"a":0,"b":0}
                    // gives 0, so the config is skipped and the chain moves to the next one
                    // unless this is the last.
                    double weight = 0;
                    Iterator<String> keys = config.keys();
                    while (keys.hasNext()) {
                        String next = keys.next();
                        weight += config.optDouble(next, 0);
                    }
                    if (weight > 0) {
                        // The spinner is shown only for configs that really mediate, and before
                        // mediate so it is up while the plugin loads.
                        displaySpinner();
                        takeoverRequest.mediate();
                    } else {
                        onTakeoverRequestEnd(takeoverRequest.getTakeoverEvent());
                    }
                }
            } catch (Exception e) {
                log.d(e);
                // Exceptions are reported straight to the external channel with a new event. The
                // chain does not advance from here, so the proxy leaves its internal channel.
                galnofen.getGalnofenServices().getCallbackCenter().removeCallback(this, intChannel);
                getCallback(extChannel).onTakeoverFail(
                        new TakeoverEvent(event, cargo)
                        , new TakeoverException(e));
            }
        }

        private TakeoverEvent checkFirstMediate(TakeoverEvent takeoverEvent) {
            // index has already been advanced, so 1 means the first config.
            if (index == 1) {
                takeoverEvent.setFirst(true);
            }
            return takeoverEvent;
        }

        private TakeoverEvent checkLastMediate(TakeoverEvent takeoverEvent) {
            // With two configs, index is 2 while the second one runs, which marks its events last.
            if (index >= mediateConfigs.length()) {
                takeoverEvent.setLast(true);
            }
            return takeoverEvent;
        }
    }
}
