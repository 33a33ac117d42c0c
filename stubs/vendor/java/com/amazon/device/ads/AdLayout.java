// Stand-in for the Amazon Mobile Ads SDK's banner view (com.amazon.device.ads.AdLayout): a plain
// view showing a banner of its size once loaded.
package com.amazon.device.ads;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdLayout extends FrameLayout implements Ad {
    private final AdSize size;
    private AdListener listener;

    public AdLayout(Activity activity, AdSize size) {
        super(activity);
        this.size = size;
        setMinimumWidth(size.getWidth());
        setMinimumHeight(size.getHeight());
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * The targeting options are ignored.
     */
    public void loadAd(AdTargetingOptions options) {
        AdRegistration.answer(this, listener, new Runnable() {
            public void run() {
                TextView ad = new TextView(getContext());
                ad.setText("Amazon banner " + size.getWidth() + "x" + size.getHeight());
                removeAllViews();
                addView(ad);
            }
        });
    }

    public void destroy() {
        removeAllViews();
        listener = null;
    }
}
