/*
 * Contract for objects that attach credentials to a given ApiRequest, changing it in place.
 */
package galnofen.android.core.api.security;

import galnofen.android.core.api.ApiRequest;

public interface ApiCredential {
	public void signApiRequest(ApiRequest apiRequest);
}
