// Stand-in for AdColony 2.x's rewarded video (com.jirbo.adcolony.AdColonyV4VCAd). show() plays the
// zone's "video" as a dialog over the configured Activity; closing it rewards the V4VC listeners and
// finishes the attempt. A zone AdColony was not configured with gets no fill.
package com.jirbo.adcolony;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class AdColonyV4VCAd extends AdColonyAd {
    /**
     * Fixed here; the real reward amount comes from the zone's server-side settings.
     */
    static final int REWARD = 5;
    private final String zoneId;
    private AdColonyAdListener listener;

    public AdColonyV4VCAd(String zoneId) {
        this.zoneId = zoneId;
    }

    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }

    public int getAvailableViews() {
        // At most 1 here; the real count is the views the zone still allows for the day.
        return AdColony.zones.contains(zoneId) ? 1 : 0;
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (getAvailableViews() == 0 || AdColony.activity == null) {
                    noFill = true;
                    listener.onAdColonyAdAttemptFinished(AdColonyV4VCAd.this);
                    return;
                }
                Dialog dialog = new Dialog(AdColony.activity);
                TextView view = new TextView(AdColony.activity);
                view.setText("AdColony video " + zoneId);
                dialog.setContentView(view);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface d) {
                        for (AdColonyV4VCListener l : AdColony.v4vcListeners) {
                            l.onAdColonyV4VCReward(new AdColonyV4VCReward(true, REWARD));
                        }
                        listener.onAdColonyAdAttemptFinished(AdColonyV4VCAd.this);
                    }
                });
                dialog.show();
                shown = true;
                listener.onAdColonyAdStarted(AdColonyV4VCAd.this);
            }
        });
    }
}
