package galnofen.android.core.api;

import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.core.api.exception.ApiException;
import galnofen.android.util.Logger;

/**
 * ApiHandlerRegistry takes the responsibility to register ApiHandlers.
 * 
 *
 */
public class ApiHandlerRegistry {

	private Logger logger = new Logger(getClass());
	/**
	 * Keyed by api method, so each method has at most one handler.
	 */
	private final ConcurrentHashMap<String, ApiHandler> handlers = new ConcurrentHashMap<String, ApiHandler>();
	
	/**
	 * Register ApiHandler
	 * @param apiHandler
	 */
	public void registerApiHandler(ApiHandler apiHandler){
		
		// A null handler or method is ignored silently. contains checks values, so an instance
		// already registered is skipped, while a different handler for the same method replaces
		// the old one.
		if (apiHandler != null && apiHandler.getApiMethod() != null) {
			if (!handlers.contains(apiHandler)) {
				handlers.put(apiHandler.getApiMethod(), apiHandler);
				logger.d("Api Handler %s registered.",
						apiHandler.getApiMethod());
			}
		}
	}
	
	/**
	 * Use Api Method to retrieve ApiHandler
	 * @param apiMethod
	 * @return ApiHandler retrieved
	 * @throws ApiException
	 */
	public ApiHandler getApiHandler(String apiMethod) throws ApiException {
		// A ConcurrentHashMap lookup with a null key throws NullPointerException. An unknown
		// method throws ApiException rather than returning null.
		ApiHandler apiHandler = handlers.get(apiMethod);
		if (apiHandler == null) {
			throw new ApiException("There is an error getting api handler "	+ apiMethod, null);
		}
		return apiHandler;
	}
	
}
