/*
 * Checks that MethodRouter hands a call to the handler registered for its method, through the
 * entry point that matches its source: routeHmi for web-view links, routePmi for push links,
 * routeSmi for server calls, routeEmi for app events and route for plain calls. A single probe
 * handler logs each entry point with its params. The test then shows that unknown methods reach no
 * handler and that routeHmi returns false for a scheme other than galnofen+hmi.
 */
package galnofen.android;

import static org.junit.Assert.*;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import galnofen.android.core.method.MethodHandler;
import galnofen.android.core.method.MethodHandlerRegistry;
import galnofen.android.core.method.MethodRouter;

public class MethodRoutingTest extends GalnofenTestBase {

	@Test
	public void hmiPmiSmiAndEmiCallsReachTheRegisteredHandlerWithTheirParams() throws Exception {
		boot();
		List<String> calls = new ArrayList<>();
		MethodHandlerRegistry registry = Galnofen.getInstance().getGalnofenServices().getMethodHandlerRegistry();
		registry.registerMethodHandler(new MethodHandler() {
			public String getMethod() { return "probe"; }
			public void handleWebInvoke(JSONObject params, String webviewId) { calls.add("web " + webviewId + " " + params); }
			public void handlePushInvoke(JSONObject params) { calls.add("push " + params); }
			public void handleServerInvoke(JSONObject params) { calls.add("server " + params); }
			public void handleEventInvoke(String event, JSONObject params) { calls.add("event " + event + " " + params); }
			public void handleInvoke(JSONObject params) { calls.add("any " + params); }
		});

		// Query parameters become string values in the params, so a=1 arrives as {"a":"1"}.
		assertTrue(MethodRouter.routeHmi("w1", Uri.parse("galnofen+hmi://probe?a=1"), registry));
		// A json parameter is parsed as the whole params object; the other query parameter a does
		// not appear in the result, as the expected {"x":[2]} shows.
		MethodRouter.routeHmi("w1", Uri.parse("galnofen+hmi://probe?a=1&json=" + Uri.encode("{\"x\":[2]}")), registry);
		MethodRouter.routePmi(Uri.parse("galnofen+pmi://probe?b=two"), registry);
		MethodRouter.routeSmi("probe", new JSONObject("{\"c\":3}"), registry);
		MethodRouter.routeEmi("probe", new JSONObject("{\"d\":4}"), registry, "levelUp");
		MethodRouter.route("probe", new JSONObject(), registry);
		assertEquals(List.of("web w1 {\"a\":\"1\"}", "web w1 {\"x\":[2]}", "push {\"b\":\"two\"}", "server {\"c\":3}",
				"event levelUp {\"d\":4}", "any {}"), calls);

		// unknown methods and other schemes are ignored
		assertTrue(MethodRouter.routeHmi("w1", Uri.parse("galnofen+hmi://nosuch?a=1"), registry));
		// routeHmi returns true even for an unknown method under its own scheme, so true means the
		// link was taken, not that a handler ran; a foreign scheme gives false.
		assertFalse(MethodRouter.routeHmi("w1", Uri.parse("http://probe?a=1"), registry));
		MethodRouter.routePmi(Uri.parse("galnofen+pmi://nosuch"), registry);
		MethodRouter.routeSmi("nosuch", new JSONObject(), registry);
		// Still six: none of the unknown-method calls reached the probe handler.
		assertEquals(6, calls.size());
	}
}
