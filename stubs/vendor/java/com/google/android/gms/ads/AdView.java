// Stand-in for Google Play services ads' banner view (com.google.android.gms.ads.AdView): a plain
// view that asks for its ad size and shows the ad unit's banner once loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    /**
     * Sets the dp sizes as pixel minimums, whereas the real AdView scales its size to the screen
     * density.
     */
    public void setAdSize(AdSize size) {
        setMinimumWidth(size.getWidth());
        setMinimumHeight(size.getHeight());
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
                TextView ad = new TextView(getContext());
                ad.setText("AdMob banner " + adUnitId);
                removeAllViews();
                addView(ad);
            }
        });
    }
}
