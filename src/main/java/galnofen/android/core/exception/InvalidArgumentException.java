/*
 * A GalnofenException subtype, so handlers of GalnofenException catch it too; it carries either a
 * detail message or a wrapped cause, never both.
 */
package galnofen.android.core.exception;

import galnofen.android.GalnofenException;

/**
 * Thrown when a call gets arguments it cannot work with.
 */
public class InvalidArgumentException extends GalnofenException {

    public InvalidArgumentException(final String detailMessage) {
        super(detailMessage);
    }

    public InvalidArgumentException(final Throwable throwable) {
        super(throwable);
    }
}
