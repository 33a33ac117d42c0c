/*
 * Shared setup for the Facebook tests. It boots the example app with a facebook envars entry,
 * waits for the plugin, and listens to the three Facebook callback kinds so that next() can read
 * their calls. Login is played by answering the activity the SDK starts with an intent that holds
 * a token and the granted permissions.
 */
package galnofen.android.facebook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

import com.facebook.Session;

import galnofen.android.Galnofen;
import galnofen.android.SocialTestBase;
import galnofen.example.ExampleActivity;

/** Boots with the facebook plugin named in the envars, and plays Facebook's login activity. */
public abstract class FacebookTestBase extends SocialTestBase {

	protected ExampleActivity act;

	protected void bootWithFacebook() throws Exception {
		// Clearing the session stops one left by an earlier test from carrying over.
		Session.setActiveSession(null); // the SDK's session is process-wide, like Galnofen
		server.app("galnofen.example").getJSONObject("envars").put("facebook", new JSONObject().put("appId", "4242").put("trackIap", true));
		act = boot();
		await(() -> {
			try {
				// Whatever getPlugin throws is rethrown unchecked so that the await lambda can
				// fail the test.
				return Galnofen.getInstance().getPluginManager().getPlugin("facebook") != null;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		listen(FacebookSessionCallback.class);
		listen(FacebookApiCallback.class);
		listen(FacebookDialogCallback.class);
	}

	/** Waits for the activity the SDK starts for a result; gives its intent. */
	protected Intent started() {
		// A one-slot array lets the lambda hand back the intent it found.
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		await(() -> (started[0] = shadowOf(act).getNextStartedActivityForResult()) != null);
		return started[0].intent;
	}

	/** Answers the next activity the SDK starts, as it would (Facebook's login, the Facebook app). */
	protected Intent answer(int resultCode, Intent data) {
		Intent intent = started();
		shadowOf(act).receiveResult(intent, resultCode, data);
		return intent;
	}

	protected static Intent token(String token, String... granted) {
		// The varargs are copied into an ArrayList because putStringArrayListExtra takes one;
		// passing no names gives an empty list.
		return new Intent().putExtra("access_token", token).putStringArrayListExtra("permissions", new ArrayList<>(Arrays.asList(granted)));
	}

	protected void loggedIn(String... granted) {
		Facebook.loginForRead(act, Arrays.asList(granted));
		answer(Activity.RESULT_OK, token("tok", granted));
		// The login reply is consumed so that later next() calls see only what the test itself
		// triggers.
		next("onFacebookLogin");
	}

	protected static Bundle bundle(String... keyValues) {
		Bundle b = new Bundle();
		// Arguments are read as key, value pairs; an odd count makes index i + 1 throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keyValues.length; i += 2)
			b.putString(keyValues[i], keyValues[i + 1]);
		return b;
	}
}
