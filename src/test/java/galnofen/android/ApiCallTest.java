/*
 * Drives game API calls end to end against the base class's test server. A handler registered with
 * Galnofen records each reply or failure, and the server's request log and per-method counts show
 * what was sent. The tests cover retries, init retries, fallback to the next URL, server
 * throttling and a refused API key. Small checks follow on payload time units, request copying and
 * the Basic auth header.
 */
package galnofen.android;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import galnofen.android.app.UnauthorizedAccessCallback;
import galnofen.android.core.api.Api;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.api.ApiManager;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.ApiRequest;
import galnofen.android.core.api.ApiURISelector;
import galnofen.android.core.api.handlers.BasicApiHandler;
import galnofen.android.core.api.security.HTTPBasicApiCredential;
import galnofen.example.ExampleActivity;

public class ApiCallTest extends GalnofenTestBase {

	/** A game's own back-end call with three attempts, retried after two seconds. */
	static class EchoHandler extends BasicApiHandler {
		/**
		 * Outcomes in arrival order, as "ok:n" or "fail:type"; tests wait on its size, so each
		 * entry marks one finished call.
		 */
		final List<String> results = new ArrayList<>();

		@Override
		public String getApiMethod() {
			return "echo";
		}

		@Override
		public ApiRequest createRequest(JSONObject params) {
			ApiRequest request = super.createRequest(params);
			// The retry test below shows what these settings allow: four sends of one call when
			// each send fails with a retryable error.
			request.getApiPayload().setAttemptsRemaining(3);
			// Read in seconds, as the unit test of setNextAttempt shows 2000 milliseconds stored
			// as 2.
			request.getApiPayload().setNextAttempt(2);
			return request;
		}

		@Override
		public void handleResponse(Api api, ApiPayload payload) {
			// n comes back because the server's echo method returns the params it was sent; the
			// value is 0 if n is missing.
			results.add("ok:" + payload.getApiParams().getParamTraverse("n").asInt(0));
		}

		@Override
		public void handleFailure(Api api, ApiPayload payload) {
			// A failure with no error object is recorded as "fail:null".
			results.add("fail:" + (payload.getApiError() == null ? null : payload.getApiError().getType()));
		}
	}

	private EchoHandler bootWithEcho() {
		server.register("echo", call -> call.params);
		boot();
		EchoHandler handler = new EchoHandler();
		Galnofen.registerApiHandler(handler);
		return handler;
	}

	private static JSONObject n(int n) throws Exception {
		return new JSONObject().put("n", n);
	}

	@Test
	public void appCallReachesTheBackEndWithTheSessionAndItsReplyTheHandler() throws Exception {
		EchoHandler handler = bootWithEcho();
		Galnofen.executeApi("echo", n(1));
		// Wait for the reply before reading the request log, so the last logged request is this
		// echo call.
		await(() -> handler.results.size() == 1);
		assertEquals("[ok:1]", handler.results.toString());
		JSONObject sent = server.requests().get(server.requests().size() - 1);
		// Ordinary calls carry the session id but not the header that init carries.
		assertTrue(sent.getJSONObject("session").has("sid"));
		assertFalse(sent.has("header"));

		// A non-retryable error reaches handleFailure with the server's error type.
		server.failNext("echo", "BAD_INPUT", false);
		Galnofen.executeApi("echo", n(2));
		await(() -> handler.results.size() == 2);
		assertEquals("fail:BAD_INPUT", handler.results.get(1));
	}

	@Test
	public void retryableErrorIsRetriedWhileAttemptsRemain() throws Exception {
		EchoHandler handler = bootWithEcho();
		// Two queued retryable failures, then the echo succeeds: three sends in all, within the
		// allowed attempts.
		server.failNext("echo", "BUSY", true);
		server.failNext("echo", "BUSY", true);
		Galnofen.executeApi("echo", n(1));
		await(() -> count("echo") == 3);
		await(() -> handler.results.size() == 1);
		assertEquals("[ok:1]", handler.results.toString());

		// Four failures, one per send: the call goes out four times, so the total becomes 3 + 4 =
		// 7, and only then is BUSY reported.
		for (int i = 0; i < 4; i++)
			server.failNext("echo", "BUSY", true);
		Galnofen.executeApi("echo", n(2));
		await(() -> count("echo") == 5);
		await(() -> handler.results.size() == 2);
		assertEquals("fail:BUSY", handler.results.get(1));
		assertEquals(7, count("echo"));
	}

	@Test
	public void initAnsweredRetryTwiceIsSentAgainAndLaterCallsGoOut() throws Exception {
		server.register("echo", call -> call.params);
		server.failNext("init", "BUSY", true);
		server.failNext("init", "BUSY", true);
		Robolectric.buildActivity(ExampleActivity.class).setup();
		// Waiting for two and then three init requests shows each failed init being sent again
		// until the third gets a normal reply.
		await(() -> count("init") == 2);
		await(() -> count("init") == 3);
		EchoHandler handler = new EchoHandler();
		Galnofen.registerApiHandler(handler);
		Galnofen.executeApi("echo", n(1));
		await(() -> handler.results.size() == 1);
		assertEquals("[ok:1]", handler.results.toString());
	}

