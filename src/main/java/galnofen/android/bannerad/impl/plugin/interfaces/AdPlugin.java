/*
 * Contract a banner ad plugin meets: report whether it can serve a given event, then load an ad
 * for it.
 */
package galnofen.android.bannerad.impl.plugin.interfaces;

import galnofen.android.bannerad.BannerAdEvent;
import galnofen.android.core.plugin.interfaces.Plugin;

public interface AdPlugin extends Plugin {

    public void loadAd(BannerAdEvent bannerAdEvent);

    public boolean isAvailable(BannerAdEvent bannerAdEvent);
}
