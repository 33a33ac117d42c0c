package galnofen.android.core.exception;

import galnofen.android.GalnofenException;

/**
 * <code>ApplicationNotAuthorizedException</code>
 * 
 */
public class ApplicationNotAuthorizedException extends GalnofenException {

    /**
     * Constructor
     * 
     * @param detailMessage
     */
    public ApplicationNotAuthorizedException(final String detailMessage) {
        // Adds no state of its own; it lets callers catch a not-authorized failure apart from
        // other GalnofenException cases.
        super(detailMessage);
    }

    /**
     * Constructor
     * 
     * @param detailMessage
     * @param throwable
     */
    public ApplicationNotAuthorizedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Constructor
     * 
     * @param throwable
     */
    public ApplicationNotAuthorizedException(Throwable throwable) {
        super(throwable);
    }

}
