// Stand-in for Flurry's ads (com.flurry.android.FlurryAds, old ads API), with only the members
// Galnofen's FlurryPlugin calls. After a session has started and ads are initialised, any ad space
// fetches an ad: a banner is put into the given container, a full-screen ad opens as a dialog over
// the Activity. Without a session, fetches fail. User cookies are logged under "FlurryAds".
package com.flurry.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class FlurryAds {
    private static FlurryAdListener listener;
    private static boolean initialized;
    private static final Map<String, FlurryAdSize> ready = new HashMap<String, FlurryAdSize>();

    public static void setAdListener(FlurryAdListener adListener) { listener = adListener; }
    /**
     * Ignored here; the SDK serves test ads when it is on.
     */
    public static void enableTestAds(boolean enable) { }

    public static void initializeAds(Context context) {
        initialized = FlurryAgent.apiKey != null;
    }

    public static void setUserCookies(Map<String, String> cookies) {
        // The cookies are only logged here, not sent with ad requests as the SDK does.
        Log.i("FlurryAds", "user cookies " + new java.util.TreeMap<String, String>(cookies));
    }

    public static boolean isAdReady(String adSpace) {
        return ready.containsKey(adSpace);
    }

    /**
     * Every fetch succeeds here once initialized, with no network; the ad is only noted as ready
     * and the container goes unused until displayAd.
     */
    public static void fetchAd(Context context, final String adSpace, ViewGroup container, final FlurryAdSize size) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!initialized) {
                    listener.spaceDidFailToReceiveAd(adSpace);
                } else {
                    ready.put(adSpace, size);
                    listener.spaceDidReceiveAd(adSpace);
                }
            }
        });
    }

    public static void displayAd(Context context, final String adSpace, ViewGroup container) {
        FlurryAdSize size = ready.remove(adSpace);
        if (size == null) {
            listener.onRenderFailed(adSpace);
            return;
        }
        boolean banner = size == FlurryAdSize.BANNER_TOP;
        if (!listener.shouldDisplayAd(adSpace, banner ? FlurryAdType.WEB_BANNER : FlurryAdType.WEB_TAKEOVER)) {
            return;
        }
        TextView ad = new TextView(context);
        ad.setText("Flurry ad " + adSpace);
        if (banner) {
            container.addView(ad);
        } else {
            Dialog dialog = new Dialog(context);
            dialog.setContentView(ad);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface d) {
                    listener.onAdClosed(adSpace);
                }
            });
            dialog.show();
            listener.onAdOpened(adSpace);
        }
        listener.onRendered(adSpace);
    }
}
