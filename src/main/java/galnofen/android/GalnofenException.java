package galnofen.android;

import galnofen.android.core.api.ApiError;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.util.annotations.AsurClass;

/**
 * Encapsulates a generic Galnofen throwable so that classes which receives Galnofen exception knows
 * what it is about. This also hides the lower-level API exceptions from public view.
 * 
 */
@AsurClass(asurName = "GalnofenCPPException", generateIOSBridge = false)
public class GalnofenException extends Exception {

    /**
     * Innermost non-Galnofen throwable, or null for message-only construction. toString and
     * getCause delegate to it when it is set.
     */
    public Throwable encapsulatedException;

    public static final String NETWORK_ERROR = "Network connection error";

    /**
     * Templates for String.format; %s takes the argument or plugin name.
     */
    public static final String INVALID_ARGUMENT = "Invalid argument %s";

    public static final String PLUGIN_NOT_FOUND = "Plugin %s not found";

    public static final String PLUGIN_NOT_AVAILABLE = "Plugin %s is currently unavailable";
    
    public static final String PLUGIN_NOT_ENABLE = "Plugin %s is currently disabled";

    public static final String INTERNAL_ERROR = "Internal error";

    public static final String SERVER_ERROR = "Server error";

    public static final String OPEN_URL_FAIL = "Cannot open URL";

    public static final String NOT_READY = "Application is not Authorized or Galnofen is not ready";
    
    public static final String UNKNOWN_ERROR = "Unknown error";
    

    /**
     * No encapsulated exception, so toString and getCause keep the default Throwable behaviour.
     */
    public GalnofenException(String detailMessage) {
        super(detailMessage);
    }
    
    public GalnofenException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        setEncapsulatedException(throwable);
    }

    public GalnofenException(Throwable throwable) {
        super(throwable);
        setEncapsulatedException(throwable);
    }
    
    /**
     * Flattens nesting: GalnofenException(GalnofenException(ioe)) stores ioe, not the middle
     * wrapper. A wrapped GalnofenException with nothing encapsulated is stored itself, and a null
     * throwable leaves the field null.
     */
    private void setEncapsulatedException(Throwable throwable) {
        /*
         * We want to keep throwable that closest to the original error
         */
        if (throwable instanceof GalnofenException) {
            final GalnofenException galnofenException = (GalnofenException) throwable;
            if (galnofenException.hasEncapsulatedException()) {
                encapsulatedException = galnofenException.getEncapsulatedException();
            }
            else {
                encapsulatedException = galnofenException;
            }
        }
        else {
            encapsulatedException = throwable;
        }
    }
    public boolean hasEncapsulatedException() {
        return getEncapsulatedException() != null;
    }
    public Throwable getEncapsulatedException() {
        return encapsulatedException;
    }

    @Override
    public String toString() {
        return hasEncapsulatedException() ? encapsulatedException.toString() : super.toString();
    }
    
    @Override
    public Throwable getCause() {
        // Returns the encapsulated exception's own cause and skips the exception itself; a wrapped
        // IOException with no cause gives null.
        return hasEncapsulatedException() ? encapsulatedException.getCause() : super.getCause();
    }
    

    /**
     * Transforms API exception to Galnofen exception. Returns a default error if API error is
     * empty. 
     * 
     * @param apiPayload The API payload that contains the exception.
     * @param type Expected API exception type
     * @return Transformed exception
     */
    protected static GalnofenException transformFrom(ApiPayload apiPayload, String type) {
        // The subtype becomes the message only when the error type equals the expected type and a
        // subtype exists. Every other case, including a missing ApiError, gives INTERNAL_ERROR,
        // and a null type throws NullPointerException.
        final ApiError apiError = apiPayload.getApiError();
        GalnofenException e = null;
        if (apiError != null) {
            final String subtype   = apiError.getSubtype();
            if (apiError.getType().equals(type) && subtype != null) {
                e = new GalnofenException(subtype);
            }
            else {
                e = new GalnofenException(GalnofenException.INTERNAL_ERROR);
            }
        }
        else {
            e = new GalnofenException(GalnofenException.INTERNAL_ERROR); 
        }
        return e;
    }
    
}
