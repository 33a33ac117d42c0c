/*
 * The type of onAppStateRestore's exception argument, which is null on success.
 */
package galnofen.android.appstate.exception;

/**
 * An app-state restore failed.
 */
public class AppStateRestoreException extends AppStateException {

    public AppStateRestoreException(final String detailMessage) {
        super(detailMessage);
    }
}
