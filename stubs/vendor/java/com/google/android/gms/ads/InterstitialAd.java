// Stand-in for Google Play services ads' interstitial (com.google.android.gms.ads.InterstitialAd,
// legacy API): once loaded, show() opens the ad as a dialog; closing it tells the listener.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

public class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.answer(adUnitId, listener, new Runnable() {
            public void run() {
                loaded = true;
            }
        });
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        // Shows the ad as a Dialog over the given Context; the real interstitial opens its own
        // full-screen activity.
        Dialog dialog = new Dialog(context);
        TextView view = new TextView(context);
        view.setText("AdMob interstitial " + adUnitId);
        dialog.setContentView(view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                listener.onAdClosed();
            }
        });
        dialog.show();
        listener.onAdOpened();
    }
}
