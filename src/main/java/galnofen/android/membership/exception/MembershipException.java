/*
 * Carries membership failures to the membership callbacks. The constructors pass their arguments
 * straight to GalnofenException. transformFrom hands a failed payload to the shared
 * GalnofenException.transformFrom and wraps the result in a new MembershipException.
 */
package galnofen.android.membership.exception;

import galnofen.android.GalnofenException;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class MembershipException extends GalnofenException {

	public MembershipException(String detailMessage) {
		super(detailMessage);
	}

	public MembershipException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public MembershipException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Builds from a failed API payload, as TinyIdException does: the subtype of a "MEMBERSHIP_ERROR"
	 * becomes the message, any other error gives "Internal error".
	 */
	public static final MembershipException transformFrom(ApiPayload apiPay) {
		return new MembershipException(GalnofenException.transformFrom(apiPay, "MEMBERSHIP_ERROR"));
	}
}
