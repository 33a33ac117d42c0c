// Stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent, 3.x/4.x), with only the
// members Galnofen's FlurryPlugin calls. It logs the sessions and events it would send to Flurry
// under the tag "FlurryAgent".
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    static final String TAG = "FlurryAgent";
    static String apiKey;

    /**
     * These settings are ignored here, while the SDK applies them to its sessions and reports.
     */
    public static void setContinueSessionMillis(long millis) { }
    public static void setReportLocation(boolean report) { }
    public static void setCaptureUncaughtExceptions(boolean capture) { }
    public static void setUseHttps(boolean useHttps) { }
    public static void setLogEnabled(boolean enabled) { }

    public static void onStartSession(Context context, String apiKey) {
        FlurryAgent.apiKey = apiKey;
        Log.i(TAG, "session start " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session end " + apiKey);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "event " + eventId + " " + parameters);
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, "event " + eventId);
    }
}
