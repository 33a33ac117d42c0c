/*
 * Checks that a Play install referrer broadcast reaches the back end in exactly one
 * setInstallReferrer request, whether it arrives before or after boot. After boot it must also be
 * handed to the mobileapptracking plugin, which is seen through that plugin's log tag.
 */
package galnofen.android.installationtracking;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import android.content.Intent;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenTestBase;

public class InstallReferrerTest extends GalnofenTestBase {

	private static void referrerBroadcast() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage("galnofen.example").putExtra("referrer", "utm_source=test"));
		// Gives the receiver time to run before the test goes on.
		idleFor(100);
	}

	@Test
	public void referrerFromBeforeBootReachesTheBackEndOnce() throws Exception {
		referrerBroadcast();
		boot();
		awaitRequest("setInstallReferrer");
		String install = server.state("galnofen.example").getJSONObject("installs").keys().next();
		assertEquals("utm_source=test", server.state("galnofen.example").getJSONObject("installs")
				.getJSONObject(install).getString("referrer"));
		// An explicit second send must not produce another request once the referrer has been
		// delivered.
		Galnofen.getInstallationTracker().send();
		idleFor(500);
		assertEquals(1, count("setInstallReferrer"));
	}

	@Test
	public void referrerAfterBootAlsoReachesInstallReferralPlugins() throws Exception {
		server.app("galnofen.example").getJSONObject("envars").put("mobileapptracking",
				new JSONObject("{\"advertiserId\":\"adv1\",\"appKey\":\"k\"}"));
		boot();
		referrerBroadcast();
		awaitRequest("setInstallReferrer");
		assertTrue(ShadowLog.getLogsForTag("MobileAppTracker").stream().anyMatch(l -> l.msg.equals("referrer utm_source=test")));
	}
}
