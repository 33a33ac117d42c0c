// Stand-in for AdColony 2.x's reward listener interface (com.jirbo.adcolony.AdColonyV4VCListener).
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
    void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
