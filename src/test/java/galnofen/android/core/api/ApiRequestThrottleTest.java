/*
 * Unit tests for ApiRequestThrottle, using a listener that records the method of each executed
 * request. Before start only InitApi requests pass and others are held. Server throttling releases
 * one held call per THROTTLE_SECONDS ticks and drops discardable ones. Idle ticks ask for a nop
 * after IDLE_SECONDS. Ticks come from calling onTick directly, so no real time passes; an
 * AESEncryptor round trip is also checked.
 */
package galnofen.android.core.api;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import galnofen.android.core.api.ApiRequest.ApiRequestType;
import galnofen.android.core.services.AESEncryptor;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestThrottleTest {

	private final List<String> sent = new ArrayList<>();
	/**
	 * Failed requests are ignored; only executions are recorded, in order.
	 */
	private final ApiRequestThrottle throttle = new ApiRequestThrottle(new ApiRequestThrottleListener() {
		public void executeApiRequest(ApiRequest request) {
			sent.add(request.getApiPayload().getApiMethod());
		}

		public void failApiRequest(ApiRequest request) {
		}
	}, null, new NopTask(null));

	/**
	 * Builds a request with only method and type set; the type alone decides how the throttle
	 * treats it.
	 */
	private static ApiRequest request(String method, ApiRequestType type) {
		ApiRequest request = new ApiRequest();
		request.getApiPayload().setApiMethod(method);
		request.setType(type);
		return request;
	}

	@Test
	public void initPassesBeforeStartAndOthersWaitForIt() {
		throttle.submit(request("a", ApiRequestType.Default));
		throttle.submit(request("init", ApiRequestType.InitApi));
		assertEquals("[init]", sent.toString());
		// The default request is held and can be found by method name until start flushes it.
		assertEquals(1, throttle.getApiRequest("a").size());
		throttle.start();
		assertEquals("[init, a]", sent.toString());
		assertTrue(throttle.getApiRequest("a").isEmpty());
	}

	@Test
	public void serverThrottlePacesHeldCallsAndDropsDiscardableOnes() {
		throttle.start();
		throttle.startServerThrottle();
		throttle.submit(request("a", ApiRequestType.Default));
		throttle.submit(request("b", ApiRequestType.Default));
		throttle.submit(request("events", ApiRequestType.Discardable));
		// With THROTTLE_SECONDS = N, nothing is sent during the first N ticks; the Nth tick
		// releases exactly one held call.
		for (int i = 0; i < ApiRequestThrottle.THROTTLE_SECONDS; i++) {
			assertTrue(sent.isEmpty());
			throttle.onTick();
		}
		// Only a goes out; events never appears, even after the throttle stops, so discardable
		// requests are dropped, not held.
		assertEquals("[a]", sent.toString());
		// Stopping the server throttle sends the remaining held call b at once.
		throttle.stopServerThrottle();
		assertEquals("[a, b]", sent.toString());
	}

	@Test
	public void idleTicksAskForANop() {
		throttle.start();
		// Ticks 1 to IDLE_SECONDS-1 return false and the next returns true; with 5, ticks one to
		// four are false and the fifth is true.
		for (int i = 1; i < ApiRequestThrottle.IDLE_SECONDS; i++) {
			assertFalse(throttle.onTick());
		}
		assertTrue(throttle.onTick());
	}

	@Test
	public void storeEncryptionNeedsTheSameKey() throws Exception {
		String secret = new AESEncryptor("YOUR_API_KEY").encrypt("{\"coins\":100}");
		assertFalse(secret.contains("coins"));
		assertEquals("{\"coins\":100}", new AESEncryptor("YOUR_API_KEY").decrypt(secret));
		// A different key gives null rather than throwing.
		assertNull(new AESEncryptor("ANOTHER_KEY").decrypt(secret));
	}
}
