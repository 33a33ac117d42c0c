/*
 * Checks that a newer, critical version set on the test back end reaches an AppVersionCallback
 * added after boot, and that gotoAppStore starts a VIEW intent for the app's store page.
 */
package galnofen.android.appversioncheck;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import android.content.Intent;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenTestBase;
import galnofen.example.ExampleActivity;

public class AppVersionTest extends GalnofenTestBase {

	@Test
	public void newerVersionReachesLateCallbackAndOpensTheStore() throws Exception {
		// The newer verCode and critical flag are set before boot because the version check runs
		// during boot.
		server.app("galnofen.example").getJSONObject("latestVersion").put("verCode", 2).put("critical", true);
		ExampleActivity activity = boot();
		List<NewAppVersion> versions = new ArrayList<>();
		// Added after boot yet filled at once, so the version result is kept and replayed to late
		// callbacks.
		Galnofen.addCallback((AppVersionCallback) versions::add);
		assertEquals(1, versions.size());
		assertTrue(versions.get(0).isCriticalUpdate());
		versions.get(0).gotoAppStore(activity);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=galnofen.example", intent.getDataString());
	}
}
