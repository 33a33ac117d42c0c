/*
 * Can be built from a message, a message with its cause, or a cause alone. ApiResponse throws it
 * with a message only when the body is not JSON, and NopTask logs it at debug level.
 */
package galnofen.android.core.api.exception;

import galnofen.android.GalnofenException;

/**
 * Raised when an API call cannot be built, sent or understood.
 */
public class ApiException extends GalnofenException {

    public ApiException(final String detailMessage) {
        super(detailMessage);
    }

    public ApiException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ApiException(final Throwable throwable) {
        super(throwable);
    }
}
