/*
 * Shows one notification of each type, a feed dialog and two animations on the booted activity,
 * then checks the visible result. Notifications are read back from the shadow NotificationManager
 * by id. Large icon and picture point at files served by the test back end, so their presence
 * shows those images were fetched. Animations are finished by advancing the main looper's clock.
 */
package galnofen.android.core.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import galnofen.android.GalnofenTestBase;
import galnofen.android.core.ui.anim.Animation;
import galnofen.android.core.ui.feed.FeedDialog;
import galnofen.android.core.ui.notification.RichNotification;
import galnofen.android.core.ui.notification.SimpleNotification;
import galnofen.android.core.ui.notification.StyledNotification;
import stubs.backend.CoreMethods;

public class NotificationTest extends GalnofenTestBase {

	/**
	 * The id is both the notification id and the suffix of each text, so the loop below checks
	 * ticker, title and text for ids 1 to 3.
	 */
	private static JSONObject payload(int id) throws Exception {
		return new JSONObject().put("id", id).put("ticker", "tick" + id).put("title", "title" + id).put("txt", "text" + id);
	}

	@Test
	public void notificationsFeedDialogAndAnimationsShow() throws Exception {
		Activity activity = boot();
		// Android 12 and later require a PendingIntent to state its mutability, hence
		// FLAG_IMMUTABLE.
		PendingIntent intent = PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
		int icon = android.R.drawable.stat_notify_chat;
		new SimpleNotification(payload(1), intent, icon).show(activity);
		new RichNotification(payload(2).put("largeIcon", CoreMethods.fileUrl("icon.png", 16)), intent, icon).show(activity);
		new StyledNotification(payload(3).put("largeIcon", CoreMethods.fileUrl("icon.png", 16))
				.put("img", CoreMethods.fileUrl("banner.png", 32)), intent, icon).show(activity);
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int id = 1; id <= 3; id++) {
			Notification n = shadowOf(nm).getNotification(id);
			assertEquals("tick" + id, n.tickerText.toString());
			assertEquals("title" + id, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals("text" + id, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		}
		// Only the rich notification's large icon is checked; the styled one's img becomes its big
		// picture.
		assertNotNull(shadowOf(nm).getNotification(2).getLargeIcon());
		assertNotNull(shadowOf(nm).getNotification(3).extras.getParcelable(Notification.EXTRA_PICTURE));

		FeedDialog feed = new FeedDialog(activity, "News");
		feed.addView(new TextView(activity));
		feed.show();
		assertTrue(feed.isShowing());
		// The one TextView added before show is the container's only child.
		assertEquals(1, feed.getContainer().getChildCount());

		View view = new View(activity);
		// The view is attached to the activity so its animations run on the main looper.
		activity.addContentView(view, new android.view.ViewGroup.LayoutParams(10, 10));
		android.view.animation.Animation slide = Animation.inFromRightAnimation(), fade = Animation.fadeOut();
		view.startAnimation(slide);
		// Each wait is long enough for that animation to finish, 500 ms for the slide and 1100 ms
		// for the fade.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(slide.hasEnded());
		view.startAnimation(fade);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(fade.hasEnded());
	}
}
