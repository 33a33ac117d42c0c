/*
 * Extends the rich notification with an expanded style: a big picture when the image URL downloads
 * in time, otherwise big text. It supplies its own latch with a count of two and its own executor,
 * so downloadContent can start two downloads, image then large icon, and getBuilder waits until
 * both finish or are absent, or until the timeout.
 */
package galnofen.android.core.ui.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import galnofen.android.GalnofenException;
import galnofen.android.core.concurrent.TaskThreadpoolExecutor;
import galnofen.android.util.JsonHelper;

import org.json.JSONObject;

public class StyledNotification extends RichNotification {

	protected Bitmap imgBm;
	/**
	 * Because getLatch is overridden, the inherited download code and getBuilder use this latch of
	 * two, not the parent's latch of one; with both URLs missing, the two immediate countdowns let
	 * the wait return at once.
	 */
	protected final CountDownLatch latch = new CountDownLatch(2);
	protected final ThreadPoolExecutor threadPoolExecutor = new TaskThreadpoolExecutor(
			0, 2, 5, TimeUnit.SECONDS);
	protected final String summaryText;
	protected final String img;

	public StyledNotification(JSONObject payload, PendingIntent intent, int icon) {
		super(payload, intent, icon);
		this.summaryText = JsonHelper.traverse(payload, "summaryText").asString(null);
		this.img = JsonHelper.traverse(payload, "img").asString(null);
	}

	@Override
	public CountDownLatch getLatch() {
		return latch;
	}

	@Override
	public ThreadPoolExecutor getThreadPoolExecutor() {
		return threadPoolExecutor;
	}

	@Override
	public void show(Context ctx) throws GalnofenException {
		// check if the ver >= 16
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			throw new GalnofenException("Android Version < 16");
		}
		this.downloadContent(ctx);
		Notification.Builder builder = this.getBuilder(ctx);

		Notification.Style style = null;
		// The style depends on whether the image bitmap arrived before the wait ended.
		if (this.imgBm == null) {
			style = new Notification.BigTextStyle(builder)
					.bigText(this.text).setBigContentTitle(this.title)
					.setSummaryText(this.summaryText);
		} else {
			style = new Notification.BigPictureStyle(builder)
					.bigPicture(this.imgBm).setBigContentTitle(this.title)
					.setSummaryText(this.summaryText);
		}

		if (style != null) {
			this.show(ctx, style.build());
		}
	}

	@Override
	protected void downloadContent(Context ctx) {
		if (this.img != null) {
			new DownloadTask(this.img, ctx, new DownloadCallback() {
				@Override
				public void onImageDownload(Bitmap bm) {
					try {
						imgBm = bm;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} else {
			this.getLatch().countDown();
		}
		super.downloadContent(ctx);
	}

}
