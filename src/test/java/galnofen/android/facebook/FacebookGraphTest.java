/*
 * Exercises Facebook.executeApi and app-event logging with the facebook plugin booted. Replies
 * reach onFacebookApiRespond with the parsed result at index 1, the cargo at 2 and the exception
 * at 3. A call that needs a permission the session lacks, or that comes before any login, makes
 * the SDK start a login activity, which the test answers. Logged events are read back from
 * Request.GRAPH under the app id 4242 set by bootWithFacebook.
 */
package galnofen.android.facebook;

import static org.junit.Assert.*;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import com.facebook.Request;

import galnofen.android.Galnofen;
import galnofen.android.appevent.impl.TrackIapCallback;
import galnofen.android.appevent.impl.TrackIapInfo;
import galnofen.android.extensions.AppEventModule;
import galnofen.android.facebook.exception.FacebookApiException;

public class FacebookGraphTest extends FacebookTestBase {

	@Test
	public void graphCallsAnswerAndAskForMissingPermissions() throws Exception {
		bootWithFacebook();
		loggedIn("email");
		Facebook.executeApi(act, "me", null, null, Facebook.HttpMethod.GET, new JSONObject().put("c", 1));
		Object[] me = next("onFacebookApiRespond");
		assertEquals("Galnofen Tester", ((Map<?, ?>) me[1]).get("name"));
		assertEquals(1, ((JSONObject) me[2]).getInt("c"));
		assertNull(me[3]);

		Facebook.executeApi(act, "me/feed", bundle("message", "hi"), Arrays.asList("publish_actions"), Facebook.HttpMethod.POST, null);
		// The session from loggedIn("email") lacks publish_actions, so the call first opens a
		// login that asks for only that permission. Answering with a token that grants it lets the
		// post go through.
		assertEquals(List.of("publish_actions"), answer(Activity.RESULT_OK, token("tok", "publish_actions")).getStringArrayListExtra("permissions"));
		Object[] posted = next("onFacebookApiRespond");
		assertNull(posted[3]);
		assertEquals("hi", Request.GRAPH.get(((Map<?, ?>) posted[1]).get("id")).getString("message"));

		Facebook.executeApi(act, "nosuch", null, null, Facebook.HttpMethod.GET, null);
		FacebookApiException error = (FacebookApiException) next("onFacebookApiRespond")[3];
		// For an unknown path, the test expects the SDK's error code and the HTTP status to be
		// kept apart on FacebookApiException.
		assertEquals(803, error.getErrorCode());
		assertEquals(404, error.getRequestStatusCode());
	}

	@Test
	public void callsMadeBeforeLoginAllRunAfterIt() throws Exception {
		bootWithFacebook();
		Facebook.executeApi(act, "me", null, null, Facebook.HttpMethod.GET, new JSONObject().put("n", 1));
		Facebook.executeApi(act, "me", null, Arrays.asList("user_friends"), Facebook.HttpMethod.GET, new JSONObject().put("n", 2));
		// Each executeApi call starts a login. The second one, made while the first login activity
		// is still open, is refused with this message, yet its call is not lost.
		assertEquals("Login in progress", ((Exception) next("onFacebookLogin")[1]).getMessage());
		answer(Activity.RESULT_OK, token("tok"));
		assertNull(next("onFacebookLogin")[1]);
		// Queued calls run in order: n=1 answers before a second login is asked for.
		assertEquals(1, ((JSONObject) next("onFacebookApiRespond")[2]).getInt("n"));
		answer(Activity.RESULT_OK, token("tok", "user_friends")); // the second still lacked a permission
		Object[] second = next("onFacebookApiRespond");
		assertEquals(2, ((JSONObject) second[2]).getInt("n"));
		assertNull(second[3]);
	}

	/** The events Facebook received for the app, newest last. */
	private static org.json.JSONArray events() {
		return Request.GRAPH.get("4242/activities").optJSONArray("data");
	}

	@Test
	public void appEventsAndPurchasesAreLogged() throws Exception {
		bootWithFacebook();
		AppEventModule.getModule().report("levelUp", Map.of("level", "3"), act);
		JSONObject event = events().getJSONObject(events().length() - 1);
		assertEquals("levelUp", event.getString("_eventName"));
		assertEquals("3", event.getString("level"));

		// The purchase goes in through the TrackIapCallback on the system channel, the way a store
		// purchase does, with trackIap set true by bootWithFacebook.
		TrackIapCallback store = Galnofen.getInstance().getGalnofenServices().getCallbackCenter().getCallbackOnSystemChannel(TrackIapCallback.class);
		TrackIapInfo purchase = new TrackIapInfo();
		purchase.setPrice(1.99);
		purchase.setCurrency("EUR");
		store.onPurchaseEventComplete(purchase);
		JSONObject logged = events().getJSONObject(events().length() - 1);
		assertEquals("fb_mobile_purchase", logged.getString("_eventName"));
		assertEquals("EUR", logged.getString("fb_currency"));
		assertEquals("1.99", logged.getString("_valueToSum"));

		int before = events().length();
		purchase.setCurrency("NOPE"); // not an ISO 4217 code
		store.onPurchaseEventComplete(purchase);
		// The count is unchanged, so a purchase with an unknown currency code is dropped rather
		// than logged.
		assertEquals(before, events().length());
	}
}
