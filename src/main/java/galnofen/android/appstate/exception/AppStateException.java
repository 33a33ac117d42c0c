/*
 * Common parent of backup and restore failures. AppStateSQLiteOpenHelper also throws it when its
 * database cannot open.
 */
package galnofen.android.appstate.exception;

import galnofen.android.GalnofenException;

/**
 * Failure of an app-state backup or restore.
 */
public class AppStateException extends GalnofenException {

    public AppStateException(final String detailMessage) {
        super(detailMessage);
    }
}
