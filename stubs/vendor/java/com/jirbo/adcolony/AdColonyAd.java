// Stand-in for AdColony 2.x's ad result (com.jirbo.adcolony.AdColonyAd): how an attempt ended.
package com.jirbo.adcolony;

public class AdColonyAd {
    boolean noFill;
    boolean shown;

    public boolean noFill() {
        return noFill;
    }

    public boolean notShown() {
        return !shown;
    }
}
