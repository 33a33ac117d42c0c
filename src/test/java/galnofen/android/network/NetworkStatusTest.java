/*
 * Checks that NetworkStatusChangeCallback listeners get the current status as soon as they are
 * added and again on each change. It also checks that the connectivity listening survives the
 * destruction of a second activity. setOnline, which other tests also use, changes connectivity
 * through the ConnectivityManager shadow and then sends the broadcast.
 */
package galnofen.android.network;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenTestBase;
import galnofen.example.ExampleActivity;

public class NetworkStatusTest extends GalnofenTestBase {

	/** Switches the device's connectivity and sends the broadcast Android sends. */
	public static void setOnline(boolean online) {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Online means a connected Wi-Fi network; offline means no active network at all.
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idleFor(100);
	}

	@Test
	public void callbackGetsStatusWhenAddedAndOnEachFlip() {
		boot();
		List<Boolean> seen = new CopyOnWriteArrayList<>();
		Galnofen.addCallback((NetworkStatusChangeCallback) status -> seen.add(status.isOnline()));
		// The device starts online, so adding the callback records true straight away.
		assertEquals(List.of(true), seen);
		setOnline(false);
		assertFalse(Galnofen.getInstance().isOnline());
		setOnline(true);
		assertTrue(Galnofen.getInstance().isOnline());
		assertEquals(List.of(true, false, true), seen);
	}

	@Test
	public void aSecondActivityDestroyedLeavesTheFirstOneListening() {
		boot();
		List<Boolean> seen = new CopyOnWriteArrayList<>();
		Galnofen.addCallback((NetworkStatusChangeCallback) status -> seen.add(status.isOnline()));
		// A second activity that runs through its whole lifecycle must not take the listening with
		// it, so the flip to offline still arrives.
		Robolectric.buildActivity(ExampleActivity.class).setup().pause().stop().destroy();
		setOnline(false);
		assertEquals(List.of(true, false), seen);
	}
}
