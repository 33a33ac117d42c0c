/*
 * Wraps the View of a loaded banner ad, passed to onBannerAdLoad.
 */
package galnofen.android.bannerad;

import android.view.View;

public class BannerAdResponse {
    private View bannerAdView;

    public View getBannerAdView() {
        return bannerAdView;
    }

    public void setBannerAdView(View bannerAdView) {
        this.bannerAdView = bannerAdView;
    }
}
