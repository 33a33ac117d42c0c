/*
 * Both outcomes go to the debug log with the method name, for example "handle
 * [hadesSetCurrentMember] response : fail". HadesUnsetCurrentMemberApiHandler inherits this
 * behaviour and changes only the method name.
 */
package galnofen.android.membership.impl;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;

/**
 * Api handler for "hadesSetCurrentMember"; the app gets no callback, the result is only logged.
 */
public class HadesSetCurrentMemberApiHandler extends BaseApiHandler implements ApiHandler {

	@Override
	public String getApiMethod() {
		return "hadesSetCurrentMember";
	}

	@Override
	public void handleResponse(Api api, ApiPayload apiPayload) {
		logger.d("handle [%s] response : success", getApiMethod());
	}

	@Override
	public void handleFailure(Api api, ApiPayload apiPayload) {
		logger.d("handle [%s] response : fail", getApiMethod());
	}

}