	@Test
	public void aFailingUrlFallsBackToTheNextOne() throws Exception {
		int deadPort;
		// Binding port 0 picks a free port, and closing the socket at once leaves nothing
		// listening there, so connections to it fail.
		try (ServerSocket socket = new ServerSocket(0)) {
			deadPort = socket.getLocalPort();
		}
		// The dead URL goes first so init must fall back; the server still sees just one init, and
		// the geo reply still arrives.
		Api.getDefaultUrls().add(0, URI.create("http://127.0.0.1:" + deadPort + "/v8/"));
		boot();
		assertEquals(1, count("init"));
		assertEquals("US", Galnofen.getGeoIPLocation().getCountry());
	}

	@Test
	public void serverThrottleHoldsCallsAndALaterReplyReleasesThem() throws Exception {
		EchoHandler handler = bootWithEcho();
		// With throttle on, the first call still completes, but the two calls after it are not
		// sent within a second.
		server.push(new JSONObject("{\"method\":\"throttle\",\"params\":{\"throttle\":true}}"));
		Galnofen.executeApi("echo", n(1));
		await(() -> handler.results.size() == 1);
		Galnofen.executeApi("echo", n(2));
		Galnofen.executeApi("echo", n(3));
		idleFor(1000);
		assertEquals(1, count("echo"));

		// Turning throttle off releases both held calls, making three echo sends in all.
		server.push(new JSONObject("{\"method\":\"throttle\",\"params\":{\"throttle\":false}}"));
		await(() -> handler.results.size() == 3);
		assertEquals(3, count("echo"));
	}

	@Test
	public void refusedKeyDeniesAccessAndStopsLaterCalls() throws Exception {
		// The server now expects a different key, so the app's own key is refused at boot.
		server.app("galnofen.example").put("apiKey", "ANOTHER_KEY");
		server.register("echo", call -> call.params);
		List<String> calls = new ArrayList<>();
		Galnofen.boot(RuntimeEnvironment.getApplication());
		Galnofen.addCallback(recorder(UnauthorizedAccessCallback.class, calls));
		await(() -> calls.contains("onAccessDeny"));
		assertFalse(Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized());
		Galnofen.registerApiHandler(new EchoHandler());
		Galnofen.executeApi("echo", n(1));
		idleFor(500);
		// While unauthorized, the echo call never reaches the server, and opt-out stays unset.
		assertEquals(0, count("echo"));
		assertNull(Galnofen.getOptOut());
	}

	@Test
	public void callsRefusedOrDroppedWhileUnauthorizedAreNotLeftRunning() throws Exception {
		bootWithEcho();
		// The key changes after a successful boot, so the next call is the one refused.
		server.app("galnofen.example").put("apiKey", "ANOTHER_KEY");
		List<String> calls = new ArrayList<>();
		Galnofen.addCallback(recorder(UnauthorizedAccessCallback.class, calls));
		Galnofen.executeApi("echo", n(1));
		await(() -> calls.contains("onAccessDeny"));
		ApiManager apiManager = Galnofen.getInstance().getGalnofenServices().getApiManager();
		// The refused call is not left listed as in progress.
		assertTrue(apiManager.getInProgressApis("echo").isEmpty());

		apiManager.execute("echo", n(2));
		// A call made directly while unauthorized is not left in progress either.
		assertTrue(apiManager.getInProgressApis("echo").isEmpty());
	}

	@Test
	public void apiManagerHandsOutAnHttpClient() throws Exception {
		boot();
		assertNotNull(Galnofen.getInstance().getGalnofenServices().getApiManager().getSharedClient());
	}

	@Test
	public void nextAttemptConvertsBetweenItsSecondsAndTheGivenUnit() {
		ApiPayload payload = new ApiPayload();
		payload.setNextAttempt(2000, TimeUnit.MILLISECONDS);
		// 2000 ms is stored as 2 seconds and read back as 2000 ms.
		assertEquals(2, payload.getNextAttempt());
		assertEquals(2000, payload.getNextAttempt(TimeUnit.MILLISECONDS));
	}

	@Test
	public void aCopiedRequestCanBePreparedForSending() throws Exception {
		ApiRequest request = new ApiRequest();
		request.getApiPayload().setApiMethod("echo");
		request.setUri(new ApiURISelector(Api.getDefaultUrls()));
		// The copy keeps the URI selector, so preparing it for sending yields the first default
		// URL.
		assertEquals(Api.getDefaultUrls().get(0), new ApiRequest(request).prepareHttpApiRequest().getURI());
	}

	@Test
	public void basicCredentialUsesTheStandardBase64Alphabet() throws Exception {
		GalnofenContext context = new GalnofenContext(RuntimeEnvironment.getApplication()) {
			@Override
			public String getApiKey() {
				return "KEY?";
			}
		};
		String plain = context.getPackageName() + ":KEY?";
		// The expected value comes from java.util.Base64's basic encoder, so the header must use
		// the standard alphabet's '+' and '/', not the URL-safe '-' and '_'.
		assertEquals("Basic " + java.util.Base64.getEncoder().encodeToString(plain.getBytes()),
				new HTTPBasicApiCredential(context).getAuthHeader());
	}
}
