/*
 * Checks that an opt-out change is stored, reported to OptOutChangeCallback listeners and sent to
 * the back end in a single optOut request. It also checks that a failed send is repeated when
 * connectivity returns.
 */
package galnofen.android.optout;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenTestBase;
import galnofen.android.network.NetworkStatusTest;

public class OptOutTest extends GalnofenTestBase {

	@Test
	public void changeIsStoredToldAndSentOnce() throws Exception {
		boot();
		List<String> calls = new CopyOnWriteArrayList<>();
		Galnofen.addCallback(recorder(OptOutChangeCallback.class, calls));
		OptOut optOut = Galnofen.getOptOut();
		assertFalse(optOut.getAdTracking());
		optOut.setAdTracking(true);
		assertTrue(optOut.getAdTracking());
		assertEquals(List.of("onOptOutChange"), calls);
		awaitRequest("optOut");
		// The longer wait shows that no second request follows.
		idleFor(500);
		assertEquals(1, count("optOut"));
		String install = server.state("galnofen.example").getJSONObject("installs").keys().next();
		assertTrue(server.state("galnofen.example").getJSONObject("installs").getJSONObject(install)
				.getJSONObject("optOut").getBoolean("adTracking"));
	}

	@Test
	public void failedSendIsRepeatedWhenTheNetworkComesBack() {
		boot();
		// Only the next optOut request fails. The retry after going offline and back online is
		// expected to succeed, so exactly two requests are sent.
		server.failNext("optOut", "INTERNAL_ERROR", false);
		Galnofen.getOptOut().setUsageTracking(true);
		awaitRequest("optOut");
		NetworkStatusTest.setOnline(false);
		NetworkStatusTest.setOnline(true);
		await(() -> count("optOut") == 2);
		idleFor(500);
		assertEquals(2, count("optOut"));
	}
}
