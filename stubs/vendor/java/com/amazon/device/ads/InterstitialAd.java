// Stand-in for the Amazon Mobile Ads SDK's interstitial (com.amazon.device.ads.InterstitialAd): once
// loaded, showAd() opens it as a dialog over the Activity; closing it tells the listener.
package com.amazon.device.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

/**
 * loadAd and showAd return nothing here, unlike the Amazon SDK's versions, which return a boolean;
 * showAd opens only a plain text dialog.
 */
public class InterstitialAd implements Ad {
    private final Activity activity;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Activity activity) {
        this.activity = activity;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        AdRegistration.answer(this, listener, new Runnable() {
            public void run() {
                loaded = true;
            }
        });
    }

    public void showAd() {
        if (!loaded) {
            return;
        }
        loaded = false;
        Dialog dialog = new Dialog(activity);
        TextView view = new TextView(activity);
        view.setText("Amazon interstitial");
        dialog.setContentView(view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                listener.onAdDismissed(InterstitialAd.this);
            }
        });
        dialog.show();
    }
}
