// Stand-in for AdColony 2.x's ad listener interface (com.jirbo.adcolony.AdColonyAdListener).
package com.jirbo.adcolony;

public interface AdColonyAdListener {
    void onAdColonyAdAttemptFinished(AdColonyAd ad);

    void onAdColonyAdStarted(AdColonyAd ad);
}
