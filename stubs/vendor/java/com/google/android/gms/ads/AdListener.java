// Stand-in for Google Play services ads' listener (com.google.android.gms.ads.AdListener, legacy API).
package com.google.android.gms.ads;

/**
 * Lacks the SDK's onAdLeftApplication.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
