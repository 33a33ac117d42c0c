/*
 * Extends AppStateBackupException, so listeners can tell a conflict from other backup failures
 * with instanceof.
 */
package galnofen.android.appstate.exception;

/**
 * The back end refused a backup made from an out-of-date state (MISMATCHED_CHECKSUM).
 */
public class AppStateBackupConflictException extends AppStateBackupException {

    public AppStateBackupConflictException(final String detailMessage) {
        super(detailMessage);
    }
}
