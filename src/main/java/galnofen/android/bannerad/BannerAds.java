package galnofen.android.bannerad;

import android.app.Activity;

import galnofen.android.Galnofen;
import galnofen.android.extensions.BannerAdModule;
import galnofen.android.util.Logger;
import galnofen.android.util.annotations.AsurClass;

import org.json.JSONObject;

@AsurClass
public class BannerAds{
  private static final Logger log = new Logger(BannerAds.class);

  /**
   * Loads only when Galnofen is ready and the app is authorized; otherwise it logs an error. All
   * exceptions are caught and logged, so this never throws.
   */
  public static void loadBannerAd(String name, JSONObject cargo, Activity activity){
    try {
      if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
        BannerAdModule.getModule().loadBannerAd(name, cargo, activity);
      } else {
        log.e("Application is not Authorized or Galnofen is not ready");
      }
    } catch (Exception e) {
      log.d(e);
    }
  }
}
