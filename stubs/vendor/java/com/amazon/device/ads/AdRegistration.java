// Stand-in for the Amazon Mobile Ads SDK's app registration (com.amazon.device.ads.AdRegistration).
// Ads are served only once an app key is registered; otherwise every load gets no fill.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AdRegistration {
    static final String TAG = "AmazonAds";
    private static String appKey;
    private static String registeredKey;

    /**
     * Only logs here; the Amazon SDK switches to test ads.
     */
    public static void enableTesting(boolean testing) {
        Log.i(TAG, "testing " + testing);
    }

    /**
     * Does nothing here; the Amazon SDK turns its logging on or off.
     */
    public static void enableLogging(boolean logging) {
    }

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static void registerApp(Context context) {
        registeredKey = appKey;
        Log.i(TAG, "registered " + registeredKey);
    }

    /** Answers a load: loaded when an app key is registered, else no fill. */
    static void answer(final Ad ad, final AdListener listener, final Runnable onLoaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (registeredKey == null || registeredKey.length() == 0) {
                    listener.onAdFailedToLoad(ad, new AdError(AdError.ErrorCode.NO_FILL, "no app key registered"));
                } else {
                    onLoaded.run();
                    listener.onAdLoaded(ad, new AdProperties());
                }
            }
        });
    }
}
