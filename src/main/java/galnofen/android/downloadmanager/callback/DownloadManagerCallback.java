package galnofen.android.downloadmanager.callback;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.downloadmanager.DownloadEntry;
import galnofen.android.downloadmanager.exception.DownloadManagerException;

/**
 * Progress of the downloads run by a DownloadManager. Calls arrive on the manager's worker thread
 * through the default and system channels of the CallbackCenter the manager was built with.
 */
public interface DownloadManagerCallback extends GalnofenCallback {

	/** A transfer (new or resumed) is about to connect. */
	public void onDownloadStart(DownloadEntry downloadEntry);

	/** Percent 0-100 of the whole file; only sent when the server gives a length. */
	public void onDownloadProgressChange(DownloadEntry downloadEntry, int percent);

	/** Exception is null when the file is complete (status DOWNLOADED), else status is FAILED. */
	public void onDownloadFinish(DownloadEntry downloadEntry, DownloadManagerException exception);

	/** A network error stopped the transfer (status PAUSED); DownloadManager#resume continues it. */
	public void onDownloadPause(DownloadEntry downloadEntry);
}
