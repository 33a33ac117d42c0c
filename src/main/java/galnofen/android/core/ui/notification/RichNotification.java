/*
 * Shows a notification that may carry a large icon fetched from a URL before it is posted. show
 * starts the download, then getBuilder blocks on a countdown latch for up to timeout seconds, and
 * the download callback stores the bitmap and counts the latch down. Latch and executor are read
 * through overridable getters, so a subclass can supply a latch with a higher count and reuse the
 * same download code.
 */
package galnofen.android.core.ui.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import galnofen.android.GalnofenException;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.concurrent.TaskThreadpoolExecutor;
import galnofen.android.core.services.NetworkStatusHandler;
import galnofen.android.downloadmanager.DownloadEntry;
import galnofen.android.downloadmanager.DownloadManager;
import galnofen.android.downloadmanager.callback.DownloadManagerCallback;
import galnofen.android.downloadmanager.exception.DownloadManagerException;
import galnofen.android.util.Conversion;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import org.json.JSONObject;

public class RichNotification extends SimpleNotification {

	protected Bitmap largeIconBm;
	protected final CountDownLatch latch = new CountDownLatch(1);
	protected final ThreadPoolExecutor threadPoolExecutor = new TaskThreadpoolExecutor(
			0, 1, 5, TimeUnit.SECONDS);
	protected final int number;
	protected final String largeIcon;
	protected final int timeout;
	protected final String subtext;

	public RichNotification(JSONObject payload, PendingIntent intent, int icon) {
		super(payload, intent, icon);
		this.number = JsonHelper.traverse(payload, "number").asInt(0);
		this.largeIcon = JsonHelper.traverse(payload, "largeIcon").asString(null);
		// With no timeout in the payload, getBuilder waits at most 2 seconds for the icon.
		this.timeout = JsonHelper.traverse(payload, "timeout").asInt(2); 
		this.subtext = JsonHelper.traverse(payload, "subtext").asString(null);
	}

	public CountDownLatch getLatch() {
		return latch;
	}

	public ThreadPoolExecutor getThreadPoolExecutor() {
		return threadPoolExecutor;
	}

