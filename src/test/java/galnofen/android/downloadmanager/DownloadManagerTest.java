/*
 * Runs the DownloadManager against files served by the test back end. One callback records start,
 * progress, pause and finish events in arrival order. awaitEnd waits on the number of finish
 * events for a name, since each finish follows the entry being saved. Tests cover a download with
 * progress, cancel deleting the file, resume fetching it again, files listed by getDownloadFiles,
 * and a checksum that does not match failing the download.
 */
package galnofen.android.downloadmanager;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenTestBase;
import galnofen.android.downloadmanager.DownloadEntry.Status;
import galnofen.android.downloadmanager.callback.DownloadManagerCallback;
import galnofen.android.downloadmanager.exception.DownloadManagerException;
import stubs.backend.CoreMethods;

public class DownloadManagerTest extends GalnofenTestBase {

	/**
	 * A copy-on-write list because callbacks arrive on download threads while the test thread
	 * reads.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<>();

	private DownloadManager bootAndListen() {
		boot();
		Galnofen.addCallback(new DownloadManagerCallback() {
			public void onDownloadStart(DownloadEntry e) { calls.add("start " + e.getName()); }
			public void onDownloadProgressChange(DownloadEntry e, int percent) { calls.add(percent + "%"); }
			// The exception is null on success and prints as "null", which the asserts match.
			public void onDownloadFinish(DownloadEntry e, DownloadManagerException x) { calls.add("finish " + e.getName() + " " + x); }
			public void onDownloadPause(DownloadEntry e) { calls.add("pause " + e.getName()); }
		});
		return Galnofen.getDownloadManager();
	}

	/** Waits for the given number of finish callbacks of name; each comes after the entry is saved. */
	private DownloadEntry awaitEnd(DownloadManager dm, String name, int finishes) {
		// Counting finishes lets the same name be awaited again after a resume by passing 2; the
		// trailing space stops one name matching a longer one.
		await(() -> calls.stream().filter(c -> c.startsWith("finish " + name + " ")).count() >= finishes);
		return dm.query(name).get(0);
	}

	@Test
	public void downloadReportsProgressAndCanBeCanceledAndResumed() throws Exception {
		DownloadManager dm = bootAndListen();
		dm.download("level1.dat", CoreMethods.fileUrl("level1.dat", 50000), null, null);
		DownloadEntry entry = awaitEnd(dm, "level1.dat", 1);
		assertEquals(Status.DOWNLOADED, entry.getStatus());
		assertEquals(50000, entry.getFile().length());
		assertEquals("start level1.dat", calls.get(0));
		// Progress ends at 100% just before the finish event.
		assertEquals("100%", calls.get(calls.size() - 2));
		assertEquals("finish level1.dat null", calls.get(calls.size() - 1));

		// Cancelling a finished download returns true, deletes its file and marks it CANCELED.
		assertTrue(dm.cancel("level1.dat"));
		assertEquals(Status.CANCELED, entry.getStatus());
		assertFalse(entry.getFile().exists());
		// Resume downloads again, giving the second finish event for this name.
		assertTrue(dm.resume("level1.dat"));
		assertEquals(Status.DOWNLOADED, awaitEnd(dm, "level1.dat", 2).getStatus());
		assertEquals(50000, entry.getFile().length());
	}

	@Test
	public void listedFilesAreFetchedAndChecked() throws Exception {
		DownloadManager dm = bootAndListen();
		Galnofen.executeApi("getDownloadFiles", null);
		awaitRequest("getDownloadFiles");
		// Waiting until banner.png is listed ensures the getDownloadFiles reply has been
		// processed.
		await(() -> dm.query("banner.png").size() == 1);
		assertEquals(Status.DOWNLOADED, awaitEnd(dm, "level1.dat", 1).getStatus());
		assertEquals(Status.DOWNLOADED, awaitEnd(dm, "banner.png", 1).getStatus());

		// Same name and URL but with a checksum that does not match the served file, so the
		// download ends FAILED and its file is removed.
		dm.download("level1.dat", CoreMethods.fileUrl("level1.dat", 50000), "0123456789abcdef0123456789abcdef01234567", null);
		DownloadEntry entry = awaitEnd(dm, "level1.dat", 2);
		assertEquals(Status.FAILED, entry.getStatus());
		assertFalse(entry.getFile().exists());
		assertTrue(calls.get(calls.size() - 1).contains("checksum mismatch"));
	}
}
