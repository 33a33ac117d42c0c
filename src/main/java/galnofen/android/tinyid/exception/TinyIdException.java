package galnofen.android.tinyid.exception;

import galnofen.android.GalnofenException;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class TinyIdException extends GalnofenException {


    /**
     * Standard constructor
     * @param throwable
     */
    public TinyIdException(Throwable throwable) {
        super(throwable);
    }
    
    /**
     * Standard constructor
     * @param detailMessage
     */
    public TinyIdException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Builds from a failed API payload with "TINYID_ERROR" passed to
     * GalnofenException.transformFrom; that result becomes the cause of the returned exception.
     */
    public static final TinyIdException transformFrom(ApiPayload apiPay) {
        return new TinyIdException(GalnofenException.transformFrom(apiPay, "TINYID_ERROR"));
    }
}
