package galnofen.android.core.api.security;

import android.util.Base64;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.api.ApiRequest;

/**
 * HTTP Basic credential<br>
 * It extracts "package name" and "api key" from {@link GalnofenContext} to encode "Authorization" header<br>
 */
public class HTTPBasicApiCredential implements ApiCredential {

	private static final String basic = "Basic %s";
	// since credential must be constant, we compute it only once and cache it here
	private String authHeader;
	private GalnofenContext env;

	/**
	 * Create new instance.
	 *
	 * @param env - Invocation {@link GalnofenContext} context.
	 */
	public HTTPBasicApiCredential(final GalnofenContext env) {
		this.env = env;
	}

	public String getAuthHeader() {
		if (authHeader == null) {
			// Built once, on first use, from package name and API key joined by a colon, the
			// user:password form HTTP Basic expects.
			final String plainAuth = String.format("%s:%s", env.getPackageName(), env.getApiKey());
			try {
				// NO_WRAP keeps the value on one line, as a header needs; the standard alphabet,
				// with '+' and '/', is the one HTTP Basic and the fallback below use.
				authHeader = String.format(basic, new String(Base64.encode(plainAuth.getBytes(), Base64.NO_WRAP)));
			} catch (NoClassDefFoundError e) {
				// fall back when android.util.Base64 is unavailable
				authHeader = String.format(basic, util.Base64.encodeToString(plainAuth.getBytes(), false));
			}
		}
		return authHeader;
	}

	/*
	 * Sign API request with basic credential.
	 *
	 * @see galnofen.android.core.api.security.ApiCredential#signApiRequest(galnofen.android.core.api.ApiRequest)
	 */
	@Override
	public void signApiRequest(ApiRequest apiRequest) {
		// A request without an HTTP request object is left unsigned and no error is raised.
		if (apiRequest.getApiHttpRequest() != null) {
			apiRequest.getApiHttpRequest().setHeader("Authorization", getAuthHeader());
		}
	}
}
