// Stand-in for the AdColony 2.x SDK's entry point (com.jirbo.adcolony.AdColony), with only the
// members Galnofen's AdcolonyPlugin calls. Zones passed to configure are served; others get no fill.
package com.jirbo.adcolony;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdColony {
    static final String TAG = "AdColony";
    static Activity activity;
    static final Set<String> zones = new HashSet<String>();
    static final List<AdColonyV4VCListener> v4vcListeners = new ArrayList<AdColonyV4VCListener>();

    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        AdColony.activity = activity;
        if (appId != null && appId.length() > 0) {
            zones.addAll(Arrays.asList(zoneIds));
        }
        Log.i(TAG, "configure " + clientOptions + " app " + appId + " zones " + zones);
    }

    public static void setCustomID(String id) {
        Log.i(TAG, "custom id " + id);
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
        v4vcListeners.add(listener);
    }

    /**
     * Only ever "active" or "unknown" here; the real SDK also reports states such as "loading" and
     * "off".
     */
    public static String statusForZone(String zoneId) {
        return zones.contains(zoneId) ? "active" : "unknown";
    }

    public static void resume(Activity activity) {
        AdColony.activity = activity;
    }

    public static void pause() {
    }
}
