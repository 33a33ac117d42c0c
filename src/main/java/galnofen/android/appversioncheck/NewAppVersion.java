package galnofen.android.appversioncheck;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.Serializable;
import java.util.List;

import galnofen.android.util.Logger;
import galnofen.android.util.annotations.AsurClass;

/**
 * Serializable so it can travel as a buffered callback argument in AppVersionApiHandler.
 */
@AsurClass
public class NewAppVersion implements Serializable {
	private static final transient Logger log = new Logger(NewAppVersion.class);

	private boolean isCriticalUpdate;
	private String appStoreUrl;

	public NewAppVersion(boolean isCriticalUpdate, String appStoreUrl) {
		this.isCriticalUpdate = isCriticalUpdate;
		this.appStoreUrl = appStoreUrl;
	}

	/**
	 * Return if the new version is critical update
	 * 
	 * @return true if the update is critical
	 */
	public boolean isCriticalUpdate() {
		return isCriticalUpdate;
	}

	/**
	 * Trigger the Application Store
	 * 
	 * @param context app context
	 */
	public void gotoAppStore(Context context) {
		// Any exception from parsing or launching is logged and swallowed, so this method never
		// throws.
		try {
			if (isUrlValid(appStoreUrl, context)) {
				Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(appStoreUrl));
				context.startActivity(browserIntent);
			} else {
				log.d("Fail to go App Store");
			}
		} catch (Exception e) {
			log.d(e);
		}
	}

	/**
	 * Check if the url to App Store is valid or not
	 * 
	 * @param url the App Store url
	 * @param context app context
	 * @return true if the url can be opened
	 */
	private boolean isUrlValid(String url, Context context) {
		boolean isValid = true;

		// skip validation for http urls
		if (!url.toLowerCase().startsWith("http")) {
			Intent i = new Intent("android.intent.action.VIEW");
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			i.setData(Uri.parse(url));

			List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(i, 0);

			// When no activity can handle the URL, it is reported invalid, so gotoAppStore logs
			// instead of calling startActivity.
			if (list.size() < 1) {
				isValid = false;
			}
		}

		return isValid;
	}
}