	@Override
	public void show(Context ctx) throws GalnofenException {
		// check if the ver >= 11
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			throw new GalnofenException("Android Version < 8");
		}
		this.downloadContent(ctx);
		Notification.Builder builder = this.getBuilder(ctx);
		if (builder != null) {
			this.show(ctx, builder.getNotification());
		}
	}

	protected void downloadContent(Context ctx) {
		if (this.largeIcon != null) {
			new DownloadTask(this.largeIcon, ctx, new DownloadCallback() {

				@Override
				public void onImageDownload(Bitmap bm) {
					try {
						largeIconBm = bm;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}).start();
		} else {
			// Without an icon URL nothing else would count down, so this keeps getBuilder from
			// waiting out the full timeout.
			this.getLatch().countDown();
		}
	}

	protected Notification.Builder getBuilder(Context ctx) {
		Notification.Builder builder = null;
		try {
			// The await result is ignored: after a timeout the notification is still built,
			// without a large icon unless the download stored one meanwhile. An interruption skips
			// the build and returns null, which show leaves unposted.
			this.getLatch().await(this.timeout, TimeUnit.SECONDS);
			builder = new Notification.Builder(ctx).setContentTitle(this.title)
							.setTicker(ticker).setDefaults(Notification.DEFAULT_ALL)
							.setContentText(this.text).setAutoCancel(true)
							.setSmallIcon(this.icon).setNumber(this.number)
							.setContentIntent(this.intent);
			if (this.largeIconBm != null) {
				builder.setLargeIcon(this.largeIconBm);
			}
			// setSubText exists from API 16 on; older devices show the notification without it.
			if (this.subtext != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				builder.setSubText(this.subtext);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return builder;
	}

	protected interface DownloadCallback {
		public void onImageDownload(Bitmap bm);
	}

	/**
	 * Runs one cached download through DownloadManager and reports the decoded image. It registers
	 * itself and a network status handler with the callback center, and release removes both once
	 * the download finishes, pauses or fails to start.
	 */
	protected class DownloadTask implements DownloadManagerCallback {

		protected final DownloadCallback callback;
		protected final String url;
		private final Context ctx;

		private final CallbackCenter callbackCenter;

		public DownloadTask(String url, Context ctx,
				DownloadCallback callback) {
			this.url = url;
			this.callback = callback;
			this.ctx = ctx;
			this.callbackCenter = new CallbackCenter(ctx);
		}

		public void start() {
			DownloadManager dlm = new DownloadManager(getThreadPoolExecutor(),
					ctx, callbackCenter);
			networkStatusHandler = new NetworkStatusHandler(ctx);
			networkStatusHandler.registerReceiver();
			callbackCenter.addCallbackToSystemChannel(networkStatusHandler);
			callbackCenter.addCallbackToSystemChannel(this);

			// The hash of the URL names the download entry, so a repeat of the same URL finds the
			// earlier entry instead of fetching again.
			String name = Conversion.hash(url, "MD5");
			List<DownloadEntry> downloadEntries = dlm.query(name);
			try {
				if (downloadEntries.isEmpty()) {
					dlm.download(name, url, null, null);
				} else {
					DownloadEntry entry = downloadEntries.get(0);
					// A finished entry that is fresh and for this URL is reused at once through a
					// direct onDownloadFinish call; an expired or mismatched one is canceled and
					// fetched anew; a paused one resumes; a canceled one restarts. Any other
					// status starts nothing here and leaves completion to the registered
					// callbacks.
					switch (entry.getStatus()) {
					case DOWNLOADED:
						if (entry.isExpired()
								|| !entry.getUrl().equals(this.url)) {
							dlm.cancel(name);
							dlm.download(name, url, null, null);
						} else {
							this.onDownloadFinish(entry, null);
						}
						break;
					case PAUSED:
						if (entry.isExpired()
								|| !entry.getUrl().equals(this.url)) {
							dlm.cancel(name);
							dlm.download(name, url, null, null);
						} else {
							dlm.resume(name);
						}
						break;
					case CANCELED:
						dlm.download(name, url, null, null);
						break;
					default:
						break;
					}
				}
			} catch (Exception e) {
				// Failures are logged and the receivers released. The latch is not counted down
				// here, so getBuilder waits the full timeout.
				Logger.getLogger(RichNotification.class).d(e);
				this.release();
			}
		}

		@Override
		public void onDownloadStart(DownloadEntry downloadEntry) {
		}

		@Override
		public void onDownloadProgressChange(DownloadEntry downloadEntry,
				int percent) {
		}

		@Override
		public void onDownloadFinish(DownloadEntry downloadEntry,
				DownloadManagerException exception) {
			// Only an error-free finish for this task's URL decodes the file and hands the bitmap
			// to the callback; other finish events decode nothing.
			if (exception == null && downloadEntry != null
					&& downloadEntry.getUrl().equals(this.url)) {
				try {
					Bitmap bm = BitmapFactory.decodeFile(downloadEntry
							.getFile().getPath());
					callback.onImageDownload(bm);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Counting down in finally releases the waiting getBuilder even when decoding
					// fails; a download that ends with an error skips this, so the wait runs to
					// its timeout.
					getLatch().countDown();
				}
			}
			// download finish
			this.release();
		}

		@Override
		public void onDownloadPause(DownloadEntry downloadEntry) {
			// A pause releases the receivers without counting the latch down.
			this.release();
		}

		NetworkStatusHandler networkStatusHandler;

		private void release() {
			callbackCenter.removeCallbackOnSystemChannel(this);
			if (networkStatusHandler != null) {
				networkStatusHandler.unregisterReceiver();
			}
			callbackCenter.removeCallbackOnSystemChannel(networkStatusHandler);
		}

	};

}
