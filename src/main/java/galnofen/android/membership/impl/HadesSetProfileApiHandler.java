/*
 * Turns the "hadesSetProfile" reply into exactly one onProfileUpdate call on the membership
 * module's callback. A good reply wraps the returned "profile" in a Profile. A failed call passes
 * a null profile and a MembershipException built from the payload. The echoed cargo comes back in
 * both cases.
 */
package galnofen.android.membership.impl;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.extensions.MembershipModule;
import galnofen.android.membership.Profile;
import galnofen.android.membership.exception.MembershipException;

import org.json.JSONObject;

public class HadesSetProfileApiHandler extends BaseApiHandler implements ApiHandler {

	private final MembershipModule module;

	public HadesSetProfileApiHandler(MembershipModule membershipModule) {
		module = membershipModule;
	}

	@Override
	public String getApiMethod() {
		return "hadesSetProfile";
	}

	/**
	 * The response params hold the member's "profile" and the echoed "cargo".
	 */
	@Override
	public void handleResponse(Api api, ApiPayload apiPayload) {
		JSONObject params = apiPayload.getApiParams().getParams();
		// A reply without "profile" hands null to Profile; no JSONException is caught on this
		// path.
		module.getCallback().onProfileUpdate(new Profile(params.optJSONObject("profile")), params.optJSONObject("cargo"), null);
	}

	@Override
	public void handleFailure(Api api, ApiPayload apiPayload) {
		// The profile is always null on failure; the cargo is read from the failed payload's
		// params.
		module.getCallback().onProfileUpdate(null, apiPayload.getApiParams().getParams().optJSONObject("cargo"),
				MembershipException.transformFrom(apiPayload));
	}

}
