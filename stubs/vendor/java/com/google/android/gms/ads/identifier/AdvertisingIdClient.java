// Stand-in for Google Play services' AdvertisingIdClient (the advertising id); plain own code. It answers
// when the Play services app (package com.google.android.gms) is installed: one id for the device and
// the user's limit-ad-tracking setting (off); otherwise it throws GooglePlayServicesNotAvailableException.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

	private static final String DEVICE_AD_ID = UUID.randomUUID().toString();

	public static final class Info {
		private final String id;
		private final boolean limitAdTracking;

		Info(String id, boolean limitAdTracking) {
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTracking;
		}
	}

	/**
	 * Works on the main thread here; the real client throws IllegalStateException when called
	 * there.
	 */
	public static Info getAdvertisingIdInfo(Context context) throws IOException, GooglePlayServicesNotAvailableException {
		try {
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new GooglePlayServicesNotAvailableException(1);
		}
		return new Info(DEVICE_AD_ID, false);
	}
}
