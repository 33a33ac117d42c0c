// Stand-in for the Chartboost SDK's entry point (com.chartboost.sdk.Chartboost), with only the members
// Galnofen's ChartboostPlugin calls. Once started with an app id and signature it serves an
// interstitial or a rewarded video for any location, shown as a dialog over the current Activity;
// closing a rewarded video completes it with REWARD. Before start every request fails.
package com.chartboost.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
    /**
     * Every completed video reports this fixed reward; Chartboost takes the amount from the app's
     * dashboard setup.
     */
    static final int REWARD = 10;
    private static boolean started;
    private static Activity activity;
    private static ChartboostDelegate delegate;
    private static final Set<String> interstitials = new HashSet<String>();
    private static final Set<String> videos = new HashSet<String>();

    /**
     * Any non-empty id and signature start the session here; no server checks them.
     */
    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        Chartboost.activity = activity;
        started = appId != null && appId.length() > 0 && appSignature != null && appSignature.length() > 0;
    }

    /**
     * The level is ignored here, unlike Chartboost, which sets its log output.
     */
    public static void setLoggingLevel(CBLogging.Level level) { }
    public static void setDelegate(ChartboostDelegate delegate) { Chartboost.delegate = delegate; }
    public static void onCreate(Activity a) { activity = a; }
    public static void onStart(Activity a) { activity = a; }
    public static void onResume(Activity a) { activity = a; }
    public static void onPause(Activity a) { }
    public static void onStop(Activity a) { }
    public static void onDestroy(Activity a) { if (activity == a) activity = null; }

    public static boolean hasInterstitial(String location) { return interstitials.contains(location); }
    public static boolean hasRewardedVideo(String location) { return videos.contains(location); }

    public static void cacheInterstitial(final String location) {
        post(new Runnable() {
            public void run() {
                if (started && delegate.shouldRequestInterstitial(location)) {
                    interstitials.add(location);
                    delegate.didCacheInterstitial(location);
                }
            }
        });
    }

    public static void cacheRewardedVideo(final String location) {
        post(new Runnable() {
            public void run() {
                if (started) {
                    videos.add(location);
                    delegate.didCacheRewardedVideo(location);
                }
            }
        });
    }

    public static void showInterstitial(final String location) {
        post(new Runnable() {
            public void run() {
                if (!started || activity == null) {
                    delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.SESSION_NOT_STARTED);
                } else if (delegate.shouldRequestInterstitial(location)) {
                    interstitials.remove(location);
                    if (delegate.shouldDisplayInterstitial(location)) {
                        show("Chartboost interstitial " + location, new Runnable() {
                            public void run() {
                                delegate.didCloseInterstitial(location);
                                delegate.didDismissInterstitial(location);
                            }
                        });
                    }
                }
            }
        });
    }

    public static void showRewardedVideo(final String location) {
        post(new Runnable() {
            public void run() {
                if (!started || activity == null) {
                    delegate.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.SESSION_NOT_STARTED);
                } else {
                    videos.remove(location);
                    if (delegate.shouldDisplayRewardedVideo(location)) {
                        show("Chartboost rewarded video " + location, new Runnable() {
                            public void run() {
                                delegate.didCompleteRewardedVideo(location, REWARD);
                                delegate.didCloseRewardedVideo(location);
                                delegate.didDismissRewardedVideo(location);
                            }
                        });
                    }
                }
            }
        });
    }

    private static void show(String text, final Runnable onClose) {
        Dialog dialog = new Dialog(activity);
        TextView view = new TextView(activity);
        view.setText(text);
        dialog.setContentView(view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                onClose.run();
            }
        });
        dialog.show();
    }

    private static void post(final Runnable r) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (delegate != null) r.run();
            }
        });
    }
}
