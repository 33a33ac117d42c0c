/*
 * Sends screen-off then screen-on broadcasts and checks that a ScreenStatusChangeCallback receives
 * false then true, in that order.
 */
package galnofen.android.core;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenTestBase;
import galnofen.android.core.plugin.callbacks.ScreenStatusChangeCallback;

public class ScreenStatusTest extends GalnofenTestBase {

	@Test
	public void screenOffAndOnReachTheCallback() {
		boot();
		List<Boolean> seen = new CopyOnWriteArrayList<>();
		Galnofen.addCallback((ScreenStatusChangeCallback) seen::add);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// Broadcasts are delivered through the main looper, so it is idled before the list is
		// read.
		idleFor(100);
		assertEquals(List.of(false, true), seen);
	}
}
