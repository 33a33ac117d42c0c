/*
 * A GalnofenException subtype that takes only a detail message, so it never carries a cause.
 */
package galnofen.android.core.messages.exception;

import galnofen.android.GalnofenException;

/**
 * Thrown when a message cannot be typed or has no handler.
 */
public class MessageException extends GalnofenException {

    public MessageException(final String detailMessage) {
        super(detailMessage);
    }
}
