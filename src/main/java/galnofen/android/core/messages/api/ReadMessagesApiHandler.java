/*
 * Handles the "readMessages" API response by taking the "messages" array from the payload and
 * routing each element through MessageRouter with the registry given at construction, so one bad
 * element is skipped without stopping the rest.
 */
package galnofen.android.core.messages.api;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.messages.MessageHandlerRegistry;
import galnofen.android.core.messages.MessageRouter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReadMessagesApiHandler extends BaseApiHandler implements ApiHandler {
	private static final String KEY_GALNOFEN_READ_MESSAGES_API_HANDLER_MESSAGES = "messages";
	private MessageHandlerRegistry messageHandlerRegistry;

	public ReadMessagesApiHandler(MessageHandlerRegistry messageHandlerRegistry) {
		super();
		this.messageHandlerRegistry = messageHandlerRegistry;
	}

	@Override
	public String getApiMethod() {
		return "readMessages";
	}

	@Override
	public void handleResponse(Api api, ApiPayload payload) {
		JSONArray messages = payload.getApiParams().getParamTraverse(KEY_GALNOFEN_READ_MESSAGES_API_HANDLER_MESSAGES).asJSONArray();
		if (messages != null) {
			for (int i = 0; i < messages.length(); ++i) {
				try {
					// A non-object element makes this cast throw; the catch below logs the whole
					// array and the loop moves on to the next index.
					MessageRouter.routeMessage((JSONObject) messages.get(i), messageHandlerRegistry);
					// This is logged even when routeMessage logged a MessageException, because
					// routeMessage does not rethrow it.
					logger.d("message routed: %s", messages.get(i));
				} catch (Exception e) {
					logger.d("failed to route one message from %s:", messages);
				}
			}
		} else {
			logger.d("null messages");
		}
	}

	@Override
	public void handleFailure(Api api, ApiPayload apiPayload) {

	}

}
