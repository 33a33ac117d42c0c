/*
 * Covers login and logout as seen by onFacebookLogin and onFacebookLogout, where index 1 holds the
 * error or null, and the session data sent to the back end with setFb. Each login finishes only
 * when the test answers the login activity the SDK started. A login begun before that answer is
 * refused, and a login that cannot open must leave the next one free. Logins also arrive as hmi
 * page links routed through MethodRouter.
 */
package galnofen.android.facebook;

import static org.junit.Assert.*;

import android.app.Activity;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import galnofen.android.Galnofen;
import galnofen.android.core.method.MethodRouter;
import galnofen.android.facebook.exception.FacebookSessionCancelledException;
import galnofen.android.facebook.exception.FacebookSessionException;

public class FacebookSessionTest extends FacebookTestBase {

	@Test
	public void loginSendsTheTokenAndLogoutEndsTheSession() throws Exception {
		bootWithFacebook();
		Facebook.loginForRead(act, Arrays.asList("email"));
		// The login intent carries the requested permissions, and the returned token grants email.
		assertEquals(List.of("email"), answer(Activity.RESULT_OK, token("tok1", "email")).getStringArrayListExtra("permissions"));
		assertNull(next("onFacebookLogin")[1]);
		assertTrue(Facebook.isLoggedIn());
		awaitRequest("setFb");
		JSONObject installs = server.state("galnofen.example").getJSONObject("installs");
		// The example app has a single install, so the first key is that install.
		JSONObject fb = installs.getJSONObject(installs.keys().next()).getJSONObject("fb");
		assertEquals("tok1", fb.getString("fbtok"));
		assertEquals("Galnofen Tester", fb.getJSONObject("profile").getString("name"));
		// The expiry is sent in seconds: the session's millisecond date divided by 1000, so 5000
		// ms becomes 5.
		assertEquals(Facebook.getActiveSession().getExpirationDate().getTime() / 1000, fb.getLong("expires"));

		Facebook.logout();
		assertNull(next("onFacebookLogout")[1]);
		assertFalse(Facebook.isLoggedIn());

		Facebook.loginForPublish(act, Arrays.asList("publish_actions"));
		answer(Activity.RESULT_OK, token("tok2", "publish_actions"));
		assertNull(next("onFacebookLogin")[1]);
		// After logout, a publish login opens a fresh session that holds only the permission just
		// granted.
		assertEquals(List.of("publish_actions"), Facebook.getActiveSession().getPermissions());
	}

	@Test
	public void aSecondLoginWaitsAndACancelledOneIsReported() throws Exception {
		bootWithFacebook();
		Facebook.loginForRead(act);
		// The second call comes while the first login activity is still open.
		Facebook.loginForRead(act);
		assertEquals("Login in progress", ((FacebookSessionException) next("onFacebookLogin")[1]).getMessage());
		answer(Activity.RESULT_CANCELED, null);
		assertTrue(next("onFacebookLogin")[1] instanceof FacebookSessionCancelledException);
		assertFalse(Facebook.isLoggedIn());

		// a publish permission in a read login: Facebook refuses it, the login goes on without it
		Facebook.loginForRead(act, Arrays.asList("publish_actions"));
		assertEquals(List.of(), answer(Activity.RESULT_OK, token("tok")).getStringArrayListExtra("permissions"));
		assertNull(next("onFacebookLogin")[1]);
	}

	@Test
	public void pageLinksLogInWithoutALoginTypeAndCallTheGraph() throws Exception {
		bootWithFacebook();
		// A page link with method=login and a permissions query is routed as a call from page w1.
		// It gives no login type, yet it still opens the login activity.
		MethodRouter.routeHmi("w1", Uri.parse("galnofen+hmi://facebook?method=login&permissions=email"),
				Galnofen.getInstance().getGalnofenServices().getMethodHandlerRegistry());
		answer(Activity.RESULT_OK, token("tok"));
		assertNull(next("onFacebookLogin")[1]);

		// The json form packs method, graphPath, httpMethod and cargo into one parameter, and
		// Uri.encode keeps the braces and quotes intact in the query.
		String json = "{\"method\":\"executeApi\",\"graphPath\":\"me\",\"httpMethod\":0,\"cargo\":{\"c\":1}}";
		MethodRouter.routeHmi("w1", Uri.parse("galnofen+hmi://facebook?json=" + Uri.encode(json)),
				Galnofen.getInstance().getGalnofenServices().getMethodHandlerRegistry());
		Object[] reply = next("onFacebookApiRespond");
		assertEquals("100001", ((java.util.Map<?, ?>) reply[1]).get("id"));
		assertEquals(1, ((JSONObject) reply[2]).getInt("c"));
	}

	@Test
	public void aLoginThatCannotOpenLeavesTheNextLoginFree() throws Exception {
		bootWithFacebook();
		Facebook.loginForPublish(act, Arrays.asList("email")); // Facebook refuses a publish login without a publish permission
		assertNotNull(next("onFacebookLogin")[1]);
		Facebook.loginForRead(act);
		answer(Activity.RESULT_OK, token("tok"));
		assertNull(next("onFacebookLogin")[1]);
	}
}
