/*
 * The type of onAppStateBackup's exception argument; conflicts arrive as its subclass.
 */
package galnofen.android.appstate.exception;

/**
 * An app-state backup failed.
 */
public class AppStateBackupException extends AppStateException {

    public AppStateBackupException(final String detailMessage) {
        super(detailMessage);
    }
}
