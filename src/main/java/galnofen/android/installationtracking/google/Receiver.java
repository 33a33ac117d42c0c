/*
 * Handles the install-referrer broadcast. It stores the referral as "pending" together with the
 * whole intent, encoded as a URI string. It then asks the tracker obtained from Galnofen to send
 * it. Any exception, including one from saving, is only logged, so the broadcast never fails.
 */
package galnofen.android.installationtracking.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenException;
import galnofen.android.core.services.Store;
import galnofen.android.installationtracking.google.impl.InstallationTracker;

public class Receiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Log.i("Receiver", String.format("Installation tracking receiver intent = %s", intent.toString()));
			// Saving comes first so the referral stays stored even when no tracker exists yet, and
			// a later send() can read the intent back under KEY_INTENT.
			saveReferral(context, intent);
			InstallationTracker installationTracker = Galnofen.getInstallationTracker();
			if(installationTracker != null) {
				installationTracker.send();
			} else {
				Log.i("Receiver", "can not get installation tracker");
			}
		} catch (Exception e) {
			Log.d("Receiver", e.toString());
		}
	}
	
	private void saveReferral(Context context, Intent intent) throws GalnofenException {
		Store store = new Store(context, null, "PLAIN");
		store.save(InstallationTracker.KEY_INSTALLED, "pending", InstallationTracker.class);
		store.save(InstallationTracker.KEY_INTENT, intent.toUri(0), InstallationTracker.class);
		Log.i("Receiver", "Referral saved.");
	}

}
