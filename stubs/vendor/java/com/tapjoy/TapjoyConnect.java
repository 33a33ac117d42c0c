// Stand-in for Tapjoy's connection (com.tapjoy.TapjoyConnect, 10.x), with only the members Galnofen's
// TapjoyPlugin calls. It connects when given an app id and secret, keeps the user's points balance
// (earned in the offer wall, TapjoyAdActivity) and logs completed actions under the tag "Tapjoy".
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;

public class TapjoyConnect {
    static TapjoyConnect instance;
    /**
     * Kept only in memory, so it is 0 again after the process restarts; Tapjoy keeps the real
     * balance on its servers.
     */
    static int balance;
    private final Context context;
    boolean connected;

    private TapjoyConnect(Context context) {
        this.context = context;
    }

    public static void requestTapjoyConnect(Context context, final String appId, final String secretKey,
            Hashtable<String, ?> flags, final TapjoyConnectNotifier notifier) {
        instance = new TapjoyConnect(context);
        post(new Runnable() {
            public void run() {
                instance.connected = appId != null && appId.length() > 0 && secretKey != null && secretKey.length() > 0;
                if (instance.connected) {
                    notifier.connectSuccess();
                } else {
                    notifier.connectFail();
                }
            }
        });
    }

    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void showOffers() {
        TapjoyAdActivity.start(context, null);
    }

    public void getTapPoints(final TapjoyNotifier notifier) {
        post(new Runnable() {
            public void run() {
                if (connected) {
                    notifier.getUpdatePoints("points", balance);
                } else {
                    notifier.getUpdatePointsFailed("not connected");
                }
            }
        });
    }

    public void spendTapPoints(final int amount, final TapjoySpendPointsNotifier notifier) {
        post(new Runnable() {
            public void run() {
                if (connected && amount <= balance) {
                    balance -= amount;
                    notifier.getSpendPointsResponse("points", balance);
                } else {
                    notifier.getSpendPointsResponseFailed("balance too low");
                }
            }
        });
    }

    public void actionComplete(String actionId) {
        Log.i("Tapjoy", "action " + actionId);
    }

    /**
     * Empty here, as is appPause; in Tapjoy these mark the start and end of the app session it
     * tracks.
     */
    public void appResume() { }

    public void appPause() { }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
