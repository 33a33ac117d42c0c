/*
 * Each download gets a Transfer runnable, and the entry's task field holds the one Transfer
 * allowed to change it. Download, cancel and resume swap or clear that token, and a Transfer that
 * finds itself replaced stops without touching status or callbacks. Every status change is
 * followed by saveIndex, which rewrites the whole shared table. A transfer ends DOWNLOADED after a
 * full, verified read; PAUSED on I/O trouble, with the partial file kept; or FAILED on a bad URL,
 * HTTP status, checksum or runtime error, with the file deleted.
 */
package galnofen.android.downloadmanager;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.downloadmanager.DownloadEntry.Status;
import galnofen.android.downloadmanager.callback.DownloadManagerCallback;
import galnofen.android.downloadmanager.exception.DownloadManagerException;
import galnofen.android.util.Conversion;
import galnofen.android.util.Logger;

/**
 * Downloads named files over HTTP(S) into filesDir/galnofen/downloads/<name> on a thread pool and
 * reports to DownloadManagerCallback listeners on the default and system channels. Entries live in
 * a table shared by every manager of the same app (so two managers never run the same name twice)
 * and are kept in filesDir/galnofen/downloads.json, so a new manager finds earlier files again.
 */
public class DownloadManager {

	private static final Logger log = new Logger(DownloadManager.class);
	private static final int TIMEOUT_MS = 30000;
	/** Entry tables by download directory, shared by all managers in the process. */
	private static final Map<String, Map<String, DownloadEntry>> TABLES = new HashMap<String, Map<String, DownloadEntry>>();

	private final ThreadPoolExecutor executor;
	private final DownloadManagerCallback callback;
	private final File dir;
	private final File index;
	private final Map<String, DownloadEntry> entries;

	public DownloadManager(Context context, CallbackCenter callbackCenter) {
		this(newPool(), context, callbackCenter);
	}

	public DownloadManager(ThreadPoolExecutor executor, Context context, CallbackCenter callbackCenter) {
		this.executor = executor;
		// One callback object fans out to the listeners on both the default and the system
		// channel.
		this.callback = callbackCenter.getCallback(DownloadManagerCallback.class,
				callbackCenter.getChannelManager().getDefaultChannel(), callbackCenter.getChannelManager().getSystemChannel());
		File root = new File(context.getFilesDir(), "galnofen");
		this.dir = new File(root, "downloads");
		this.index = new File(root, "downloads.json");
		synchronized (TABLES) {
			// Only the first manager for a directory reads the index file; later ones share its
			// table, so their entries and transfers see each other.
			this.entries = TABLES.computeIfAbsent(dir.getAbsolutePath(), key -> loadIndex());
		}
	}

