/*
 * Carries a download failure's message, cause or both up to the callback's finish report; each
 * constructor hands its arguments unchanged to GalnofenException.
 */
package galnofen.android.downloadmanager.exception;

import galnofen.android.GalnofenException;

/**
 * Reason a download failed; passed to DownloadManagerCallback#onDownloadFinish.
 */
public class DownloadManagerException extends GalnofenException {

	private static final long serialVersionUID = 1L;

	public DownloadManagerException(String detailMessage) {
		super(detailMessage);
	}

	public DownloadManagerException(Throwable throwable) {
		super(throwable);
	}

	public DownloadManagerException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
