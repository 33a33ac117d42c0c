/*
 * Turns the "hadesCreateMember" reply into exactly one onMemberCreate call on the membership
 * module's callback. A good reply builds a Member and its identities from the params. If either of
 * them throws JSONException, or if the call failed, the same callback is still called, with null
 * for both and an exception. The echoed cargo is passed back in every case.
 */
package galnofen.android.membership.impl;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.extensions.MembershipModule;
import galnofen.android.membership.Identity;
import galnofen.android.membership.Member;
import galnofen.android.membership.exception.MembershipException;

import org.json.JSONException;
import org.json.JSONObject;

public class HadesCreateMemberApiHandler extends BaseApiHandler implements ApiHandler {

	private final MembershipModule module;

	public HadesCreateMemberApiHandler(MembershipModule membershipModule) {
		module = membershipModule;
	}

	@Override
	public String getApiMethod() {
		return "hadesCreateMember";
	}

	/**
	 * The response params hold the member ("id", optional "expiry"), its "identities" and the
	 * echoed "cargo". Without an id the callback gets a generic "Internal error".
	 */
	@Override
	public void handleResponse(Api api, ApiPayload apiPayload) {
		JSONObject params = apiPayload.getApiParams().getParams();
		try {
			module.getCallback().onMemberCreate(new Member(params), Identity.parse(params), params.optJSONObject("cargo"), null);
		} catch (JSONException e) {
			// Member and identities are both null here, even when only the identity list could not
			// be parsed.
			module.getCallback().onMemberCreate(null, null, params.optJSONObject("cargo"), new MembershipException("Internal error"));
		}
	}

	@Override
	public void handleFailure(Api api, ApiPayload apiPayload) {
		// The cargo comes from the failed payload's own params.
		module.getCallback().onMemberCreate(null, null, apiPayload.getApiParams().getParams().optJSONObject("cargo"),
				MembershipException.transformFrom(apiPayload));
	}

}
