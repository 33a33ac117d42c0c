/*
 * Checks AppLaunchCallback values over two launches, and that a leftover device-id preference file
 * makes exactly one boot count as an upgrade.
 */
package galnofen.android.core.services;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenTestBase;
import galnofen.android.app.AppLaunchCallback;
import galnofen.example.ExampleActivity;

public class AppLaunchTest extends GalnofenTestBase {

	@Test
	public void callbackHearsLastLaunchCountAndNewDay() {
		long start = System.currentTimeMillis();
		boot();
		List<String> launches = new ArrayList<>();
		// Records whether the last launch time is not before the test start, the count and newDay:
		// first launch gives false 1 true, the second true 2 false.
		AppLaunchCallback callback = (last, count, newDay) -> launches.add((last >= start) + " " + count + " " + newDay);
		Galnofen.addCallback(callback);
		// Purging and building the activity again acts as a second launch while stored data is
		// kept.
		Galnofen.purgeInstance();
		Robolectric.buildActivity(ExampleActivity.class).setup();
		Galnofen.addCallback(callback);
		assertEquals(List.of("false 1 true", "true 2 false"), launches);
	}

	@Test
	public void leftoverDeviceIdPreferencesMakeOnlyOneUpgrade() {
		boot();
		Galnofen.purgeInstance();
		// A deviceId left in the old preference file marks the next boot as an upgrade; the boot
		// after it is not, so the leftover is used once.
		RuntimeEnvironment.getApplication().getSharedPreferences("galnofen.android.core.services.DeviceId", Context.MODE_PRIVATE)
				.edit().putString("deviceId", "old").commit();
		Robolectric.buildActivity(ExampleActivity.class).setup();
		assertTrue(Galnofen.getInstance().getGalnofenServices().getAppTracker().isAppUpgrade());
		Galnofen.purgeInstance();
		Robolectric.buildActivity(ExampleActivity.class).setup();
		assertFalse(Galnofen.getInstance().getGalnofenServices().getAppTracker().isAppUpgrade());
	}
}
