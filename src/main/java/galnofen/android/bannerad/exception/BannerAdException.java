package galnofen.android.bannerad.exception;

import galnofen.android.GalnofenException;
import galnofen.android.util.annotations.AsurClass;

/**
 * Use this class to notify about any banner ad related errors.
 */
@AsurClass
public class BannerAdException extends GalnofenException {

    /**
     * Creates an instance of BannerAdException with an error message.
     *
     * @param detailMessage
     *            The error message of the exception.
     */
    public BannerAdException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Keeps the underlying cause, so it can be logged along with the message.
     */
    public BannerAdException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public BannerAdException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Format string with one %s slot, so callers must pass the feature name through String.format.
     */
    public static final String FEATURE_NOT_SUPPORT = "Feature %s is not supported";

    public static final String LOADING_ERROR = "Error loading ads";
}
