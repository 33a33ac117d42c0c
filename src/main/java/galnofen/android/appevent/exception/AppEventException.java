/*
 * Failure in the app-event code, built from a message or a cause, and caught as a
 * GalnofenException.
 */
package galnofen.android.appevent.exception;

import galnofen.android.GalnofenException;

public class AppEventException extends GalnofenException {

    public AppEventException(String detailMessage) {
        super(detailMessage);
    }

    public AppEventException(Throwable throwable) {
        super(throwable);
    }
}
