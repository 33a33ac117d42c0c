package galnofen.android.core.ui.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import galnofen.android.GalnofenException;
import galnofen.android.util.JsonHelper;

import org.json.JSONObject;

/**
 * Posts a notification through the older Notification constructor API.
 */
public class SimpleNotification {

	protected final String ticker;
	protected final String title;
	protected final String text;
	protected final PendingIntent intent;
	protected final int icon;
	protected final long when;
	protected final int id;

	public SimpleNotification(String ticker, String title, String text, PendingIntent intent, int icon, long when, int id) {
		this.ticker = ticker;
		this.title = title;
		this.text = text;
		this.intent = intent;
		this.icon = icon;
		this.when = when;
		this.id = id;
	}
	
	public SimpleNotification(JSONObject payload, PendingIntent intent, int icon) {
		this.ticker = JsonHelper.traverse(payload, "ticker").asString(null);
		this.title = JsonHelper.traverse(payload, "title").asString(null);
		this.text = JsonHelper.traverse(payload, "txt").asString(null);
		// With no when in the payload, the notification shows the current time. With no id, the
		// current time in milliseconds cast to int (possibly negative) gives each such
		// notification a fresh id instead of replacing an earlier one.
		this.when = JsonHelper.traverse(payload, "when").asLong(System.currentTimeMillis());
		this.id = JsonHelper.traverse(payload, "id").asInt((int)System.currentTimeMillis());
		this.icon = icon;
		this.intent = intent;
	}
	
	public void show(Context ctx) throws GalnofenException {
		// check if the ver >= 8
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			throw new GalnofenException("Android Version < 8");
		}
		Notification noti = new Notification(this.icon, this.ticker,
				when);
		noti.setLatestEventInfo(ctx, this.title, this.text, intent);
		noti.defaults = Notification.DEFAULT_ALL;
		this.show(ctx, noti);
	}

	protected void show(Context ctx, Notification noti) {
		NotificationManager notificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with an id already in use replaces that notification.
		notificationManager.notify(id, noti);
	}
}
