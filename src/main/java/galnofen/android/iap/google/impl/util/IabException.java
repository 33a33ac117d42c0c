/*
 * Wraps an IabResult in a checked exception whose message is the result's message, so a caller can
 * get the response code back through getResult.
 */
package galnofen.android.iap.google.impl.util;

/**
 * A failed blocking billing call, with its result.
 */
@SuppressWarnings("serial")
public class IabException extends Exception {

	private final IabResult result;

	public IabException(IabResult result) {
		super(result.getMessage());
		this.result = result;
	}

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	public IabResult getResult() {
		return result;
	}
}
