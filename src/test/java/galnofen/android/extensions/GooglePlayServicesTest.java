/*
 * Checks that the Play services advertising id goes into the init request's user header and
 * reaches the adidwatch plugin when the Play services package is installed, and that init goes out
 * without it when the package is absent. The first test boots twice: Galnofen.purgeInstance
 * between the boots makes the second one start from the envars stored by the first.
 */
package galnofen.android.extensions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenTestBase;
import galnofen.android.plugins.AdidwatchPlugin;

public class GooglePlayServicesTest extends GalnofenTestBase {

	/**
	 * Takes the first recorded request whose method is init; get() throws if boot sent none, which
	 * fails the test.
	 */
	private JSONObject initUser() throws Exception {
		return server.requests().stream().filter(r -> "init".equals(r.optString("method"))).findFirst().get()
				.getJSONObject("header").getJSONObject("user");
	}

	@Test
	public void advertisingIdGoesInTheInitHeaderAndToListeners() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
		// Read before boot, so the header and the plugin can both be compared against the id the
		// device reports.
		String id = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
		server.app("galnofen.example").getJSONObject("envars").put("adidwatch", new JSONObject());
		boot();
		assertEquals(id, initUser().getString("googleAdId"));
		assertTrue(initUser().getBoolean("googleAdIdTrack"));

		Galnofen.purgeInstance(); // the next launch loads the plugin at boot, from the stored envars
		// The plugin's static id list outlives purgeInstance, so it is emptied to prove that the
		// second boot delivers the id again.
		AdidwatchPlugin.ids.clear();
		boot();
		await(() -> AdidwatchPlugin.ids.contains(id));
		assertTrue(Galnofen.getInstance().getGalnofenContext().isGooglePlayServiceSupported());
	}

	@Test
	public void withoutPlayServicesInitGoesOutWithoutTheId() throws Exception {
		boot();
		assertFalse(initUser().has("googleAdId"));
		await(() -> !Galnofen.getInstance().getGalnofenContext().isGooglePlayServiceSupported());
	}
}
