package galnofen.android.core.api;

import galnofen.android.core.api.exception.ApiException;

import org.json.JSONObject;

/**
 * ApiHandler is the interface that can be implemented by different services to handle different kind of different JSON responds.
 * 
 *
 */
public interface ApiHandler {
	
	/**
	 * Process different kind of api responds.
	 * @param  api - Api requested
	 * @param apiPayload - Response received from server
	 */
	public void handleResponse(final Api api, final ApiPayload apiPayload);
	
	/**
	 * When server returns error response, it is called.
	 * @param  api - Api request sent
	 * @param apiPayload - Response received
	 */
	public void handleFailure(final Api api, final ApiPayload apiPayload);
	
	
	/**
	 * Get Api Method of this ApiHandler
	 * 
	 * @return Api request method
	 */
	public String getApiMethod();
	
	
	/**
	 * Constructs the api request again from the given payload for a retry.
	 * 
	 * @param payload
	 * @return Api Request
	 */
	public ApiRequest handleRetry(ApiPayload payload);
	
	
	
	/**
	 * Get Api Request Type
	 * 
	 * @return Api Request type
	 */
	public ApiRequest.ApiRequestType getApiRequestType();
	
	
	/**
	 * Compare a current called api request against a constructed API Request. It is necessary to ignore dynamic field to correctly identify identical requests which are heavily dependent on pre-constructed values.
	 * 
	 * @param apiPayload apiPayload of current request
	 * @param apiPayloadTemp apiPayload of request to constructed and compare with existing request
	 * @return true if the current request is same as the constructed Api Request
	 */
	public boolean isSameCall(JSONObject apiPayload, JSONObject apiPayloadTemp);
	
	/**
	 * Construct api request using apiPayload
	 * 
	 * @param apiPayload payload to build the request from
	 * @return Api Request
	 */
	public ApiRequest createRequest(JSONObject apiPayload) throws ApiException;

	
}
