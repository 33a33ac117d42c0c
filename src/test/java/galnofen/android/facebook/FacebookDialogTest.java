/*
 * Drives the Facebook dialog entry points and checks what reaches onFacebookDialogRespond: the
 * result bundle at index 1, the caller's cargo at index 2 and an exception at index 3. Web dialogs
 * are answered by clicking or cancelling the shown dialog. Native dialogs are answered with an
 * activity result built by result() for the intent the SDK started.
 */
package galnofen.android.facebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import com.facebook.Request;

import galnofen.android.facebook.exception.FacebookDialogCancelledException;
import galnofen.android.facebook.exception.FacebookDialogException;

public class FacebookDialogTest extends FacebookTestBase {

	/** Waits for the web dialog to show, then completes or cancels it as the user would. */
	private void use(boolean complete) {
		// Both checks are needed because the latest dialog may be one from an earlier step of the
		// same test that is already closed.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// button1 is the positive button, and clicking it stands for finishing the dialog;
		// cancel() stands for backing out, which the tests expect to arrive as
		// FacebookDialogCancelledException.
		if (complete)
			dialog.findViewById(android.R.id.button1).performClick();
		else
			dialog.cancel();
	}

	@Test
	public void webDialogsCompleteOrAreCancelled() throws Exception {
		bootWithFacebook();
		loggedIn();
		JSONObject cargo = new JSONObject().put("c", 1);
		Facebook.showDialog(act, "feed", bundle("name", "Won"), cargo);
		use(true);
		Object[] feed = next("onFacebookDialogRespond");
		assertSame(cargo, feed[2]);
		// The post_id in the result names the post that the feed dialog wrote to Request.GRAPH,
		// and that post's name must be the one passed in.
		assertEquals("Won", Request.GRAPH.get(((Bundle) feed[1]).getString("post_id")).getString("name"));

		Facebook.showDialog(act, "apprequests", bundle("message", "Join"), null);
		use(false);
		assertTrue(next("onFacebookDialogRespond")[3] instanceof FacebookDialogCancelledException);
		Facebook.showDialog(act, "send", bundle("link", "l"), null);
		use(true);
		assertNotNull(((Bundle) next("onFacebookDialogRespond")[1]).getString("id"));

		// without the Facebook app the share dialog falls back to the web feed dialog; Open Graph has none
		Facebook.showShareDialog(act, bundle("name", "Shared"), null);
		use(true);
		assertEquals("Shared", Request.GRAPH.get(((Bundle) next("onFacebookDialogRespond")[1]).getString("post_id")).getString("name"));
		// There is no use() call here, because the error is reported without any dialog being
		// shown.
		Facebook.showOpenGraphActionDialog(act, new Bundle(), null);
		assertTrue(next("onFacebookDialogRespond")[3] instanceof FacebookDialogException);
	}

	@Test
	public void nativeDialogsGoThroughTheFacebookApp() throws Exception {
		// An activity in the Facebook app package that answers the platform action is what makes
		// canPresentShareDialog return true.
		ShadowPackageManager pm = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName app = new ComponentName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
		pm.addActivityIfNotPresent(app);
		pm.addIntentFilterForActivity(app, new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY"));
		bootWithFacebook();
		assertTrue(Facebook.canPresentShareDialog(act));
		loggedIn(); // results reach the dialogs through the session

		JSONObject cargo = new JSONObject().put("c", 2);
		Facebook.showShareDialog(act, bundle("name", "Shared"), cargo);
		Intent share = started();
		assertEquals("Shared", share.getStringExtra("com.facebook.platform.extra.TITLE"));
		// The reply echoes the call's CALL_ID. With the gesture post, the dialog completes, the
		// same cargo object comes back and the error slot stays null.
		shadowOf(act).receiveResult(share, Activity.RESULT_OK, result(share, "post"));
		Object[] shared = next("onFacebookDialogRespond");
		assertSame(cargo, shared[2]);
		assertNull(shared[3]);

		String action = "{\"type\":\"game:beat\",\"level\":{\"id\":\"7\",\"title\":\"t\"}}";
		Facebook.showOpenGraphActionDialog(act, bundle("action", action, "previewPropertyName", "level"), null);
		Intent og = started();
		assertEquals("game:beat", og.getStringExtra("com.facebook.platform.extra.ACTION_TYPE"));
		// The preview property level is sent as the object's id only, so the ACTION extra holds
		// "7" under level rather than the nested object.
		assertEquals("7", new JSONObject(og.getStringExtra("com.facebook.platform.extra.ACTION")).getString("level"));
		shadowOf(act).receiveResult(og, Activity.RESULT_OK, result(og, "cancel"));
		assertTrue(next("onFacebookDialogRespond")[3] instanceof FacebookDialogCancelledException);
	}

	/** The Facebook app's answer to a native dialog call. */
	private static Intent result(Intent call, String gesture) {
		// The call id is copied from the outgoing intent so that the reply answers that exact
		// call.
		String id = "com.facebook.platform.protocol.CALL_ID";
		return new Intent().putExtra(id, call.getStringExtra(id)).putExtra("com.facebook.platform.extra.DID_COMPLETE", true)
				.putExtra("com.facebook.platform.extra.COMPLETION_GESTURE", gesture);
	}

	@Test
	public void aMessageDialogLeftWithoutAnAnswerIsAnError() throws Exception {
		bootWithFacebook();
		loggedIn();
		Intent message = new Intent("com.facebook.platform.PLATFORM_ACTIVITY");
		// The platform intent is started straight from the activity with the message request code,
		// and the result carries no call id and no data. The expected report is a plain
		// FacebookDialogException, not a cancellation.
		act.startActivityForResult(message, 111); // the message dialog's request code
		shadowOf(act).receiveResult(message, Activity.RESULT_CANCELED, null); // the user backed out
		assertTrue(next("onFacebookDialogRespond")[3] instanceof FacebookDialogException);
	}
}
