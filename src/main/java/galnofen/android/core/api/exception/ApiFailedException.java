package galnofen.android.core.api.exception;

import galnofen.android.core.api.ApiError;

/**
 * Api Exception for a failed HTTP call
 */
public class ApiFailedException extends ApiException {

    /**
     * Every constructor sets these once, so the HTTP method, status code and server error travel
     * with the exception unchanged.
     */
    private final String httpMethod;
    private final int statusCode;
    private final ApiError error;

    /**
     * 
     * @param message
     * @param httpMethod
     * @param statusCode
     * @param error
     */
    public ApiFailedException(final String message, final String httpMethod, final int statusCode, final ApiError error) {
        super(message);
        this.httpMethod = httpMethod;
        this.statusCode = statusCode;
        this.error = error;
    }

    /**
     * 
     * @param detailMessage
     * @param throwable
     * @param httpMethod
     * @param statusCode
     * @param error
     */
    public ApiFailedException(final String detailMessage, final Throwable throwable, final String httpMethod, final int statusCode,
            final ApiError error) {
        super(detailMessage, throwable);
        this.httpMethod = httpMethod;
        this.statusCode = statusCode;
        this.error = error;
    }

    /**
     * 
     * @param throwable
     * @param httpMethod
     * @param statusCode
     * @param error
     */
    public ApiFailedException(final Throwable throwable, final String httpMethod, final int statusCode, final ApiError error) {
        super(throwable);
        this.httpMethod = httpMethod;
        this.statusCode = statusCode;
        this.error = error;
    }

    /**
     * 
     * @return statusCode
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * 
     * @return httpMethod
     */
    public String getHttpMethod() {
        return httpMethod;
    }

    /**
     * 
     * @return error
     */
    public ApiError getError() {
        return error;
    }

    @Override
    public String toString() {
        // This prefixes the HTTP details to the standard Throwable text. For example, method POST
        // with status 500 gives "HTTP FAILED method: POST status: 500 " followed by the class name
        // and message.
        return String.format("HTTP FAILED method: %s status: %s ", this.httpMethod, this.statusCode) + super.toString();
    }
}
