/*
 * Signals an API call that timed out; each of the three constructors hands its message, cause or
 * both straight to ApiException and adds no state of its own.
 */
package galnofen.android.core.api.exception;

public class ApiTimeoutException extends ApiException {

    /**
     * 
     * @param message
     */
    public ApiTimeoutException(final String message) {
        super(message);
    }

    /**
     * 
     * @param detailMessage
     * @param throwable
     */
    public ApiTimeoutException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * 
     * @param throwable
     */
    public ApiTimeoutException(final Throwable throwable) {
        super(throwable);
    }
}
