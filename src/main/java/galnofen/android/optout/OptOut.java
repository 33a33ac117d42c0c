package galnofen.android.optout;

import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.ChannelManager;
import galnofen.android.core.services.Store;
import galnofen.android.util.Logger;
import galnofen.android.util.annotations.AsurClass;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Information handler for opt out settings.
 */
@AsurClass
public class OptOut {

    /**
     * Settings are saved as the strings "true"/"false" under fixed keys, with this instance passed
     * to the store.
     */
    private static final Logger log = new Logger(OptOut.class);
    private static final String KEY_USAGE_TRACKING = "usageTracking";
    private static final String KEY_AD_TRACKING = "adTracking";
    private static final String KEY_LOCATION_TRACKING = "locationTracking";
    private Store store;
    private CallbackCenter callbackCenter;

    public OptOut(Store store, CallbackCenter callbackCenter) {
        this.store = store;
        this.callbackCenter = callbackCenter;
    }

    /**
     * Query Usage Tracking status.
     *
     * @return true if Usage Tracking is enable, default is false
     */
    public boolean getUsageTracking() {
        boolean result = false;
        try {
            // An unset key gives null, which parses to false. Any store or cast exception is
            // logged and also yields false, so every setting defaults to off.
            result = Boolean.parseBoolean((String) store.get(KEY_USAGE_TRACKING, this));
        } catch (Exception e) {
            log.d(e);
        }
        return result;
    }

    /**
     * Set Usage Tracking status.
     *
     * @param usageTracking true if Usage Tracking is enabled
     */
    public void setUsageTracking(boolean usageTracking) {
        // Saved before notifying, so a callback that reads the getter sees the new value. The
        // callback fires even when the value did not change.
        store.save(KEY_USAGE_TRACKING, String.valueOf(usageTracking), this);
        getCallback().onOptOutChange();
    }

    /**
     * Query Ad Tracking status.
     *
     * @return true if Ad Tracking is enable, default is false
     */
    public boolean getAdTracking() {
        boolean result = false;
        try {
            result = Boolean.parseBoolean((String) store.get(KEY_AD_TRACKING, this));
        } catch (Exception e) {
            log.d(e);
        }
        return result;
    }

    /**
     * Set Ad Tracking status.
     *
     * @param adTracking true if Ad Tracking is enabled
     */
    public void setAdTracking(boolean adTracking) {
        store.save(KEY_AD_TRACKING, String.valueOf(adTracking), this);
        getCallback().onOptOutChange();
    }

    /**
     * Query Location Tracking status.
     *
     * @return true if Location Tracking is enable, default is false
     */
    public boolean getLocationTracking() {
        boolean result = false;
        try {
            result = Boolean.parseBoolean((String) store.get(KEY_LOCATION_TRACKING, this));
        } catch (Exception e) {
            log.d(e);
        }
        return result;
    }

    /**
     * Set Location Tracking status.
     *
     * @param locationTracking true if Location Tracking is enabled
     */
    public void setLocationTracking(boolean locationTracking) {
        store.save(KEY_LOCATION_TRACKING, String.valueOf(locationTracking), this);
        getCallback().onOptOutChange();
    }

    /**
     * Get the JSONObject presentation of current opt out settings.
     *
     * @return JSONObject presentation of current opt out settings
     */
    public JSONObject toJson() {
        JSONObject optOut;
        try {
            optOut = new JSONObject();
            // Each value is read from the store again here.
            optOut.put(KEY_AD_TRACKING, getAdTracking());
            optOut.put(KEY_USAGE_TRACKING, getUsageTracking());
            optOut.put(KEY_LOCATION_TRACKING, getLocationTracking());
        } catch (JSONException e) {
            // Callers get null, not a partial object, when a put fails.
            optOut = null;
            log.d(e);
        }
        return optOut;
    }

    /**
     * Looked up on every change through the system and default channels.
     */
    private OptOutChangeCallback getCallback() {
        ChannelManager channelManager = callbackCenter.getChannelManager();
        return callbackCenter.getCallback(OptOutChangeCallback.class,
                channelManager.getSystemChannel(),
                channelManager.getDefaultChannel());
    }
}
