// Stand-in for MobileAppTracker 3.x (com.mobileapptracker.MobileAppTracker), with only the members
// Galnofen's MobileapptrackingPlugin calls. It logs the sessions and actions it would measure under the
// tag "MobileAppTracker", with the Google advertising id known at the time.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class MobileAppTracker {
    static final String TAG = "MobileAppTracker";
    private static MobileAppTracker instance;
    private final String advertiserId;
    private String userId;
    private String googleAdId;

    private MobileAppTracker(String advertiserId) {
        this.advertiserId = advertiserId;
    }

    public static void init(Context context, String advertiserId, String key) {
        instance = new MobileAppTracker(advertiserId);
    }

    public static MobileAppTracker getInstance() {
        return instance;
    }

    /**
     * From here down, setters other than user id, email and ad id keep nothing, while the real
     * tracker sends these values with its measurements.
     */
    public void setDebugMode(boolean debug) { }
    public void setAllowDuplicates(boolean allow) { }
    public void setUserId(String userId) { this.userId = userId; }
    public void setUserEmail(String email) { Log.i(TAG, "user email " + email); }
    public void setSiteId(String siteId) { }
    public void setExistingUser(boolean existing) { }
    public void setAndroidId(String androidId) { }
    public void setDeviceId(String deviceId) { }
    public void setMacAddress(String macAddress) { }
    public void setGoogleAdvertisingId(String adId, boolean limitAdTracking) { googleAdId = adId; }
    public void setReferralSources(Activity activity) { }

    public void measureSession() {
        Log.i(TAG, "session " + advertiserId + " user " + userId + " gaid " + googleAdId);
    }

    public void measureAction(String event) {
        Log.i(TAG, "action " + event);
    }

    public void measureAction(String event, List<MATEventItem> items, double revenue, String currency, String refId) {
        Log.i(TAG, "action " + event + " " + items + " " + revenue + " " + currency + " " + refId);
    }

    public void measureAction(String event, List<MATEventItem> items, double revenue, String currency, String refId,
            String purchaseData, String signature) {
        Log.i(TAG, "action " + event + " " + items + " " + revenue + " " + currency + " " + refId + " signed");
    }
}