	private static ThreadPoolExecutor newPool() {
		// With two threads and an unbounded queue, at most two transfers run at once and the rest
		// wait. Because core threads time out, an idle pool keeps no threads, and the daemon flag
		// keeps them from holding the process open.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), r -> {
					Thread t = new Thread(r, "galnofen-download");
					t.setDaemon(true);
					return t;
				});
		pool.allowCoreThreadTimeOut(true);
		return pool;
	}

	/**
	 * Starts a fresh download of url under name, replacing (and stopping) any earlier entry of
	 * that name. The entry is DOWNLOADING when this returns; the transfer runs on the pool.
	 *
	 * @param checksum hex MD5/SHA-1/SHA-256 of the file, checked when done; may be null
	 * @param cargo free-form data kept with the entry; may be null
	 * @throws IllegalArgumentException for a null URL or a name that is not a plain file name
	 */
	public void download(String name, String url, String checksum, JSONObject cargo) {
		if (url == null) {
			throw new IllegalArgumentException("url is null");
		}
		File file = fileFor(name);
		// Clearing the old token makes its transfer stop at its next buffer and drop its result,
		// so it cannot overwrite the new entry.
		DownloadEntry old = entries.get(name);
		if (old != null) {
			old.task = null;
		}
		// A fresh download never appends to bytes left by an earlier one.
		file.delete();
		DownloadEntry entry = new DownloadEntry(name, url, checksum, cargo, file, Status.DOWNLOADING);
		entries.put(name, entry);
		start(entry, false);
	}

	/** The entry known for name as a list of zero or one element. */
	public List<DownloadEntry> query(String name) {
		List<DownloadEntry> result = new ArrayList<DownloadEntry>(1);
		DownloadEntry entry = get(name);
		if (entry != null) {
			result.add(entry);
		}
		return result;
	}

	private DownloadEntry get(String name) {
		return name == null ? null : entries.get(name);
	}

	/**
	 * Stops the entry's transfer, if any, marks it CANCELED and deletes its file. Nothing is
	 * reported to the callbacks. Returns false when no entry has that name.
	 */
	public boolean cancel(String name) {
		DownloadEntry entry = get(name);
		if (entry == null) {
			return false;
		}
		// Under the entry's lock, a finishing transfer either sees its token gone and backs off,
		// or has already written its final status, which this then replaces with CANCELED.
		synchronized (entry) {
			entry.task = null;
			entry.status = Status.CANCELED;
		}
		// With the file gone, a later resume starts again from byte zero.
		entry.getFile().delete();
		saveIndex();
		return true;
	}

	/**
	 * Continues a PAUSED, CANCELED or FAILED entry from the bytes already on disk (with an HTTP
	 * Range request; the file is rewritten when the server ignores it). Returns false when there
	 * is no such entry or it is DOWNLOADING or DOWNLOADED.
	 */
	public boolean resume(String name) {
		DownloadEntry entry = get(name);
		if (entry == null) {
			return false;
		}
		synchronized (entry) {
			// Checked under the lock, so two concurrent resumes cannot both start a transfer.
			if (entry.status == Status.DOWNLOADING || entry.status == Status.DOWNLOADED) {
				return false;
			}
			start(entry, true);
		}
		return true;
	}

	private void start(DownloadEntry entry, boolean resume) {
		// The Transfer exists before it is published as the token, so current() recognises it once
		// it runs.
		Transfer transfer = new Transfer(entry, resume);
		synchronized (entry) {
			entry.status = Status.DOWNLOADING;
			entry.task = transfer;
		}
		// Saved before queuing, so a process death while the transfer waits leaves a DOWNLOADING
		// entry, which fromJson reads back as PAUSED.
		saveIndex();
		executor.execute(transfer);
	}

	private File fileFor(String name) {
		// Rejects names that could point outside the download directory: empty, ".", "..",
		// anything with a slash or backslash, and NUL.
		if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
				|| name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0) {
			throw new IllegalArgumentException("invalid download name: " + name);
		}
		return new File(dir, name);
	}

	private class Transfer implements Runnable {
		private final DownloadEntry entry;
		private final boolean resume;

		Transfer(DownloadEntry entry, boolean resume) {
			this.entry = entry;
			this.resume = resume;
		}

		private boolean current() {
			return entry.task == this;
		}

		@Override
		public void run() {
			// A transfer replaced or cancelled while still queued never connects and never reports
			// a start.
			if (!current()) {
				return;
			}
			callback.onDownloadStart(entry);
			HttpURLConnection conn = null;
			try {
				File file = entry.getFile();
				dir.mkdirs();
				// Only a resume reuses bytes already on disk; with 400 bytes saved, the request
				// carries Range: bytes=400-.
				long have = resume && file.isFile() ? file.length() : 0;
				conn = (HttpURLConnection) new URL(entry.getUrl()).openConnection();
				conn.setConnectTimeout(TIMEOUT_MS);
				conn.setReadTimeout(TIMEOUT_MS);
				if (have > 0) {
					conn.setRequestProperty("Range", "bytes=" + have + "-");
				}
				int code = conn.getResponseCode();
				if (code < 200 || code > 299) {
					throw new DownloadManagerException("HTTP " + code + " for " + entry.getUrl());
				}
				// Only a 206 answer continues the file. A 200 means the server sent the whole
				// body, so have resets and the file is rewritten from the start.
				boolean append = have > 0 && code == HttpURLConnection.HTTP_PARTIAL;
				if (!append) {
					have = 0;
				}
				long length = parseLength(conn.getHeaderField("Content-Length"));
				// With 400 bytes kept and a Content-Length of 600, the total is 1000; without a
				// usable length the total stays unknown and no progress is reported.
				long total = length < 0 ? -1 : have + length;
				int lastPercent = -1;
				try (InputStream in = conn.getInputStream();
						OutputStream out = new FileOutputStream(file, append)) {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						// Checked once per buffer, so a cancel or a new download stops this loop
						// within one read; the return skips every callback.
						if (!current()) {
							return;
						}
						out.write(buffer, 0, n);
						have += n;
						// With a total of 1000, 250 bytes gives 25; progress is reported only when
						// the whole percent changes, so at most 101 calls.
						int percent = total > 0 ? (int) Math.min(100, have * 100 / total) : -1;
						if (percent != lastPercent && percent >= 0) {
							lastPercent = percent;
							callback.onDownloadProgressChange(entry, percent);
						}
					}
				}
				// A stream that ends early counts as an I/O problem, so the partial file is kept
				// and the entry pauses.
				if (total >= 0 && have < total) {
					throw new IOException("connection closed after " + have + " of " + total + " bytes");
				}
				verifyChecksum(entry);
				end(Status.DOWNLOADED, null);
			} catch (MalformedURLException e) {
				end(Status.FAILED, new DownloadManagerException(e));
			} catch (IOException e) {
				// Network trouble (no connection, timeout, dropped transfer): keep the bytes on
				// disk for resume().
				log.d("download %s paused: %s", entry.getName(), e);
				// As in end, the token is checked under the lock, so a cancel or new download that
				// came in meanwhile takes precedence.
				synchronized (entry) {
					if (!current()) {
						return;
					}
					entry.task = null;
					entry.status = Status.PAUSED;
				}
				saveIndex();
				callback.onDownloadPause(entry);
			} catch (DownloadManagerException e) {
				end(Status.FAILED, e);
			} catch (RuntimeException e) {
				end(Status.FAILED, new DownloadManagerException(e));
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		private void end(Status status, DownloadManagerException exception) {
			synchronized (entry) {
				if (!current()) {
					return;
				}
				entry.task = null;
				entry.status = status;
			}
			// A failure deletes the file, so resuming a FAILED entry starts from zero.
			if (exception != null) {
				log.d("download %s failed: %s", entry.getName(), exception);
				entry.getFile().delete();
			}
			saveIndex();
			callback.onDownloadFinish(entry, exception);
		}
	}

	private static long parseLength(String header) {
		try {
			// A missing or non-numeric Content-Length gives -1, meaning the size is unknown.
			return header == null ? -1 : Long.parseLong(header.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Checks a hex checksum, picking MD5, SHA-1 or SHA-256 by its length; others are ignored. */
	private static void verifyChecksum(DownloadEntry entry) throws DownloadManagerException {
		String expected = entry.getChecksum();
		if (expected == null || expected.isEmpty()) {
			return;
		}
		// Hex strings of 32, 40 and 64 characters select MD5, SHA-1 and SHA-256; any other length
		// skips the check with a warning.
		String algorithm = expected.length() == 32 ? "MD5"
				: expected.length() == 40 ? "SHA-1" : expected.length() == 64 ? "SHA-256" : null;
		if (algorithm == null) {
			log.w("unknown checksum format for %s, not checked", entry.getName());
			return;
		}
		String actual = Conversion.hash(entry.getFile(), algorithm);
		// Case is ignored in the comparison; a null hash counts as a mismatch, so the download
		// fails.
		if (actual == null || !actual.equalsIgnoreCase(expected)) {
			throw new DownloadManagerException("checksum mismatch for " + entry.getName());
		}
	}

	private Map<String, DownloadEntry> loadIndex() {
		Map<String, DownloadEntry> table = new ConcurrentHashMap<String, DownloadEntry>();
		// No index file yet gives an empty table; a corrupt one is logged and keeps whatever
		// entries were read before the error.
		if (!index.isFile()) {
			return table;
		}
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			try (InputStream in = new FileInputStream(index)) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					data.write(buffer, 0, n);
				}
			}
			JSONObject json = new JSONObject(data.toString("UTF-8"));
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				DownloadEntry entry = DownloadEntry.fromJson(json.getJSONObject(keys.next()), dir);
				if (entry != null) {
					table.put(entry.getName(), entry);
				}
			}
		} catch (Exception e) {
			log.w("cannot read download index %s: %s", index, e);
		}
		return table;
	}

	/** Rewrites the index from the table (through a temp file, so a crash keeps the old one). */
	private void saveIndex() {
		// Locks the shared table, so managers of the same directory do not interleave their writes
		// to the temp file.
		synchronized (entries) {
			try {
				JSONObject json = new JSONObject();
				for (DownloadEntry entry : entries.values()) {
					json.put(entry.getName(), entry.toJson());
				}
				index.getParentFile().mkdirs();
				File tmp = new File(index.getPath() + ".tmp");
				try (OutputStream out = new FileOutputStream(tmp)) {
					out.write(json.toString().getBytes("UTF-8"));
				}
				// If the rename fails, the old index stays in place and only a warning is logged.
				if (!tmp.renameTo(index)) {
					throw new IOException("rename failed");
				}
			} catch (Exception e) {
				log.w("cannot write download index %s: %s", index, e);
			}
		}
	}
}
